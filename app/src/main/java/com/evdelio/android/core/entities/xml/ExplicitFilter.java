/*
 * SAX handler that keeps the text of a message element as message, clearing the contents buffer at
 * every start tag so only that element's own text is kept.
 */
package com.evdelio.android.core.entities.xml;

import org.xml.sax.Attributes;

public class ExplicitFilter extends XmlResponse {

    public String message;

    @Override
    public void endElement(String uri, String localName,
            String qName) {
        if (localName.equals("message")) {
            this.message = this.contents.toString();
        }
    }

    @Override
    public void startElement(String uri, String localName,
            String qName, Attributes attributes) {
        this.contents.reset();
    }
}
