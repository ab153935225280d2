/*
 * Feeds literal XML bodies through a SAX reader into entity objects that act as its content
 * handlers, then checks the public fields they fill. Each test builds one entity, parses one body
 * and asserts on the result. The bodies reuse the same tag names, such as id, name and image_url,
 * at different depths, so most assertions check that each value lands on the object it belongs to
 * rather than on an outer or inner one.
 */
package com.evdelio.android.core.entities.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Response bodies parsed the way ApiClient feeds them to the entity parsers. */
public class ResponseParsersTest {

    /**
     * Returns the object it was given, now filled; the type parameter lets each test keep the
     * concrete entity type.
     */
    static <T extends XmlResponse> T parse(T response, String body) throws Exception {
        XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        // With namespace processing on, SAX passes each element's local name to the handler's
        // callbacks.
        xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
        xmlReader.setContentHandler(response);
        // A character stream is read directly, so no byte encoding has to be detected.
        xmlReader.parse(new InputSource(new StringReader(body)));
        return response;
    }

    @Test
    public void genreCategoriesListEachCategoryWithItsIdAndName() throws Exception {
        // Two categories, whose list order must follow the body's order.
        GenreCategories categories = parse(new GenreCategories(),
                "<response><genre_categories>"
                        + "<genre_category><id>3</id><name>Rock</name></genre_category>"
                        + "<genre_category><id>11</id><name>Band Central</name></genre_category>"
                        + "</genre_categories></response>");

        assertEquals(2, categories.CategoriesList.size());
        // Ids stay strings, e.g. "11" rather than the number 11.
        assertEquals("3", categories.CategoriesList.get(0).Id);
        assertEquals("Rock", categories.CategoriesList.get(0).Name);
        assertEquals("11", categories.CategoriesList.get(1).Id);
        assertEquals("Band Central", categories.CategoriesList.get(1).Name);
    }

    @Test
    public void songReadsTheSongItsArtistAndStation() throws Exception {
        // The song, its artist and its station each carry their own id and name, and the
        // assertions check that 101, 7 and 5107 go to the right objects.
        Song song = parse(new Song(),
                "<response><song><id>101</id><name>Night Drive</name><url>https://localhost/audio/101.wav</url>"
                        + "<explicit>true</explicit></song>"
                        + "<artist><id>7</id><name>The Examples</name><image_url>https://localhost/images/artist-7.png</image_url></artist>"
                        + "<station><id>5107</id><name>The Examples Radio</name></station>"
                        + "<is_airplay>false</is_airplay><is_ratable>TRUE</is_ratable></response>");

        assertEquals("101", song.Id);
        assertEquals("Night Drive", song.Name);
        assertEquals("https://localhost/audio/101.wav", song.AudioUrl);
        assertTrue(song.IsExplicit);
        assertEquals("7", song.Artist.Id);
        assertEquals("The Examples", song.Artist.Name);
        assertEquals("https://localhost/images/artist-7.png", song.Artist.ImageUrl);
        assertEquals("5107", song.Station.Id);
        assertEquals("The Examples Radio", song.Station.Name);
        // false is read as false even though it follows true values.
        assertFalse(song.IsAirplay);
        // "TRUE" in capitals still reads as true, so the boolean reading ignores case.
        assertTrue(song.IsRatable);
    }

    @Test
    public void userKeepsItsOwnIdAndNameApartFromItsStations() throws Exception {
        // The user's own id and name sit at the top level, while stations nest further ids and
        // names that must not overwrite them.
        User user = parse(new User(),
                "<response><id>9</id><name>Listener</name><email>listener@example.com</email><stations>"
                        + "<station><id>5101</id><name>First Radio</name>"
                        + "<album_art><image_url>https://localhost/a1.png</image_url><image_url>https://localhost/a2.png</image_url></album_art>"
                        + "<image_url>https://localhost/s1.png</image_url></station>"
                        + "<station><id>6021</id><name>Second Radio</name></station>"
                        + "</stations></response>");

        assertEquals("9", user.Id);
        assertEquals("Listener", user.Name);
        assertEquals("listener@example.com", user.Email);
        assertEquals(2, user.Stations.size());
        assertEquals("5101", user.Stations.get(0).Id);
        assertEquals("First Radio", user.Stations.get(0).Name);
        // Only the two image_url elements inside album_art count; the station's own image_url
        // after it is not added.
        assertEquals(2, user.Stations.get(0).albumArt.size());
        // A station with no album art is still parsed in full.
        assertEquals("Second Radio", user.Stations.get(1).Name);
    }

    @Test
    public void stationsPageSaysWhetherMoreFollow() throws Exception {
        // has_more comes after the stations list closes, so it is read at the response level.
        Stations page = parse(new Stations(),
                "<response><stations><station><id>5101</id><name>First Radio</name>"
                        + "<image_url>https://localhost/s1.png</image_url></station></stations>"
                        + "<has_more>true</has_more></response>");

        assertEquals(1, page.stations.size());
        assertEquals("5101", page.stations.get(0).Id);
        assertEquals("First Radio", page.stations.get(0).Name);
        assertEquals("https://localhost/s1.png", page.stations.get(0).imageUrl);
        // The text true must set the page's flag.
        assertTrue(page.hasMore);
    }

    @Test
    public void stationInformationSeparatesSimilarStationsFromArtists() throws Exception {
        // Similar stations sit under stations and artists under artists, each with ids of their
        // own; the top-level id 5101 must stay the information's id.
        StationInformation info = parse(new StationInformation(),
                "<response><id>5101</id><name>First Radio</name><blurb>Songs like these.</blurb>"
                        + "<image_url>https://localhost/s1.png</image_url>"
                        + "<stations><station><id>5102</id><name>Similar Radio</name><genre_id>3</genre_id></station></stations>"
                        + "<artists><artist><id>7</id><name>The Examples</name></artist>"
                        + "<artist><id>8</id><name>Other Band</name></artist></artists></response>");

        assertEquals("5101", info.id);
        assertEquals("First Radio", info.name);
        assertEquals("Songs like these.", info.blurb);
        assertEquals(1, info.stations.size());
        assertEquals("Similar Radio", info.stations.get(0).Name);
        assertEquals(2, info.artists.size());
        // Artists keep the body's order.
        assertEquals("Other Band", info.artists.get(1).Name);
    }
}
