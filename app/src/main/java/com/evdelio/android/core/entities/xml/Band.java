/*
 * Holds one band entry, as parsed by Bands, and loads its image once, caching it in a transient
 * field. loadImage answers from the cache when it can; otherwise it downloads from ImageUrl
 * through ImageHelper, stores the result and passes it on. getShareText builds a share sentence
 * that includes the name URL-encoded.
 */
package com.evdelio.android.core.entities.xml;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.evdelio.android.util.ImageHelper;
import com.evdelio.android.util.Log;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Band extends XmlResponse implements IListItem, Serializable {

    public String Id;
    public String ArtistId;
    public String StationId;
    public String SongId;
    public String Name;
    public String SongName;
    public String ImageUrl;
    public String Link;
    public String Genre;
    public String Location;

    public boolean IsRated = false;
    /**
     * Transient, so the image is not serialized and must be loaded again after deserialization.
     */
    public transient Bitmap bitmap;

    public Band() {

    }

    /**
     * The listener may be null. With a cached bitmap it is called at once on the caller's thread.
     * Otherwise the download is given a main-looper Handler and null in place of the album art
     * list that Genre passes.
     */
    public void loadImage(final ImageHelper.DownloadImageListener downloadImageListener) {
        if (this.bitmap != null) {
            if (downloadImageListener != null) {
                downloadImageListener.onImageDownloaded(this.bitmap);
            }
        } else {
            final Band band = this;

            //download image
            ImageHelper.downloadImages(this.ImageUrl, null, new ImageHelper.DownloadImageListener() {
                @Override
                public void onImageDownloaded(Bitmap bitmap) {
                    band.bitmap = bitmap;
                    if (downloadImageListener != null) {
                        downloadImageListener.onImageDownloaded(bitmap);
                    }
                }
            }, new Handler(Looper.getMainLooper()));
        }
    }

    public String getName() {
        return this.Name;
    }

    /**
     * The name appears twice: as-is in the sentence and URL-encoded as the last path segment, so
     * "Foo Fighters" becomes "Foo+Fighters" there. On an encoding failure the error is logged and
     * null is returned.
     */
    public String getShareText() {
        String bandName = this.Name;
        String shareText = null;

        try {
            shareText = String.format("I'm listening to %s https://www.music-radio.example/music/%s",
                    bandName,
                    URLEncoder.encode(bandName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.errorWithThrowable("Error encoding band name", e);
            return null;
        }

        Log.debug(shareText);
        return shareText;
    }

    @Override
    public String toString() {
        return getName();
    }
}
