package com.evdelio.android.stubs.server;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes the small XML documents the app's SAX parsers read. Elements are written in the order
 * the calls are made, which matters: the parsers keep section flags that are never cleared.
 */
final class Xml {
    private final StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    private final Deque<String> open = new ArrayDeque<>();

    /** A document whose root element is {@code <response>}. */
    static Xml response() {
        return new Xml().open("response");
    }

    Xml open(String name) {
        out.append('<').append(name).append('>');
        open.push(name);
        return this;
    }

    /** Opens an element with one attribute (the Bands parser tells containers by attributes). */
    Xml open(String name, String attribute, Object value) {
        out.append('<').append(name).append(' ').append(attribute).append("=\"")
                .append(escape(String.valueOf(value)).replace("\"", "&quot;")).append("\">");
        open.push(name);
        return this;
    }

    Xml close() {
        out.append("</").append(open.pop()).append('>');
        return this;
    }

    /** A leaf element with text; nothing is written when the value is null. */
    Xml leaf(String name, Object value) {
        if (value != null) {
            out.append('<').append(name).append('>').append(escape(String.valueOf(value)))
                    .append("</").append(name).append('>');
        }
        return this;
    }

    /** Closes whatever is still open and returns the document. */
    String end() {
        while (!open.isEmpty()) {
            close();
        }
        return out.append('\n').toString();
    }

    /** Escapes text content. Quotes stay as they are: some answers are read with a regex that
     * does not unescape (e.g. the {@code <message>} of bc_become_fan). */
    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                default -> b.append(c);
            }
        }
        return b.toString();
    }

    /** The one-element error body every failed action answers with. */
    static String error(String message) {
        return response().leaf("error", message).end();
    }
}
