/*
 * SAX handler that collects Band entries from a band list response and records whether more
 * results exist. startElement acts only on band-list or band_list tags: one with attributes is the
 * outer list and clears the band flag, and one without opens a new Band. endElement turns dashes
 * into underscores, then reads has_more while outside a band and copies band fields into the
 * current Band while inside one.
 */
package com.evdelio.android.core.entities.xml;

import java.io.Serializable;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class Bands extends XmlResponse implements Serializable {
    public ArrayList<Band> BandsList;
    private boolean inBandElement = false;
    private Band currentBand;

    /**
     * A boxed Boolean that stays null when no has_more tag is read, so callers can tell a missing
     * value from false.
     */
    public Boolean HasMore;

    public Bands() {
        this.BandsList = new ArrayList<>();
    }

    @Override
    public void endElement(String uri, String localName, String qName) {

        // Lets dashed and underscored spellings such as has-more and has_more pass the same
        // checks.
        localName = localName.replace('-', '_');

        // The text is trimmed and compared ignoring case, so " TRUE " gives true and "yes" gives
        // false. It is read only while the band flag is false, which means before the first bare
        // band-list or after an attributed one.
        if (localName.equals("has_more") && !this.inBandElement) {
            this.HasMore = this.contents.toString().trim().equalsIgnoreCase("true") ? true : false;
        }

        if (localName.equals("band_id") && this.inBandElement) {
            this.currentBand.Id = this.contents.toString();
        }

        if (localName.equals("bname") && this.inBandElement) {
            this.currentBand.Name = this.contents.toString();
        }

        if (localName.equals("station_id") && this.inBandElement) {
            this.currentBand.StationId = this.contents.toString();
        }

        if (localName.equals("artist_id") && this.inBandElement) {
            this.currentBand.ArtistId = this.contents.toString();
        }

        if (localName.equals("song_id") && this.inBandElement) {
            this.currentBand.SongId = this.contents.toString();
        }

        if (localName.equals("sname") && this.inBandElement) {
            this.currentBand.SongName = this.contents.toString();
        }

        if (localName.equals("station_id") && this.inBandElement) {
            this.currentBand.StationId = this.contents.toString();
        }

        if (localName.equals("image_url") && this.inBandElement) {
            this.currentBand.ImageUrl = this.contents.toString();
        }

        if (localName.equals("link") && this.inBandElement) {
            this.currentBand.Link = this.contents.toString();
        }

        if (localName.equals("genre") && this.inBandElement) {
            this.currentBand.Genre = this.contents.toString();
        }

        if (localName.equals("location") && this.inBandElement) {
            this.currentBand.Location = this.contents.toString();
        }
    }

    @Override
    public void startElement(String uri, String localName,
            String qName, Attributes attributes) {
        this.contents.reset();

        // startElement does not normalise dashes, so both spellings are tested here; any other tag
        // only clears the buffer.
        if (localName.equals("band-list") == false && localName.equals("band_list") == false) {
            return;
        }

        if (attributes.getLength() == 0) {
            // a band-list element without attributes is a single band entry
            this.inBandElement = true;
            this.currentBand = new Band();
            this.BandsList.add(this.currentBand);
        } else {
            // An attributed band-list is the outer container, so later tags are no longer routed
            // into the previous Band.
            this.inBandElement = false;
        }
    }
}
