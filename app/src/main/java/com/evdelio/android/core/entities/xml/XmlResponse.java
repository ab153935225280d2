/*
 * Base SAX handler. characters appends text to contents, which subclasses clear on start tags and
 * read on end tags.
 */
package com.evdelio.android.core.entities.xml;

import java.io.CharArrayWriter;

import org.xml.sax.helpers.DefaultHandler;

public abstract class XmlResponse extends DefaultHandler {
	protected CharArrayWriter contents = new CharArrayWriter();

	@Override
	public void characters(char[] ch, int start, int length) {
		this.contents.write(ch, start, length);
	}
}
