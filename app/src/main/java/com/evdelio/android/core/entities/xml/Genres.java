/*
 * SAX handler that builds GenresList. A genre start tag appends a new Genre. endElement fills its
 * id, station_id and name, and sends image_url either to the genre's imageUrl or, while an
 * album_art element is open, to its albumArt list.
 */
package com.evdelio.android.core.entities.xml;

import java.io.Serializable;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class Genres extends XmlResponse implements Serializable {
    public ArrayList<Genre> GenresList;
    private Genre currentGenre;
    /**
     * Raised by an album_art start tag and lowered by its end tag; it decides where each image_url
     * goes.
     */
    private boolean inAlbumArtElement = false;

    public Genres() {
        this.GenresList = new ArrayList<>();
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (localName.equals("id")) {
            this.currentGenre.Id = this.contents.toString();
        }

        if (localName.equals("station_id")) {
            this.currentGenre.StationId = this.contents.toString();
        }

        if (localName.equals("name")) {
            this.currentGenre.Name = this.contents.toString();
        }

        // For example, an image_url before album_art sets imageUrl, while two inside album_art add
        // two albumArt entries.
        if (localName.equals("image_url") && !this.inAlbumArtElement) {
            this.currentGenre.imageUrl = this.contents.toString();
        }

        if (localName.equals("image_url") && this.inAlbumArtElement) {
            this.currentGenre.albumArt.add(this.contents.toString());
        }

        if (localName.equals("album_art")) {
            this.inAlbumArtElement = false;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) {
        this.contents.reset();
        if (localName.equals("genre")) {
            this.currentGenre = new Genre();
            this.GenresList.add(this.currentGenre);
        }

        if (localName.equals("album_art")) {
            this.inAlbumArtElement = true;
        }
    }
}
