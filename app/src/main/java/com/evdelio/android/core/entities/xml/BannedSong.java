/*
 * Holds one banned song from BannedSongs and loads its image lazily. loadImage hands a cached
 * bitmap straight to the callback; otherwise it downloads from imageUrl, caches the result and
 * forwards it through a main-looper Handler.
 */
package com.evdelio.android.core.entities.xml;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.evdelio.android.util.ImageHelper;

import java.io.Serializable;

public class BannedSong extends XmlResponse implements Serializable {
    public String Id;
    public String Name;
    public String artistName;
    public String imageUrl;
    public String radioSongId;

    /**
     * Transient, so a deserialized BannedSong always downloads its image again.
     */
    public transient Bitmap bitmap;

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
            ImageHelper.downloadImages(this.imageUrl, null, new ImageHelper.DownloadImageListener() {
                @Override
                public void onImageDownloaded(Bitmap bitmap) {
                    BannedSong.this.bitmap = bitmap;
                    if (callback != null) {
                        callback.onImageDownloaded(bitmap);
                    }
                }
            }, new Handler(Looper.getMainLooper()));
        }
    }
}
