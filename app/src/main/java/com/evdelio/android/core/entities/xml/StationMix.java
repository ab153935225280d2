/*
 * Parses a station mix reply into the mix itself, an mdc value and a list of suggested artist
 * stations. Section flags decide where id and name text goes. Outside both sections it describes
 * the mix; inside suggested_artist_stations it fills the station opened last. Album art URLs are
 * kept only for suggested stations.
 */
package com.evdelio.android.core.entities.xml;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class StationMix extends XmlResponse {
    private Station station;

    private boolean inMixedStations = false;
    private boolean inSuggestedArtistStations = false;
    private boolean inAlbumArtElement = false;

    public ArrayList<Station> suggestedStations = new ArrayList<>();
    /**
     * mix is created up front, so its Id and Name can be set without a null check even if no
     * station tag ever appears.
     */
    public Station mix = new Station();
    public String mdc;

    public StationMix() {
    }

    @Override
    public void startElement(String nsURI, String strippedName, String tagName, Attributes attributes) {
        this.contents.reset();

        if (strippedName.equals("mixed_stations")) {
            // The mixed_stations flag is never cleared, so after that element opens,
            // top-level id and mix_name are ignored for the rest of the document.
            this.inMixedStations = true;
        }
        if (strippedName.equals("suggested_artist_stations")) {
            this.inSuggestedArtistStations = true;
        }
        // Station tags outside the suggested section create nothing, so mixed stations are not
        // collected as objects.
        if (this.inSuggestedArtistStations && strippedName.equals("station")) {
            this.station = new Station();
            this.suggestedStations.add(this.station);
        }
        if (strippedName.equals("album_art")) {
            this.inAlbumArtElement = true;
        }
    }

    @Override
    public void endElement(String nsURI, String strippedName, String tagName) {
        // The mix id is taken only outside both station sections.
        if (!this.inMixedStations && !this.inSuggestedArtistStations && strippedName.equals("id")) {
            this.mix.Id = this.contents.toString();
        }
        if (!this.inMixedStations && !this.inSuggestedArtistStations && strippedName.equals("mix_name")) {
            this.mix.Name = this.contents.toString();
        }
        // mdc is read at any depth, and the last one read wins.
        if (strippedName.equals("mdc")) {
            this.mdc = this.contents.toString();
        }
        if (this.inSuggestedArtistStations && strippedName.equals("id")) {
            this.station.Id = this.contents.toString();
        }
        if (this.inSuggestedArtistStations && strippedName.equals("name")) {
            this.station.Name = this.contents.toString();
        }
        // Album art is recorded only while both flags are set, so image_url tags elsewhere are
        // dropped.
        if (strippedName.equals("image_url") && this.inAlbumArtElement && this.inSuggestedArtistStations) {
            this.station.albumArt.add(this.contents.toString());
        }
        if (strippedName.equals("album_art")) {
            this.inAlbumArtElement = false;
        }
        // Clearing this flag lets a later top-level id or mix_name reach the mix again, unless
        // mixed_stations has already opened.
        if (strippedName.equals("suggested_artist_stations")) {
            this.inSuggestedArtistStations = false;
        }
    }
}
