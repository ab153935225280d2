/*
 * Parses a paged station list. Each station start tag appends a new Station, which later id, name
 * and image_url end tags fill. A has_more or has-more tag tells whether more results exist.
 */
package com.evdelio.android.core.entities.xml;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class Stations extends XmlResponse {
    private Station station;
    private boolean inAlbumArtElement;
    /**
     * This is a Boolean left null when the reply has no has_more tag, so null is distinct from
     * false.
     */
    public Boolean hasMore;
    public ArrayList<Station> stations;

    public Stations() {
        this.inAlbumArtElement = false;
        this.stations = new ArrayList<>();
    }

    @Override
    public void startElement(String nsURI, String strippedName, String tagName, Attributes attributes) {
        this.contents.reset();

        if (strippedName.equals("station")) {
            this.station = new Station();
            this.stations.add(this.station);
        }
        if (strippedName.equals("album_art")) {
            this.inAlbumArtElement = true;
        }
    }

    @Override
    public void endElement(String nsURI, String strippedName, String tagName) {
        if (strippedName.equals("has_more") || strippedName.equals("has-more")) {
            // Returning here keeps the flag's text from reaching station fields. trim lets padded
            // text such as TRUE with spaces still count as true.
            this.hasMore = this.contents.toString().trim().equalsIgnoreCase("true");
            return;
        }
        // Tags read before the first station opens are skipped.
        if (this.station == null) {
            return;
        }
        if (strippedName.equals("id")) {
            this.station.Id = this.contents.toString();
        }
        if (strippedName.equals("name")) {
            this.station.Name = this.contents.toString();
        }
        // Every image_url in a station sets imageUrl, including those inside album_art, so the
        // last one read wins there. Inside album_art it is also appended below.
        if (strippedName.equals("image_url")) {
            this.station.imageUrl = this.contents.toString();
        }
        if (strippedName.equals("image_url") && this.inAlbumArtElement) {
            this.station.albumArt.add(this.contents.toString());
        }
        if (strippedName.equals("album_art")) {
            this.inAlbumArtElement = false;
        }
    }
}
