/*
 * Holds one genre station entry that Genres fills during parsing, plus a transient cached image.
 * loadImage returns the cached bitmap or passes imageUrl and the albumArt list to ImageHelper,
 * caching what comes back and forwarding it through a main-looper Handler.
 */
package com.evdelio.android.core.entities.xml;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.evdelio.android.util.ImageHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class Genre implements IListItem, Serializable {
    public String Id;
    public String StationId;
    public String Name;
    public String imageUrl;
    /**
     * Filled by Genres from image_url tags inside album_art, in document order, and passed to the
     * download beside imageUrl.
     */
    public ArrayList<String> albumArt = new ArrayList<>();

    public transient Bitmap bitmap;

    /**
     * Not set by Genres.
     */
    public StationInformation stationInformation;

    /**
     * The callback may be null; with a cached bitmap it runs at once on the caller's thread.
     */
    public void loadImage(final ImageHelper.DownloadImageListener callback) {
        if (this.bitmap != null) {
            if (callback != null) {
                callback.onImageDownloaded(this.bitmap);
            }
        } else {
            //download image
            ImageHelper.downloadImages(this.imageUrl, this.albumArt, new ImageHelper.DownloadImageListener() {
                @Override
                public void onImageDownloaded(Bitmap bitmap) {
                    Genre.this.bitmap = bitmap;
                    if (callback != null) {
                        callback.onImageDownloaded(bitmap);
                    }
                }
            }, new Handler(Looper.getMainLooper()));
        }
    }
}
