package com.evdelio.android.stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The music the server knows, read once from the catalogue.xml resource with the JDK DOM parser:
 * genre categories, genres, artists with their songs, Band Central bands and the demo accounts.
 * It never changes after loading; what listeners do lives in {@link Accounts}.
 */
final class Catalogue {
    record Category(String id, String name) {
    }

    record Genre(String id, String categoryId, String stationId, String name, List<String> artistIds) {
    }

    record Song(String id, String name, String artistId, boolean explicit, String videoId, String lyrics) {
    }

    record Artist(String id, String stationId, String name, String origin, String decades, String bio,
                  String twitter, String tweet, List<String> similarIds, List<Song> songs) {
    }

    record Band(String id, String artistId, String songId, String airplayGenre, String location) {
    }

    /** A demo account: stations are {"artist", id} or {"genre", id} pairs. */
    record DemoAccount(Map<String, String> fields, List<String[]> stations, List<String> favorites,
                       List<String> fanOf) {
    }

    final Map<String, Category> categories = new LinkedHashMap<>();
    final Map<String, Genre> genres = new LinkedHashMap<>();
    final Map<String, Artist> artists = new LinkedHashMap<>();
    final Map<String, Song> songs = new LinkedHashMap<>();
    final Map<String, Band> bands = new LinkedHashMap<>();
    final List<DemoAccount> demoAccounts = new ArrayList<>();
    final Map<String, Artist> artistByStation = new LinkedHashMap<>();
    final Map<String, Genre> genreByStation = new LinkedHashMap<>();
    int bandPageSize = 9;

    static Catalogue load(String resource) {
        try (InputStream in = Catalogue.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("Missing resource " + resource);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Catalogue catalogue = new Catalogue();
            catalogue.read(factory.newDocumentBuilder().parse(in));
            catalogue.check();
            return catalogue;
        } catch (IOException | javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    private void read(Document doc) {
        for (Element e : elements(doc.getDocumentElement(), "category")) {
            categories.put(e.getAttribute("id"), new Category(e.getAttribute("id"), e.getAttribute("name")));
        }
        for (Element e : elements(doc.getDocumentElement(), "genre")) {
            Genre g = new Genre(e.getAttribute("id"), e.getAttribute("category"), e.getAttribute("station_id"),
                    e.getAttribute("name"), ids(e.getAttribute("artists")));
            genres.put(g.id(), g);
            genreByStation.put(g.stationId(), g);
        }
        for (Element e : elements(doc.getDocumentElement(), "artist")) {
            String id = e.getAttribute("id");
            List<Song> artistSongs = new ArrayList<>();
            for (Element s : elements(e, "song")) {
                Song song = new Song(s.getAttribute("id"), s.getAttribute("name"), id,
                        "true".equals(s.getAttribute("explicit")), blankToNull(s.getAttribute("video")),
                        blankToNull(s.getAttribute("lyrics")));
                artistSongs.add(song);
                songs.put(song.id(), song);
            }
            Artist a = new Artist(id, e.getAttribute("station_id"), e.getAttribute("name"), e.getAttribute("origin"),
                    e.getAttribute("decades"), text(e, "bio"), e.getAttribute("twitter"), text(e, "tweet"),
                    ids(e.getAttribute("similar")), List.copyOf(artistSongs));
            artists.put(id, a);
            artistByStation.put(a.stationId(), a);
        }
        for (Element e : elements(doc.getDocumentElement(), "bands")) {
            if (!e.getAttribute("page_size").isEmpty()) {
                bandPageSize = Integer.parseInt(e.getAttribute("page_size"));
            }
        }
        for (Element e : elements(doc.getDocumentElement(), "band")) {
            bands.put(e.getAttribute("id"), new Band(e.getAttribute("id"), e.getAttribute("artist"),
                    e.getAttribute("song"), e.getAttribute("airplay_genre"), e.getAttribute("location")));
        }
        for (Element e : elements(doc.getDocumentElement(), "account")) {
            Map<String, String> fields = new LinkedHashMap<>();
            for (int i = 0; i < e.getAttributes().getLength(); i++) {
                fields.put(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
            }
            List<String[]> stations = new ArrayList<>();
            for (Element s : elements(e, "station")) {
                stations.add(s.hasAttribute("artist") ? new String[] {"artist", s.getAttribute("artist")}
                        : new String[] {"genre", s.getAttribute("genre")});
            }
            List<String> favorites = new ArrayList<>();
            for (Element f : elements(e, "favorite")) {
                favorites.add(f.getAttribute("song"));
            }
            List<String> fanOf = new ArrayList<>();
            for (Element f : elements(e, "fan")) {
                fanOf.add(f.getAttribute("band"));
            }
            demoAccounts.add(new DemoAccount(fields, stations, favorites, fanOf));
        }
    }

    /** Every id the data file refers to must exist, and every id must be numeric. */
    private void check() {
        List<String> problems = new ArrayList<>();
        for (Genre g : genres.values()) {
            need(problems, categories.containsKey(g.categoryId()), "genre " + g.id() + ": category " + g.categoryId());
            g.artistIds().forEach(a -> need(problems, artists.containsKey(a), "genre " + g.id() + ": artist " + a));
            numeric(problems, g.id(), g.stationId());
        }
        for (Artist a : artists.values()) {
            a.similarIds().forEach(s -> need(problems, artists.containsKey(s), "artist " + a.id() + ": similar " + s));
            need(problems, !a.songs().isEmpty(), "artist " + a.id() + " has no songs");
            numeric(problems, a.id(), a.stationId());
            a.songs().forEach(s -> numeric(problems, s.id()));
        }
        for (Band b : bands.values()) {
            need(problems, artists.containsKey(b.artistId()), "band " + b.id() + ": artist " + b.artistId());
            need(problems, songs.containsKey(b.songId()), "band " + b.id() + ": song " + b.songId());
            numeric(problems, b.id());
        }
        for (DemoAccount d : demoAccounts) {
            numeric(problems, d.fields().get("id"));
            d.stations().forEach(s -> need(problems, ("artist".equals(s[0]) ? artists : genres).containsKey(s[1]),
                    "account " + d.fields().get("id") + ": " + s[0] + " " + s[1]));
            d.favorites().forEach(s -> need(problems, songs.containsKey(s), "account favorite " + s));
            d.fanOf().forEach(b -> need(problems, bands.containsKey(b), "account fan of " + b));
        }
        if (!problems.isEmpty()) {
            throw new IllegalStateException("catalogue.xml: " + problems);
        }
    }

    Artist artistOf(Song song) {
        return artists.get(song.artistId());
    }

    Band bandOfArtist(String artistId) {
        for (Band b : bands.values()) {
            if (b.artistId().equals(artistId)) {
                return b;
            }
        }
        return null;
    }

    /** Finds an artist by name, ignoring case and treating '-', '_' and '+' as spaces (link slugs). */
    Artist artistByName(String name) {
        String wanted = normalize(name);
        for (Artist a : artists.values()) {
            if (normalize(a.name()).equals(wanted)) {
                return a;
            }
        }
        return null;
    }

    static String normalize(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[-_+]", " ").replaceAll("\\s+", " ").trim();
    }

    /** The genres an artist is played on, in catalogue order. */
    List<Genre> genresOf(String artistId) {
        List<Genre> list = new ArrayList<>();
        for (Genre g : genres.values()) {
            if (g.artistIds().contains(artistId)) {
                list.add(g);
            }
        }
        return list;
    }

    private static void need(List<String> problems, boolean ok, String what) {
        if (!ok) {
            problems.add(what);
        }
    }

    private static void numeric(List<String> problems, String... ids) {
        for (String id : ids) {
            need(problems, id != null && id.matches("\\d+"), "not a numeric id: " + id);
        }
    }

    private static List<Element> elements(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        List<Element> list = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static String text(Element parent, String name) {
        List<Element> list = elements(parent, name);
        return list.isEmpty() ? null : list.get(0).getTextContent().trim();
    }

    private static List<String> ids(String list) {
        return list == null || list.isBlank() ? List.of() : List.copyOf(Arrays.asList(list.trim().split("\\s+")));
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }
}
