/*
 * Holds an artist's profile and also acts as the SAX handler that fills it from XML. startElement
 * clears the contents buffer and raises flags when station, twitter, lyrics and album_art sections
 * open. endElement uses those flags to send text from shared tag names such as id, name, image_url
 * and url either to the artist or to the Station most recently opened. mergeFrom fills empty
 * fields of one Artist from another, and isBitmapLoaded checks whether the cached image can still
 * be drawn.
 */
package com.evdelio.android.core.entities.xml;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class Artist extends XmlResponse implements IListItem, Serializable {
    public String Id;
    public String StationId;
    public String Name;
    public String AirplayUrl;
    public String ImageUrl;
    public String ProfileUrl;
    public String PicturesUrl;
    public String VideoUrl;
    public String Decades;
    public String Origin;
    public String Bio;
    public String LyricsFirstBit;
    public String LyricsUrl;
    public String TwitterTweet;
    public String TwitterUsername;
    public String TwitterUrl;
    /**
     * Filled during parsing, one Station per station start tag, in document order; mergeFrom can
     * swap in another Artist's list.
     */
    public ArrayList<Station> SimilarStations = new ArrayList<Station>();
    public String FacebookUrl;

    public String getName() {
        return this.Name;
    }

    public String ItunesUrl;

    public String AmazonUrl;

    /**
     * inSimilarStationElement is set by a station start tag and nothing in this class sets it back
     * to false, so id and name reach the artist only before the first station opens; the other
     * three flags are cleared by their own end tags.
     */
    private boolean inSimilarStationElement = false;
    private boolean inTwitterElement = false;
    private boolean inLyricsElement = false;
    private boolean inAlbumArtElement = false;

    /**
     * Transient, so Java serialization drops both bitmaps; a deserialized Artist has null bitmaps
     * and isBitmapLoaded returns false until an image is set again.
     */
    public transient Bitmap imageBitmap;
    public transient Bitmap artBitmap;

    public ArrayList<Song> topSongs;
    public boolean IsSeed;
    public boolean IsFirstSeed;

    /**
     * The station that endElement fills while inSimilarStationElement is true; it is the same
     * object already appended to SimilarStations, so edits land in the list.
     */
    private Station station;

    /**
     * True only when a bitmap exists, has not been recycled and reports a known pixel config; a
     * recycled bitmap fails the test even though the field is still set.
     */
    public boolean isBitmapLoaded() {
        return this.imageBitmap != null && !this.imageBitmap.isRecycled() && this.imageBitmap.getConfig() != null;
    }

    /**
     * Each field is copied only when this Artist's value is null and the other's is not, so
     * existing values win. For example, Name "A" stays "A" against "B", while a null Bio takes
     * "x". The argument must not be null. topSongs, IsSeed, IsFirstSeed, AirplayUrl and the parse
     * state are left alone.
     */
    public void mergeFrom(Artist artist) {
        if (Id == null && artist.Id != null) {
            Id = artist.Id;
        }
        if (Name == null && artist.Name != null) {
            Name = artist.Name;
        }
        if (ImageUrl == null && artist.ImageUrl != null) {
            ImageUrl = artist.ImageUrl;
        }
        if (imageBitmap == null && artist.imageBitmap != null) {
            imageBitmap = artist.imageBitmap;
        }
        if (artBitmap == null && artist.artBitmap != null) {
            artBitmap = artist.artBitmap;
        }
        if (ProfileUrl == null && artist.ProfileUrl != null) {
            ProfileUrl = artist.ProfileUrl;
        }
        if (PicturesUrl == null && artist.PicturesUrl != null) {
            PicturesUrl = artist.PicturesUrl;
        }
        if (VideoUrl == null && artist.VideoUrl != null) {
            VideoUrl = artist.VideoUrl;
        }
        if (Decades == null && artist.Decades != null) {
            Decades = artist.Decades;
        }
        if (Origin == null && artist.Origin != null) {
            Origin = artist.Origin;
        }
        if (Bio == null && artist.Bio != null) {
            Bio = artist.Bio;
        }
        if (LyricsFirstBit == null && artist.LyricsFirstBit != null) {
            LyricsFirstBit = artist.LyricsFirstBit;
        }
        if (LyricsUrl == null && artist.LyricsUrl != null) {
            LyricsUrl = artist.LyricsUrl;
        }
        if (TwitterTweet == null && artist.TwitterTweet != null) {
            TwitterTweet = artist.TwitterTweet;
        }
        if (TwitterUsername == null && artist.TwitterUsername != null) {
            TwitterUsername = artist.TwitterUsername;
        }
        if (TwitterUrl == null && artist.TwitterUrl != null) {
            TwitterUrl = artist.TwitterUrl;
        }
        // Unlike the other fields, the list is replaced whenever the other Artist has any
        // stations, even if this one already had some; the list object itself is shared, not
        // copied.
        if (artist.SimilarStations != null && artist.SimilarStations.size() > 0) {
            SimilarStations = artist.SimilarStations;
        }
        if (FacebookUrl == null && artist.FacebookUrl != null) {
            FacebookUrl = artist.FacebookUrl;
        }
        if (ItunesUrl == null && artist.ItunesUrl != null) {
            ItunesUrl = artist.ItunesUrl;
        }
        if (AmazonUrl == null && artist.AmazonUrl != null) {
            AmazonUrl = artist.AmazonUrl;
        }
        if (StationId == null && artist.StationId != null) {
            StationId = artist.StationId;
        }
    }

    /**
     * Tags are matched by local name. Each block is tested on its own, so one end tag can set more
     * than one field: a url inside both lyrics and twitter would set LyricsUrl and TwitterUrl.
     */
    @Override
    public void endElement(String uri, String localName, String qName) {

        if (localName.equals("twitter")) {
            this.inTwitterElement = false;
        }

        if (localName.equals("lyrics")) {
            this.inLyricsElement = false;
        }

        if (localName.equals("id") && this.inSimilarStationElement) {
            this.station.Id = this.contents.toString();
        }

        // the artist's own id
        if (localName.equals("id") && !this.inSimilarStationElement) {
            this.Id = this.contents.toString();
        }

        if (localName.equals("name") && this.inSimilarStationElement) {
            this.station.Name = this.contents.toString();
        }

        // the artist's own name
        if (localName.equals("name") && !this.inSimilarStationElement) {
            this.Name = this.contents.toString();
        }

        // image_url has three targets: the artist's ImageUrl outside any station, the station's
        // imageUrl inside a station, and the station's albumArt list when also inside album_art.
        if (localName.equals("image_url") && this.inSimilarStationElement
                && !this.inAlbumArtElement) {
            this.station.imageUrl = this.contents.toString();
        }

        if (localName.equals("image_url") && !this.inSimilarStationElement) {
            this.ImageUrl = this.contents.toString();
        }

        if (localName.equals("image_url") && this.inSimilarStationElement
                && this.inAlbumArtElement) {
            this.station.albumArt.add(this.contents.toString());
        }

        if (localName.equals("album_art")) {
            this.inAlbumArtElement = false;
        }

        if (localName.equals("artist_profile_url")) {
            this.ProfileUrl = this.contents.toString();
        }

        if (localName.equals("artist_pictures_url")) {
            this.PicturesUrl = this.contents.toString();
        }

        if (localName.equals("artist_video_url")) {
            this.VideoUrl = this.contents.toString();
        }

        if (localName.equals("decades")) {
            this.Decades = this.contents.toString();
        }

        if (localName.equals("origin")) {
            this.Origin = this.contents.toString();
        }

        if (localName.equals("bio")) {
            this.Bio = this.contents.toString();
        }

        if (localName.equals("first_bit") && this.inLyricsElement) {
            this.LyricsFirstBit = this.contents.toString();
        }

        // url is ambiguous on its own and is kept only inside lyrics or twitter; a url tag
        // anywhere else is ignored.
        if (localName.equals("url") && this.inLyricsElement) {
            this.LyricsUrl = this.contents.toString();
        }

        if (localName.equals("tweet") && this.inTwitterElement) {
            this.TwitterTweet = this.contents.toString();
        }

        if (localName.equals("username") && this.inTwitterElement) {
            this.TwitterUsername = this.contents.toString();
        }

        if (localName.equals("url") && this.inTwitterElement) {
            this.TwitterUrl = this.contents.toString();
        }
    }

    @Override
    public void startElement(String uri, String localName,
            String qName, Attributes attributes) {
        this.contents.reset();
        // The new Station is appended at once, so the later id, name and image_url end tags fill
        // an object that is already in SimilarStations.
        if (localName.equals("station")) {
            this.inSimilarStationElement = true;
            this.station = new Station();
            this.SimilarStations.add(this.station);
        }

        if (localName.equals("twitter")) {
            this.inTwitterElement = true;
        }

        if (localName.equals("lyrics")) {
            this.inLyricsElement = true;
        }

        if (localName.equals("album_art")) {
            this.inAlbumArtElement = true;
        }
    }

    /**
     * Returns Name, which is null until a name tag has been parsed or merged.
     */
    @Override
    public String toString() {
        return getName();
    }

}
