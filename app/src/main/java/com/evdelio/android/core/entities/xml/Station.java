/*
 * Station value shared by the response parsers in this package, which fill its public fields
 * directly; it has no SAX callbacks of its own. It is Serializable and sorts by name. It also
 * builds share text and a tune-in link from its Id, caches one downloaded image, and checks
 * whether it matches the session's current station.
 */
package com.evdelio.android.core.entities.xml;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.util.ImageHelper;
import com.evdelio.android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class Station extends XmlResponse implements Comparable<Station>, Serializable {
    public String Id;

    public String Name;

    public boolean IsFirstTime;

    public boolean IsSelected;

    public ArrayList<String> albumArt = new ArrayList<>();

    public String imageUrl;

    /**
     * Because it is transient, the bitmap is dropped on serialization and fetched again by
     * loadImage.
     */
    public transient Bitmap image;

    public ArrayList<Station> suggestedStations;

    public String mdcArtist;
    public String mdcSong;

    public String genreId;

    public boolean tunedIn;

    public StationInformation stationInformation;

    public Station() {
    }

    /**
     * trim throws NullPointerException on a null id or name, so both must be non-null. Only this
     * constructor marks the station as first-time.
     */
    public Station(String id, String name) {
        this.Id = id.trim();
        this.Name = name.trim();
        this.IsFirstTime = true;
    }

    @Override
    public int compareTo(@NonNull Station station) {
        try {
            if (this.Name == null) {
                return -1;
            }
            if (station.Name == null) {
                return 1;
            }
            return this.Name.compareToIgnoreCase(station.Name);
        } catch (Exception ex) {
            return 0;
        }
    }

    public void loadImage(final ImageHelper.DownloadImageListener downloadImageListener) {
        if (this.image != null) {
            if (downloadImageListener != null) {
                downloadImageListener.onImageDownloaded(this.image);
            }
        } else {
            // albumArt is passed along with imageUrl. The listener stores the bitmap in image
            // before forwarding it, so the next call returns at once.
            ImageHelper.downloadImages(this.imageUrl, albumArt, new ImageHelper.DownloadImageListener() {
                @Override
                public void onImageDownloaded(Bitmap bitmap) {
                    image = bitmap;
                    if (downloadImageListener != null) {
                        downloadImageListener.onImageDownloaded(bitmap);
                    }
                }

            }, new Handler(Looper.getMainLooper()));
        }
    }

    public String getShareMessage() {
        // A null Name or Id is formatted as the text null.
        String msg = String.format("I'm listening to %s https://www.musicstream.example/stations/%s/tunein", Name, Id);
        Log.debug(msg);

        return msg;
    }

    public String getTuneInUrl() {
        String url = String.format("https://www.musicstream.example/stations/%s/tunein", Id);
        Log.debug(url);
        return url;
    }

    /**
     * Matching ignores case and prefers ids. When the current station has an Id, only Ids are
     * compared: current Id abc matches this Id ABC even if the names differ. Names are compared
     * only when the current Id is null.
     */
    public boolean isCurrent() {
        Station currentStation = AppSession.getInstance().currentStation;

        if (currentStation == null) {
            return false;
        }

        if (currentStation.Id != null) {
            return currentStation.Id.equalsIgnoreCase(this.Id);
        }

        if (currentStation.Name != null) {
            return currentStation.Name.equalsIgnoreCase(this.Name);
        }

        return false;
    }

    @Override
    public String toString() {
        return this.Name;
    }
}
