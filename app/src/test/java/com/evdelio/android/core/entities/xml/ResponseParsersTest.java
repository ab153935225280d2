package com.evdelio.android.core.entities.xml;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Response bodies parsed the way ApiClient feeds them to the entity parsers. */
public class ResponseParsersTest {

    static <T extends XmlResponse> T parse(T response, String body) throws Exception {
        XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
        xmlReader.setContentHandler(response);
        xmlReader.parse(new InputSource(new StringReader(body)));
        return response;
    }

    @Test
    public void genreCategoriesListEachCategoryWithItsIdAndName() throws Exception {
        GenreCategories categories = parse(new GenreCategories(),
                "<response><genre_categories>"
                        + "<genre_category><id>3</id><name>Rock</name></genre_category>"
                        + "<genre_category><id>11</id><name>Band Central</name></genre_category>"
                        + "</genre_categories></response>");

        assertEquals(2, categories.CategoriesList.size());
        assertEquals("3", categories.CategoriesList.get(0).Id);
        assertEquals("Rock", categories.CategoriesList.get(0).Name);
        assertEquals("11", categories.CategoriesList.get(1).Id);
        assertEquals("Band Central", categories.CategoriesList.get(1).Name);
    }
}
