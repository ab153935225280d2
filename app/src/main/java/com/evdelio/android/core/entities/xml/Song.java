/*
 * Parses the now-playing reply for one song and also serves as a Serializable song value with a
 * lazily loaded image. Each section start tag (artist, song, station, airplay, system_message,
 * preroll) sets exactly one in-section flag and clears the rest. endElement then routes a leaf
 * tag's buffered text by its name plus that flag, so the same name, such as id or name, lands on
 * the artist, the song or the station. Flags are not cleared on end tags, so the section opened
 * last keeps receiving tags until another one opens.
 */
package com.evdelio.android.core.entities.xml;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.evdelio.android.util.ImageHelper;
import com.evdelio.android.util.Log;

import java.io.Serializable;

import org.xml.sax.Attributes;

public class Song extends XmlResponse implements Serializable {
    public boolean IsAirplay;
    public int TotalTime;
    public int ElapsedTime;
    public String AudioUrl;
    public String youtubeVideoId;
    public String Name;
    public String imageUrl;
    /**
     * Because it is transient, the bitmap is not serialized and is null after deserialization, so
     * loadImage downloads it again.
     */
    public transient Bitmap image;
    public Artist Artist;
    public Station Station;
    public Notification Notification;
    public boolean IsSeed;
    public boolean IsRated;
    public boolean IsRatable;
    public boolean isFavorite;
    public int BufferPercent;

    public boolean hasPreroll;
    public String PrerollClickUrl;
    public String PrerollAudioUrl;
    public String PrerollImageUrl;
    public byte[] PrerollImage;

    public boolean inUSA;

    public String Id;
    public long FileLength;

    public boolean IsExplicit;

    public String errorMessage;

    /**
     * After any section start tag exactly one of these six flags is true. All are false before the
     * first section opens.
     */
    private boolean inArtistElement = false;
    private boolean inSongElement = false;
    private boolean inStationElement = false;
    private boolean inAirplayElement = false;
    private boolean inNotificationElement = false;
    private boolean inPrerollElement = false;

    public Song() {
        this.IsAirplay = false;
        this.IsRated = false;
        this.hasPreroll = false;
        // inUSA starts true, so a reply without a usa element is treated as inside the USA.
        this.inUSA = true;
        this.IsExplicit = false;
        this.errorMessage = null;
    }

    /**
     * The bitmap is cached before the listener is notified, so later loadImage calls answer from
     * the cache without downloading.
     */
    private void setImage(final ImageHelper.DownloadImageListener downloadImageListener, Bitmap bitmap) {
        this.image = bitmap;
        if (downloadImageListener != null) {
            downloadImageListener.onImageDownloaded(bitmap);
        }
    }

    /**
     * With a cached image, this answers at once on the calling thread. Otherwise it starts a
     * download of imageUrl with no fallback URL list and a Handler bound to the main looper. A
     * null listener only skips the notification; the bitmap is still cached.
     */
    public void loadImage(final ImageHelper.DownloadImageListener downloadImageListener) {
        if (this.image != null) {
            if (downloadImageListener != null) {
                downloadImageListener.onImageDownloaded(this.image);
            }
        } else {
            ImageHelper.downloadImages(this.imageUrl, null, bitmap -> setImage(downloadImageListener, bitmap), new Handler(Looper.getMainLooper()));
        }
    }

    @Override
    public void startElement(String nsURI, String strippedName, String tagName, Attributes attributes) {
        this.contents.reset();

        if (strippedName.equals("artist")) {
            this.inArtistElement = true;
            this.inSongElement = false;
            this.inStationElement = false;
            this.inAirplayElement = false;
            this.inNotificationElement = false;
            this.inPrerollElement = false;
            // artist and airplay share one Artist, created only when missing. The links read under
            // airplay and the id, name and image read under artist therefore end up on the same
            // object, whichever section comes first.
            if (this.Artist == null) {
                this.Artist = new Artist();
            }
        }
        if (strippedName.equals("song")) {
            this.inArtistElement = false;
            this.inSongElement = true;
            this.inStationElement = false;
            this.inAirplayElement = false;
            this.inNotificationElement = false;
            this.inPrerollElement = false;
        }
        if (strippedName.equals("station")) {
            this.inArtistElement = false;
            this.inSongElement = false;
            this.inStationElement = true;
            this.inAirplayElement = false;
            // Unlike Artist, each station start tag replaces Station, so only the fields of the
            // last station section survive.
            this.Station = new Station();
            this.inNotificationElement = false;
            this.inPrerollElement = false;
        }
        if (strippedName.equals("airplay")) {
            this.inArtistElement = false;
            this.inSongElement = false;
            this.inStationElement = false;
            this.inAirplayElement = true;
            this.inNotificationElement = false;
            this.inPrerollElement = false;
            if (this.Artist == null) {
                this.Artist = new Artist();
            }
        }
        if (strippedName.equals("system_message")) {
            this.inArtistElement = false;
            this.inSongElement = false;
            this.inStationElement = false;
            this.inAirplayElement = false;
            this.inNotificationElement = true;
            this.inPrerollElement = false;

            // Each system_message section starts a new Notification and drops any earlier one.
            this.Notification = new Notification();
        }
        if (strippedName.equals("preroll")) {
            this.inArtistElement = false;
            this.inSongElement = false;
            this.inStationElement = false;
            this.inAirplayElement = false;
            this.inNotificationElement = false;
            this.inPrerollElement = true;
            // hasPreroll becomes true as soon as preroll opens, even if the section carries no
            // URLs.
            this.hasPreroll = true;
        }
    }

    @Override
    public void endElement(String nsURI, String strippedName, String tagName) {
        // Artist is non-null here, because opening airplay creates it when missing.
        if (strippedName.equals("facebook_url") && this.inAirplayElement) {
            this.Artist.FacebookUrl = this.contents.toString();
        }
        if (strippedName.equals("twitter_url") && this.inAirplayElement) {
            this.Artist.TwitterUrl = this.contents.toString();
        }
        if (strippedName.equals("itunes_url") && this.inAirplayElement) {
            this.Artist.ItunesUrl = this.contents.toString();
        }
        if (strippedName.equals("amazon_url") && this.inAirplayElement) {
            this.Artist.AmazonUrl = this.contents.toString();
        }
        if (strippedName.equals("location") && this.inAirplayElement) {
            this.Artist.Origin = this.contents.toString();
        }
        if (strippedName.equals("id") && this.inArtistElement) {
            this.Artist.Id = this.contents.toString();
        }
        if (strippedName.equals("name") && this.inArtistElement) {
            this.Artist.Name = this.contents.toString();
        }
        if (strippedName.equals("image_url") && this.inArtistElement) {
            this.Artist.ImageUrl = this.contents.toString();
        }
        if (strippedName.equals("id") && this.inSongElement) {
            this.Id = this.contents.toString();
        }
        if (strippedName.equals("name") && this.inSongElement) {
            this.Name = this.contents.toString();
        }
        if (strippedName.equals("url") && this.inSongElement) {
            this.AudioUrl = this.contents.toString();
        }
        if (strippedName.equals("explicit") && this.inSongElement) {
            this.IsExplicit = this.contents.toString().equalsIgnoreCase("true");
        }

        // Station is non-null whenever inStationElement is true, since the station start tag
        // creates it.
        if (strippedName.equals("id") && this.inStationElement) {
            this.Station.Id = this.contents.toString();
        }
        if (strippedName.equals("name") && this.inStationElement) {
            this.Station.Name = this.contents.toString();
        }
        if (strippedName.equals("artist_mdc") && this.inStationElement) {
            this.Station.mdcArtist = this.contents.toString();
        }
        if (strippedName.equals("song_mdc") && this.inStationElement) {
            this.Station.mdcSong = this.contents.toString();
        }

        // is_airplay, is_ratable, is_seed, usa and error are read in any section, and the last
        // occurrence wins. Each boolean is true only for the text true, ignoring case.
        if (strippedName.equals("is_airplay")) {
            this.IsAirplay = this.contents.toString().equalsIgnoreCase("true");
        }
        if (strippedName.equals("is_ratable")) {
            this.IsRatable = this.contents.toString().equalsIgnoreCase("true");
        }
        if (strippedName.equals("is_seed")) {
            this.IsSeed = this.contents.toString().equalsIgnoreCase("true");
        }

        if (strippedName.equals("text") && this.inNotificationElement) {
            this.Notification.title = this.contents.toString();
        }
        if (strippedName.equals("screen") && this.inNotificationElement) {
            this.Notification.url = this.contents.toString();
        }
        if (strippedName.equals("url") && this.inNotificationElement) {
            this.Notification.message = this.contents.toString();
        }
        if (strippedName.equals("navigate") && this.inNotificationElement) {
            this.Notification.dismissible = this.contents.toString().equalsIgnoreCase("true");
        }
        if (strippedName.equals("audio_url") && this.inNotificationElement) {
            this.Notification.type = this.contents.toString();
        }
        if (strippedName.equals("pause_duration") && this.inNotificationElement) {
            try {
                this.Notification.id = Integer.parseInt(this.contents.toString());
            } catch (Exception ex) {
                this.Notification.id = 0;
                Log.debug("pause_duration is not numeric");
            }
        }

        // audio_url and image_url reach the preroll fields only inside the preroll section, so
        // they never overwrite the song's own AudioUrl or imageUrl.
        if (strippedName.equals("click_url") && this.inPrerollElement) {
            this.PrerollClickUrl = this.contents.toString();
        }
        if (strippedName.equals("audio_url") && this.inPrerollElement) {
            this.PrerollAudioUrl = this.contents.toString();
        }
        if (strippedName.equals("image_url") && this.inPrerollElement) {
            this.PrerollImageUrl = this.contents.toString();
        }

        if (strippedName.equals("usa")) {
            this.inUSA = this.contents.toString().equalsIgnoreCase("true");
        }

        // errorMessage stays null unless an error element is read, so null means no error was
        // reported.
        if (strippedName.equals("error")) {
            this.errorMessage = this.contents.toString();
        }
    }

    @Override
    public String toString() {
        // This relies on Artist's own toString. A missing Artist or Name prints as null through
        // string concatenation.
        return Name + " (" + Artist + ")";
    }
}
