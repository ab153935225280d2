/*
 * A Song for the favourites list, with its own id, name, artist, image URL, radio song id and
 * cached bitmap. loadImage overrides Song's version: it returns the cached bitmap or downloads
 * from this class's imageUrl and caches the result.
 */
package com.evdelio.android.core.entities.xml;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.evdelio.android.util.ImageHelper;

import java.io.Serializable;

public class FavoriteSong extends Song implements Serializable {

    /**
     * Id, Name and imageUrl hide Song's fields of the same names, so code that holds a
     * FavoriteSong through a Song-typed reference reads Song's copies, not these.
     */
    public String Id;
    public String Name;
    public String artistName;
    public String imageUrl;
    public String radioSongId;

    /**
     * Transient, so the image is downloaded again after deserialization.
     */
    public transient Bitmap bitmap;

    @Override
    public void loadImage(final ImageHelper.DownloadImageListener callback) {
        if (this.bitmap != null) {
            if (callback != null) {
                callback.onImageDownloaded(this.bitmap);
            }
        } else {

            //download image
            ImageHelper.downloadImages(this.imageUrl, null, new ImageHelper.DownloadImageListener() {
                @Override
                public void onImageDownloaded(Bitmap bitmap) {
                    FavoriteSong.this.bitmap = bitmap;
                    if (callback != null) {
                        callback.onImageDownloaded(bitmap);
                    }
                }
            }, new Handler(Looper.getMainLooper()));
        }
    }
}
