/*
 * Exposes remote artwork images to other apps through content URIs. buildArtworkUri wraps an
 * allowed https image URL into one encoded path segment under the PACKAGE.artwork authority.
 * openFile decodes that segment, checks the URL again, downloads it through Glide's file cache and
 * returns a read-only descriptor. Every other provider operation is a no-op, so only file reads
 * are served.
 */
package com.evdelio.android.service;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.evdelio.android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.TimeUnit;

public class ArtworkProvider extends ContentProvider {
    private static final int TIMEOUT_SECONDS = 15;

    /**
     * @return a content URI "content://PACKAGE.artwork/URL-ENCODED-ORIGINAL-URL",
     * or null if the URL is not an allowed artwork URL.
     */
    @Nullable
    public static Uri buildArtworkUri(String packageName, @Nullable String imageUrl) {
        if (!isAllowedArtworkUrl(imageUrl)) {
            return null;
        }

        // appendPath encodes the whole URL, slashes included, as a single segment, which is why
        // openFile can recover it intact with getLastPathSegment.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(packageName + ".artwork")
                .appendPath(imageUrl)
                .build();
    }

    private static boolean isAllowedArtworkUrl(@Nullable String url) {
        if (url == null) {
            return false;
        }

        Uri uri = Uri.parse(url);
        final String host = uri.getHost();

        return "https".equals(uri.getScheme())
                && host != null
                && (host.endsWith(".content-delivery.example") ||
                host.equals("music-service.example") || host.endsWith(".music-service.example") ||
                host.equals("promo-site.example") || host.endsWith(".promo-site.example"));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(@NonNull Uri uri,
                      @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return "image/*";
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode)
            throws FileNotFoundException {

        String imageUrl = uri.getLastPathSegment();
        // The URL is checked again here because a URI can reach this provider without having been
        // built by buildArtworkUri.
        if (!isAllowedArtworkUrl(imageUrl) || getContext() == null) {
            throw new FileNotFoundException("Not an artwork URI: " + uri);
        }

        try {
            // Blocks the calling thread for up to TIMEOUT_SECONDS while Glide fetches or reuses
            // the cached file; a timeout, download error or interruption all land in the catch
            // below and surface as FileNotFoundException.
            File file = (File) Glide.with(getContext()).asFile()
                    .load(imageUrl)
                    .submit()
                    .get(TIMEOUT_SECONDS, TimeUnit.SECONDS);

            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception e) {
            Log.debug("Artwork not available: " + imageUrl + " (" + e + ")");
            throw new FileNotFoundException(imageUrl);
        }
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri,
                        @Nullable String[] projection,
                        @Nullable String selection,
                        @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri,
                      @Nullable ContentValues values,
                      @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }

}
