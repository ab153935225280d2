/*
 * SAX handler that builds CategoriesList: each genre_category start tag appends a new
 * GenreCategory, and the following id and name end tags fill it.
 */
package com.evdelio.android.core.entities.xml;

import java.io.Serializable;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class GenreCategories extends XmlResponse implements Serializable {
    public ArrayList<GenreCategory> CategoriesList;
    private GenreCategory currentCategory;

    public GenreCategories() {
        this.CategoriesList = new ArrayList<GenreCategory>();
    }

    @Override
    public void endElement(String uri, String localName, String qName) {

        // id or name before the first genre_category tag would hit a null currentCategory.
        if (localName.equals("id")) {
            this.currentCategory.Id = this.contents.toString();
        }

        if (localName.equals("name")) {
            this.currentCategory.Name = this.contents.toString();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) {
        this.contents.reset();
        if (localName.equals("genre_category")) {
            this.currentCategory = new GenreCategory();
            this.CategoriesList.add(this.currentCategory);
        }
    }

}
