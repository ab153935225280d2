/*
 * SAX handler that builds the banned songs list: each song start tag appends a new BannedSong, and
 * the id, name, artist, image and radio_song_id end tags fill it until the next song tag.
 */
package com.evdelio.android.core.entities.xml;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class BannedSongs extends XmlResponse {
    private BannedSong currentSong;
    public ArrayList<BannedSong> songs = new ArrayList<>();

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Field tags must come after a song start tag; currentSong is null before the first one.
        if (localName.equals("id")) {
            this.currentSong.Id = this.contents.toString();
        }

        if (localName.equals("name")) {
            this.currentSong.Name = this.contents.toString();
        }

        if (localName.equals("artist")) {
            this.currentSong.artistName = this.contents.toString();
        }

        // The response names this tag image, but the text is stored as imageUrl, which loadImage
        // downloads from.
        if (localName.equals("image")) {
            this.currentSong.imageUrl = this.contents.toString();
        }

        if (localName.equals("radio_song_id")) {
            this.currentSong.radioSongId = this.contents.toString();
        }
    }

    @Override
    public void startElement(String uri, String localName,
            String qName, Attributes attributes) {
        this.contents.reset();
        if (localName.equals("song")) {
            this.currentSong = new BannedSong();
            this.songs.add(this.currentSong);
        }
    }
}
