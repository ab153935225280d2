/*
 * Parses a station detail reply into its own id, name, blurb and image, plus lists of nested
 * artists, stations and album art URLs. Each artist or station start tag appends a new object and
 * sets a flag that its matching end tag clears. endElement routes every id, name and image_url by
 * those flags and the album_art flag. loadImage caches one downloaded image the same way Station
 * does.
 */
package com.evdelio.android.core.entities.xml;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.evdelio.android.util.ImageHelper;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class StationInformation extends XmlResponse {

    private Artist artist;
    private Station station;

    public StationInformation() {
        // albumArtUrls starts empty rather than null, so album_art URLs can be appended and
        // loadImage can pass the list straight on.
        this.id = null;
        this.albumArtUrls = new ArrayList<>();
    }

    public String id;
    public String name;
    public String blurb;

    public String imageUrl;
    public transient Bitmap image;

    public ArrayList<String> albumArtUrls;

    private boolean inArtistElement = false;
    private boolean inStationElement = false;
    private boolean inAlbumArtElement = false;

    public ArrayList<Artist> artists = new ArrayList<>();
    public ArrayList<Station> stations = new ArrayList<>();
    public ArrayList<Song> songs;

    /**
     * With a cached image, this answers at once on the caller's thread. Otherwise it downloads
     * imageUrl with albumArtUrls passed along, stores the bitmap in image and forwards it.
     */
    public void loadImage(final ImageHelper.DownloadImageListener downloadImageListener) {
        if (this.image != null) {
            if (downloadImageListener != null) {
                downloadImageListener.onImageDownloaded(this.image);
            }
        } else {
            ImageHelper.downloadImages(this.imageUrl, this.albumArtUrls, new ImageHelper.DownloadImageListener() {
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

    @Override
    public void startElement(String strippedName, String name, String attributes, Attributes contents) {
        this.contents.reset();

        // A new Artist is added on each artist start. inArtistElement stays set until the artist
        // ends, so ids and names inside it go to the latest artist.
        if (name.equals("artist")) {
            this.inArtistElement = true;
            this.artist = new Artist();
            this.artists.add(this.artist);
        }
        if (name.equals("station")) {
            this.inStationElement = true;
            this.station = new Station();
            this.stations.add(this.station);
        }
        // album_art only sets a flag. Which list receives its URLs is decided at the end tag, by
        // whether a station is open.
        if (name.equals("album_art")) {
            this.inAlbumArtElement = true;
        }
    }

    @Override
    public void endElement(String strippedName, String name, String attributes) {
        // Top-level id and name apply only while neither an artist nor a station is open. For
        // example, id 7 read before any artist sets this.id to 7.
        if (name.equals("id") && !this.inArtistElement && !this.inStationElement) {
            this.id = this.contents.toString();
        }
        if (name.equals("id") && this.inArtistElement) {
            this.artist.Id = this.contents.toString();
        }
        if (name.equals("id") && this.inStationElement) {
            this.station.Id = this.contents.toString();
        }
        if (name.equals("name") && !this.inArtistElement && !this.inStationElement) {
            this.name = this.contents.toString();
        }
        if (name.equals("name") && this.inArtistElement) {
            this.artist.Name = this.contents.toString();
        }
        if (name.equals("name") && this.inStationElement) {
            this.station.Name = this.contents.toString();
        }
        // blurb is taken at any depth, and the last one read wins.
        if (name.equals("blurb")) {
            this.blurb = this.contents.toString();
        }
        if (name.equals("genre_id") && this.inStationElement) {
            this.station.genreId = this.contents.toString();
        }
        // image_url goes to one of four places. With a station open and inside album_art, it is
        // appended to station.albumArt. With only a station open, it sets station.imageUrl. Inside
        // album_art alone, it is appended to albumArtUrls. With neither, it sets this.imageUrl.
        if (name.equals("image_url") && !this.inStationElement && !this.inAlbumArtElement) {
            this.imageUrl = this.contents.toString();
        }
        if (name.equals("image_url") && this.inStationElement && !this.inAlbumArtElement) {
            this.station.imageUrl = this.contents.toString();
        }
        if (name.equals("image_url") && this.inStationElement && this.inAlbumArtElement) {
            this.station.albumArt.add(this.contents.toString());
        }
        if (name.equals("image_url") && !this.inStationElement && this.inAlbumArtElement) {
            this.albumArtUrls.add(this.contents.toString());
        }
        if (name.equals("album_art")) {
            this.inAlbumArtElement = false;
        }
        // Clearing these flags lets a later id or name fall back to the top level once the nested
        // element has closed.
        if (name.equals("station")) {
            this.inStationElement = false;
        }
        if (name.equals("artist")) {
            this.inArtistElement = false;
        }
    }

    @Override
    public String toString() {
        // Returns null when no top-level name was read.
        return this.name;
    }
}
