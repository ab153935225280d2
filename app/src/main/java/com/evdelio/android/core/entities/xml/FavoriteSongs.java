/*
 * SAX handler that builds the favourite songs list: a song start tag appends a new FavoriteSong,
 * and the following end tags fill its id, name, artist, image, YouTube video id and radio song id.
 */
package com.evdelio.android.core.entities.xml;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class FavoriteSongs extends XmlResponse {
    private FavoriteSong currentSong;
    /**
     * Filled in document order; each entry is added at its start tag, before any of its fields are
     * set.
     */
    public ArrayList<FavoriteSong> songs;

    public FavoriteSongs() {
        this.songs = new ArrayList<FavoriteSong>();
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Any field tag before the first song start tag would hit a null currentSong.
        if (localName.equals("id")) {
            this.currentSong.Id = this.contents.toString();
        }

        if (localName.equals("name")) {
            this.currentSong.Name = this.contents.toString();
        }

        if (localName.equals("artist")) {
            this.currentSong.artistName = this.contents.toString();
        }

        if (localName.equals("image")) {
            this.currentSong.imageUrl = this.contents.toString();
        }
        // youtubeVideoId is not declared in FavoriteSong, so this writes the field inherited from
        // Song.
        if (localName.equals("youtube_video_id")) {
            this.currentSong.youtubeVideoId = this.contents
                    .toString();
        }
        if (localName.equals("radio_song_id")) {
            this.currentSong.radioSongId = this.contents.toString();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) {
        this.contents.reset();
        if (localName.equals("song")) {
            this.currentSong = new FavoriteSong();
            this.songs.add(this.currentSong);
        }
    }
}
