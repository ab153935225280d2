/*
 * SAX handler that builds ArtistsList: each artist start tag appends a new Artist, and the id,
 * name and station_id end tags that follow fill that Artist, until the next artist tag starts
 * another.
 */
package com.evdelio.android.core.entities.xml;

import java.io.Serializable;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class Artists extends XmlResponse implements Serializable {
    public ArrayList<Artist> ArtistsList;
    private Artist currentArtist;

    public Artists() {
        this.ArtistsList = new ArrayList<Artist>();
    }

    @Override
    public void endElement(String uri, String localName, String qName) {

        // Any id, name or station_id tag before the first artist tag would hit a null
        // currentArtist.
        if (localName.equals("id")) {
            this.currentArtist.Id = this.contents.toString();
        }

        if (localName.equals("name")) {
            this.currentArtist.Name = this.contents.toString();
        }

        if (localName.equals("station_id")) {
            this.currentArtist.StationId = this.contents.toString();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) {
        this.contents.reset();
        if (localName.equals("artist")) {
            this.currentArtist = new Artist();
            this.ArtistsList.add(this.currentArtist);
        }
    }

}
