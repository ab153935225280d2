/*
 * Collects station search results. Every station start tag appends a fresh Station, and the id,
 * name and img end tags that follow fill whichever Station was appended last.
 */
package com.evdelio.android.core.entities.xml;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class SearchStations extends XmlResponse {

    private Station currentStation;

    public ArrayList<Station> stations = new ArrayList<>();

    public SearchStations() {
    }

    @Override
    public void startElement(String nsURI, String strippedName, String tagName, Attributes attributes) {
        // Clearing here means each end tag reads only the text written since its own start tag.
        contents.reset();
        if (strippedName.equals("station")) {
            currentStation = new Station();
            stations.add(currentStation);
        }
    }

    @Override
    public void endElement(String nsURI, String strippedName, String tagName) {
        // currentStation is null until the first station tag opens, so id, name and img must
        // appear inside a station.
        if (strippedName.equals("id")) {
            currentStation.Id = contents.toString();
        }
        if (strippedName.equals("name")) {
            currentStation.Name = contents.toString();
        }
        if (strippedName.equals("img")) {
            currentStation.imageUrl = contents.toString();
        }
    }

}
