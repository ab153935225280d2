/*
 * Handles a rating reply from an XML (SAX) parse. Each start tag clears the text buffer, and each
 * end tag copies that text into id, score or airplay, chosen by element name. airplay is true only
 * for the text true, in any case.
 */
package com.evdelio.android.core.entities.xml;

import com.evdelio.android.util.Log;

import org.xml.sax.Attributes;

public class Rating extends XmlResponse {
    public String id;
    public int score;
    public boolean airplay;

    @Override
    public void startElement(String nsURI, String strippedName, String tagName, Attributes attributes) {
        contents.reset();
    }

    @Override
    public void endElement(String nsURI, String strippedName, String tagName) {
        if (strippedName.equals("id")) {
            this.id = contents.toString();
        }
        try {
            if (strippedName.equals("score")) {
                // Integer.valueOf throws on empty or non-numeric text. For example, 7 gives 7, but
                // seven is logged and leaves score at 0.
                this.score = Integer.valueOf(contents.toString());
            }
        } catch (Exception ex) {
            Log.debugWithThrowable("Score is not valid", ex);
            this.score = 0;
        }
        if (strippedName.equals("is_airplay")) {
            this.airplay = contents.toString().equalsIgnoreCase("true");
        }
    }
}
