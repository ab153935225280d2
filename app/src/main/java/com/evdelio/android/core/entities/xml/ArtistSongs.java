/*
 * SAX handler that builds a list of Song objects from a songs response, each with its own Artist.
 * A song start tag appends a new Song and clears the video flag. Inside a video element, id and
 * image_url become the song's YouTube video id and image URL; outside it, id, name, favorite,
 * artist and artist_id fill the song and its artist.
 */
package com.evdelio.android.core.entities.xml;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class ArtistSongs extends XmlResponse {
    public ArrayList<Song> songs;
    private Song currentSong;

    /**
     * Set by a video start tag and cleared only by the next song start tag, so any tag after a
     * video within the same song is treated as part of the video.
     */
    private boolean inVideoElement = false;

    public ArtistSongs() {
        this.songs = new ArrayList<Song>();
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Child tags must follow a song start tag; currentSong is null before the first one.
        if (localName.equals("id") && !this.inVideoElement) {
            this.currentSong.Id = this.contents.toString();
        }

        if (localName.equals("name") && !this.inVideoElement) {
            this.currentSong.Name = this.contents.toString();
        }

        // Only text equal to true, ignoring case, marks the song a favorite; anything else is false.
        if (localName.equals("favorite") && !this.inVideoElement) {
            this.currentSong.isFavorite =  this.contents
                    .toString().equalsIgnoreCase("true") ? true : false;
        }

        if (localName.equals("artist") && !this.inVideoElement) {
            this.currentSong.Artist.Name = this.contents
                    .toString();
        }

        if (localName.equals("artist_id") && !this.inVideoElement) {
            this.currentSong.Artist.Id = this.contents
                    .toString();
        }

        if (localName.equals("id") && this.inVideoElement) {
            this.currentSong.youtubeVideoId = this.contents
                    .toString();
        }

        if (localName.equals("image_url") && this.inVideoElement) {
            this.currentSong.imageUrl = this.contents
                    .toString();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) {
        this.contents.reset();
        if (localName.equals("song")) {
            // The Artist is created here because endElement writes artist and artist_id straight
            // into it.
            this.currentSong = new Song();
            this.currentSong.Artist = new Artist();
            this.songs.add(this.currentSong);
            this.inVideoElement = false;
        }

        if (localName.equals("video")) {
            this.inVideoElement = true;
        }
    }
}
