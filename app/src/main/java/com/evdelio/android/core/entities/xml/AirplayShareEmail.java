/*
 * SAX handler for a share-by-email reply: it keeps the text of a success element as
 * successMessage, and startElement clears the shared contents buffer so each end tag sees only
 * text read since the last start tag.
 */
package com.evdelio.android.core.entities.xml;

import org.xml.sax.Attributes;

public class AirplayShareEmail extends XmlResponse {

    public String successMessage;

    @Override
    public void endElement(String uri, String localName,
            String qName) {
        if (localName.equals("success")) {
            this.successMessage = this.contents.toString();
        }
    }

    @Override
    public void startElement(String uri, String localName,
            String qName, Attributes attributes) {
        this.contents.reset();
    }
}
