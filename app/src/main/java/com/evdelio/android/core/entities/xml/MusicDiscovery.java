/*
 * SAX handler that keeps the text of an element named sucess as successMessage, clearing the
 * contents buffer at every start tag.
 */
package com.evdelio.android.core.entities.xml;

import org.xml.sax.Attributes;

public class MusicDiscovery extends XmlResponse {

    public String successMessage;

    @Override
    public void endElement(String uri, String localName,
            String qName) {
        if (localName.equals("sucess")) {
            this.successMessage = this.contents.toString();
        }
    }

    @Override
    public void startElement(String uri, String localName,
            String qName, Attributes attributes) {
        this.contents.reset();
    }
}
