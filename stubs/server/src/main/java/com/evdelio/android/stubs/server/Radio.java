package com.evdelio.android.stubs.server;

import com.evdelio.android.stubs.server.Accounts.Account;
import com.evdelio.android.stubs.server.Accounts.Play;
import com.evdelio.android.stubs.server.Accounts.Station;
import com.evdelio.android.stubs.server.Catalogue.Artist;
import com.evdelio.android.stubs.server.Catalogue.Genre;
import com.evdelio.android.stubs.server.Catalogue.Song;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * What stations are and what they play: the catalogue's own stations (one per artist, one per
 * genre), the stations in an account's list, picking the next song, and what is similar to what.
 * Callers synchronise on the {@link Api}.
 */
final class Radio {
    private final Catalogue cat;
    private final Accounts accounts;
    private final Random random = new Random();
    /** Plays of each song over all accounts: ranks a station's top songs. */
    private final Map<String, Integer> plays = new HashMap<>();
    private long clock;

    Radio(Catalogue cat, Accounts accounts) {
        this.cat = cat;
        this.accounts = accounts;
    }

    /** A catalogue station (an artist's or a genre's) as it is before anyone changes it. */
    Station template(String stationId) {
        Artist artist = cat.artistByStation.get(stationId);
        if (artist != null) {
            return new Station(stationId, artist.name(), List.of(artist.id()), null, null, 0);
        }
        Genre g = cat.genreByStation.get(stationId);
        if (g != null) {
            return new Station(stationId, g.name(), g.artistIds(), g.id(), null, 0);
        }
        return null;
    }

    /** The account's station with that id, else the catalogue's, else null. */
    Station resolve(Account a, String id) {
        Station st = a.stations.get(id);
        return st != null ? st : template(id);
    }

    Station resolveOrFail(Account a, String id) {
        Station st = resolve(a, id);
        if (st == null) {
            throw new ApiException(404, "No station with id " + id + ".");
        }
        return st;
    }

    /** Puts a station in the account's list, if not there yet, and returns the listed one. */
    Station tuneIn(Account a, Station st) {
        Station listed = a.stations.get(st.id);
        if (listed == null) {
            listed = new Station(st.id, st.name, new ArrayList<>(st.artistIds), st.genreId, st.songId, tick());
            a.stations.put(listed.id, listed);
        }
        return listed;
    }

    /** The account's station made from this song, or a new one with a fresh id. */
    Station songStation(Account a, Song song) {
        for (Station st : a.stations.values()) {
            if (song.id().equals(st.songId)) {
                return st;
            }
        }
        return new Station(accounts.nextStationId(), song.name() + " Radio", List.of(song.artistId()), null,
                song.id(), 0);
    }

    /** The account's stations, the one played or made most recently first. */
    List<Station> sortedStations(Account a) {
        List<Station> list = new ArrayList<>(a.stations.values());
        list.sort(Comparator.comparing((Station st) -> -Math.max(st.lastPlayed, st.created)));
        return list;
    }

    /** A station from the shuffle list, other than the current one when there is a choice. */
    Station shuffleStation(Account a) {
        List<String> choice = new ArrayList<>(a.shuffle);
        if (choice.size() > 1) {
            choice.remove(a.currentStationId);
        }
        return a.stations.get(choice.get(random.nextInt(choice.size())));
    }

    /**
     * Picks the next song of a listed station and records it as played. The wanted song if it may
     * be played; else, with the station's variety as the chance in percent, a song of a similar
     * artist, otherwise one of the station's own artists (always the own ones when ownFirst, as
     * right after tuning in). Never a banned song, never an explicit one while the account's
     * filter is on, and not one of the last few played while others are left.
     */
    Song play(Account a, Station st, Song wanted, boolean ownFirst) {
        Song song = wanted != null && playable(a, wanted) ? wanted : pick(a, st, ownFirst);
        long now = tick();
        st.lastPlayed = now;
        a.currentStationId = st.id;
        a.history.add(new Play(song.id(), st.id, now));
        plays.merge(song.id(), 1, Integer::sum);
        return song;
    }

    private Song pick(Account a, Station st, boolean ownFirst) {
        List<String> own = new ArrayList<>(st.artistIds);
        List<String> similar = similarArtists(st);
        boolean wide = !ownFirst && !similar.isEmpty() && random.nextInt(100) < st.variety;
        List<List<String>> pools = wide ? List.of(similar, own) : List.of(own, similar);
        List<String> recent = new ArrayList<>();
        for (int i = a.history.size() - 1; i >= 0 && recent.size() < 4; i--) {
            recent.add(a.history.get(i).songId());
        }
        for (boolean avoidRecent : new boolean[] {true, false}) {
            for (List<String> pool : pools) {
                List<Song> candidates = new ArrayList<>();
                for (String artistId : pool) {
                    for (Song song : cat.artists.get(artistId).songs()) {
                        if (playable(a, song) && !(avoidRecent && recent.contains(song.id()))) {
                            candidates.add(song);
                        }
                    }
                }
                if (!candidates.isEmpty()) {
                    return candidates.get(random.nextInt(candidates.size()));
                }
            }
        }
        throw new ApiException(404, "Every song on " + st.name + " is banned or filtered out.");
    }

    private boolean playable(Account a, Song song) {
        return !a.bans.containsKey(song.id()) && !(a.explicitFilter && isExplicit(a, song));
    }

    boolean isExplicit(Account a, Song song) {
        return song.explicit() || a.explicitReports.contains(song.id());
    }

    /** Adds the source station's artists to the target; an unrenamed target is renamed after them. */
    void mix(Station target, Station source) {
        List<String> added = new ArrayList<>(source.artistIds);
        added.removeAll(target.artistIds);
        if (added.isEmpty()) {
            return;
        }
        target.artistIds.addAll(added);
        target.addedNames.add(source.name);
        if (!target.renamed) {
            List<String> parts = new ArrayList<>();
            parts.add(target.baseName);
            parts.addAll(target.addedNames);
            target.name = parts.size() <= 3 ? String.join(" + ", parts)
                    : parts.get(0) + " + " + parts.get(1) + " + " + (parts.size() - 2) + " more";
        }
    }

    /** The station's own artists' songs ranked by plays and favourites over all accounts (a
     * favourite counts three plays), less the songs this account banned; at most max. */
    List<Song> topSongs(Account a, Station st, int max) {
        Map<String, Integer> favorites = new HashMap<>();
        for (Account other : accounts.all()) {
            other.favorites.keySet().forEach(songId -> favorites.merge(songId, 1, Integer::sum));
        }
        List<Song> songs = new ArrayList<>();
        for (String artistId : st.artistIds) {
            for (Song song : cat.artists.get(artistId).songs()) {
                if (!a.bans.containsKey(song.id())) {
                    songs.add(song);
                }
            }
        }
        songs.sort(Comparator.comparing((Song song) ->
                -(plays.getOrDefault(song.id(), 0) + 3 * favorites.getOrDefault(song.id(), 0))));
        return songs.subList(0, Math.min(max, songs.size()));
    }

    /** Artists similar to the station's own, in order, without its own. */
    List<String> similarArtists(Station st) {
        LinkedHashSet<String> similar = new LinkedHashSet<>();
        for (String artistId : st.artistIds) {
            similar.addAll(cat.artists.get(artistId).similarIds());
        }
        similar.removeAll(st.artistIds);
        return new ArrayList<>(similar);
    }

    /** Artists to suggest for a mix: similar ones first, then ones sharing a genre, at most eight. */
    List<String> suggestedArtists(Station st) {
        LinkedHashSet<String> list = new LinkedHashSet<>(similarArtists(st));
        for (String artistId : st.artistIds) {
            for (Genre g : cat.genresOf(artistId)) {
                list.addAll(g.artistIds());
            }
        }
        list.removeAll(st.artistIds);
        return new ArrayList<>(list).subList(0, Math.min(8, list.size()));
    }

    /** Genre stations sharing an artist, then similar artists' stations, at most eight. */
    List<Station> similarStations(Account a, Station st) {
        Map<String, Station> list = new LinkedHashMap<>();
        for (Genre g : cat.genres.values()) {
            if (!g.id().equals(st.genreId) && g.artistIds().stream().anyMatch(st.artistIds::contains)) {
                list.put(g.stationId(), resolve(a, g.stationId()));
            }
        }
        for (String artistId : similarArtists(st)) {
            String id = cat.artists.get(artistId).stationId();
            list.put(id, resolve(a, id));
        }
        list.remove(st.id);
        return new ArrayList<>(list.values()).subList(0, Math.min(8, list.size()));
    }

    /** A line about the station made from its artists and variety. */
    String blurb(Station st) {
        List<String> own = names(new ArrayList<>(st.artistIds));
        List<String> similar = names(similarArtists(st));
        StringBuilder b = new StringBuilder();
        if (st.genreId != null && st.addedNames.isEmpty()) {
            b.append(cat.genres.get(st.genreId).name()).append(" brings together ").append(joinAnd(own));
        } else {
            b.append("Songs by ").append(joinAnd(own));
        }
        if (!similar.isEmpty()) {
            b.append(", mixed with similar artists like ")
                    .append(joinAnd(similar.subList(0, Math.min(3, similar.size()))));
        }
        b.append(". Variety: ").append(switch (st.mdc()) {
            case "3" -> "popular favorites";
            case "2" -> "an even mix";
            default -> "a wide variety";
        }).append('.');
        return b.toString();
    }

    /** Four songs for album art: the first songs of the station's artists, then of similar ones. */
    List<Song> albumArt(Station st) {
        List<List<Song>> lists = new ArrayList<>();
        for (String artistId : st.artistIds) {
            lists.add(cat.artists.get(artistId).songs());
        }
        for (String artistId : similarArtists(st)) {
            lists.add(cat.artists.get(artistId).songs());
        }
        List<Song> art = new ArrayList<>();
        for (int depth = 0; art.size() < 4; depth++) {
            boolean any = false;
            for (List<Song> songs : lists) {
                if (depth < songs.size() && art.size() < 4) {
                    art.add(songs.get(depth));
                    any = true;
                }
            }
            if (!any) {
                break;
            }
        }
        return art;
    }

    /** The name of the station's picture: its genre's, else its first artist's. */
    String imageName(Station st) {
        return st.genreId != null ? "genre-" + st.genreId : "artist-" + st.artistIds.iterator().next();
    }

    /** Strictly increasing milliseconds, so the order of ratings and plays is never a tie. */
    long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private List<String> names(List<String> artistIds) {
        return artistIds.stream().map(id -> cat.artists.get(id).name()).toList();
    }

    static String joinAnd(List<String> parts) {
        if (parts.size() <= 1) {
            return parts.isEmpty() ? "" : parts.get(0);
        }
        return String.join(", ", parts.subList(0, parts.size() - 1)) + " & " + parts.get(parts.size() - 1);
    }
}
