package com.evdelio.android.stubs.server;

import com.evdelio.android.stubs.server.Accounts.Account;
import com.evdelio.android.stubs.server.Accounts.Session;
import com.evdelio.android.stubs.server.Accounts.Station;
import com.evdelio.android.stubs.server.Catalogue.Artist;
import com.evdelio.android.stubs.server.Catalogue.Band;
import com.evdelio.android.stubs.server.Catalogue.Genre;
import com.evdelio.android.stubs.server.Catalogue.Song;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers the app's API actions ({@code /api/11/{action}.xml}) from the catalogue and the
 * accounts' state. Each answer is laid out the way the app's SAX parsers (core/entities/xml) read
 * it: their section flags are mostly never cleared, so leaves come right after their section's
 * start tag and the order of sections matters. The notes at each writer say why.
 */
final class Api {
    /** Response header the client reads when facebook_login fails with 401 (see ApiClient). */
    static final String LOGIN_ERROR_HEADER = "X-Jango-Error";
    static final String SESSION_COOKIE = "sid";
    static final int HISTORY_PAGE = 10;
    static final int TOP_SONGS = 10;

    record Answer(int status, String body, Map<String, String> headers) {
    }

    private final Catalogue cat;
    private final Accounts accounts = new Accounts();
    private final String origin;
    private final String imageOrigin;
    private final Radio radio;

    Api(Catalogue cat, String origin, String imageOrigin) {
        this.cat = cat;
        this.origin = origin;
        this.imageOrigin = imageOrigin;
        this.radio = new Radio(cat, accounts);
        for (Catalogue.DemoAccount demo : cat.demoAccounts) {
            addDemoAccount(demo);
        }
    }

    synchronized Answer handle(String action, Map<String, String> p, String sessionId) {
        try {
            if (action.equals("widget_login")) {
                accounts.endSession(sessionId);
                Session s = accounts.newSession();
                String body = Xml.response().leaf("guid", s.guid).leaf("guest_disabled", false).end();
                return new Answer(200, body, Map.of("Set-Cookie",
                        SESSION_COOKIE + "=" + s.guid + "; Path=/; Max-Age=31536000; Secure; HttpOnly"));
            }
            Session s = accounts.session(sessionId);
            if (s == null) {
                throw new ApiException(401, "Your session is unknown or has ended. Please start again.");
            }
            return new Answer(200, dispatch(action, p, s), Map.of());
        } catch (ApiException e) {
            return new Answer(e.status, Xml.error(e.getMessage()),
                    e.header == null ? Map.of() : Map.of(e.header, e.headerValue));
        }
    }

    private String dispatch(String action, Map<String, String> p, Session s) {
        Account a = s.account;
        return switch (action) {
            case "user_login" -> userLogin(p, s);
            case "signup", "register" -> signUp(p, s);
            case "facebook_login" -> facebookLogin(p, s);
            case "change_password" -> changePassword(p, s);
            case "forgot_password" -> forgotPassword(p);
            case "request_account_deletion" -> requestAccountDeletion(p, a);
            case "stations" -> stations(p, a);
            case "song" -> song(p, a);
            case "station" -> station(p, a);
            case "artist_song" -> artistSong(p, a);
            case "station_shuffle" -> stationShuffle(p, a);
            case "rate" -> rate(p, a);
            case "airplay_rating" -> airplayRating(p, a);
            case "explicit_filter" -> explicitFilter(p, a);
            case "add_to_mix" -> addToMix(p, a);
            case "station_mix" -> mixAnswer(a, radio.resolveOrFail(a, required(p, "station_id")));
            case "mdc" -> mdc(p, a);
            case "artist_search" -> artistSearch(p);
            case "search" -> search(p, a);
            case "artist" -> artist(p);
            case "artist_songs" -> songList(a, artistFor(required(p, "artist_id")).songs());
            case "station_info" -> stationInfo(p, a);
            case "station_songs" -> stationSongs(p, a);
            case "song_history" -> songHistory(p, a);
            case "favorite_songs" -> ratedSongs(a, a.favorites, true);
            case "banned_songs" -> ratedSongs(a, a.bans, false);
            case "delete_favorite_song" -> unrate(p, a.favorites, "favorites");
            case "delete_banned_song" -> unrate(p, a.bans, "banned songs");
            case "delete_station" -> deleteStation(p, a);
            case "rename_station" -> renameStation(p, a);
            case "genre_categories" -> genreCategories();
            case "genres" -> genres(p);
            case "bc_discover" -> bcDiscover(p);
            case "bc_my_bands" -> bandsAnswer(myBands(a), page(p));
            case "bc_top_picks" -> bandsAnswer(topPicks(), page(p));
            case "bc_become_fan" -> becomeFan(p, a);
            case "share_email" -> shareEmail(p, a);
            default -> throw new ApiException(404, "Unknown action " + action);
        };
    }

    // ---------------------------------------------------------------- accounts

    private String userLogin(Map<String, String> p, Session s) {
        Account a = accounts.byEmail(p.get("username"));
        String password = p.get("password");
        if (a == null || a.password == null || password == null
                || !hmacSha1(a.password, s.guid).equalsIgnoreCase(password)) {
            throw new ApiException(401, "Wrong e-mail address or password.");
        }
        accounts.signIn(s, a);
        String message = null;
        if (a.deletionRequestedAt != null) {
            a.deletionRequestedAt = null;
            message = "Welcome back. Your account deletion request was cancelled.";
        }
        return userAnswer(a, message);
    }

    /** signup (email, password, gender, yob) and register (those plus names, zip code, country). */
    private String signUp(Map<String, String> p, Session s) {
        String email = trimmed(p.get("email"));
        String password = p.get("password");
        if (!isEmail(email)) {
            throw new ApiException(400, "Please enter a valid e-mail address.");
        }
        if (password == null || password.length() < 4) {
            throw new ApiException(400, "The password must have at least 4 characters.");
        }
        if (accounts.byEmail(email) != null) {
            throw new ApiException(409, "An account with this e-mail address already exists.");
        }
        Account a = accounts.newAccount(false);
        accounts.setEmail(a, email);
        a.password = password;
        fillProfile(a, p);
        adoptGuestState(s.account, a);
        accounts.signIn(s, a);
        return userAnswer(a, null);
    }

    private String facebookLogin(Map<String, String> p, Session s) {
        String graphId = required(p, "graph_id");
        String email = trimmed(p.get("email"));
        Account a = accounts.byGraphId(graphId);
        if (a == null && isEmail(email)) {
            a = accounts.byEmail(email);
            // An account that another Facebook user signs in to is not handed to this one.
            if (a != null && a.graphId != null) {
                throw new ApiException(401, "This e-mail address belongs to another Facebook user. Please enter yours.",
                        LOGIN_ERROR_HEADER, "email_not_accepted");
            }
            if (a != null) {
                accounts.setGraphId(a, graphId);
            }
        }
        if (a == null) {
            if (!isEmail(email)) {
                throw new ApiException(401, "An e-mail address is needed to sign in with Facebook.",
                        LOGIN_ERROR_HEADER, "email_not_accepted");
            }
            a = accounts.newAccount(false);
            accounts.setEmail(a, email);
            accounts.setGraphId(a, graphId);
            adoptGuestState(s.account, a);
        }
        if (a.firstName == null && a.lastName == null) {
            fillProfile(a, p);
        }
        accounts.signIn(s, a);
        return userAnswer(a, null);
    }

    private String changePassword(Map<String, String> p, Session s) {
        Account a = signedIn(s.account);
        String current = p.get("cur_password");
        if (a.password != null && (current == null || !hmacSha1(a.password, s.guid).equalsIgnoreCase(current))) {
            throw new ApiException(403, "The current password is wrong.");
        }
        String fresh = p.get("new_password");
        if (fresh == null || fresh.length() < 4) {
            throw new ApiException(400, "The new password must have at least 4 characters.");
        }
        if (!fresh.equals(p.get("re_password"))) {
            throw new ApiException(400, "The new passwords do not match.");
        }
        a.password = fresh;
        return userAnswer(a, "Your password was changed.");
    }

    private String forgotPassword(Map<String, String> p) {
        Account a = accounts.byEmail(trimmed(p.get("username")));
        if (a == null) {
            throw new ApiException(404, "No account uses that e-mail address.");
        }
        a.passwordResets++;
        return Xml.response().leaf("message", "We sent password reset instructions to " + a.email + ".")
                .leaf("email", a.email).end();
    }

    private String requestAccountDeletion(Map<String, String> p, Account a) {
        signedIn(a);
        a.deletionRequestedAt = System.currentTimeMillis();
        a.deletionReason = p.get("reason");
        LocalDate when = LocalDate.now(ZoneOffset.UTC).plusDays(14);
        return Xml.response().leaf("message", "Your account will be deleted on " + when
                + ". Sign in before then to keep it.").end();
    }

    /**
     * User: the parser gives id and name to the user until the first {@code <station>}, then to
     * that station (the flag is never cleared), so the user's own leaves come first.
     */
    private String userAnswer(Account a, String message) {
        Xml x = Xml.response().leaf("id", a.id).leaf("name", a.displayName()).leaf("email", a.email);
        x.open("stations");
        for (Station st : radio.sortedStations(a)) {
            writeStation(x, st);
        }
        x.close();
        return x.leaf("message", message).end();
    }

    // ---------------------------------------------------------------- stations

    private String stations(Map<String, String> p, Account a) {
        int page = page(p);
        int perPage = Math.min(100, intParam(p, "per_page", 20, 1));
        List<Station> all = radio.sortedStations(a);
        int from = Math.min(all.size(), (page - 1) * perPage);
        int to = Math.min(all.size(), from + perPage);
        return stationsAnswer(all.subList(from, to), to < all.size());
    }

    /** Stations: every image_url in a station, album art included, overwrites its image, so the
     * album art comes first and the station's own image_url last. */
    private String stationsAnswer(List<Station> list, boolean hasMore) {
        Xml x = Xml.response().open("stations");
        for (Station st : list) {
            writeStation(x, st);
        }
        return x.close().leaf("has_more", hasMore).end();
    }

    private void writeStation(Xml x, Station st) {
        x.open("station").leaf("id", st.id).leaf("name", st.name);
        writeAlbumArt(x, st);
        x.leaf("image_url", stationImage(st)).close();
    }

    private void writeAlbumArt(Xml x, Station st) {
        x.open("album_art");
        for (Song song : radio.albumArt(st)) {
            x.leaf("image_url", image("song-" + song.id()));
        }
        x.close();
    }

    private String deleteStation(Map<String, String> p, Account a) {
        String id = required(p, "station_id");
        if (a.stations.remove(id) == null) {
            throw new ApiException(404, "That station is not in your list.");
        }
        if (id.equals(a.currentStationId)) {
            a.currentStationId = null;
        }
        a.shuffle.remove(id);
        if (a.shuffle.size() < 2) {
            a.shuffle.clear();
        }
        return stationsAnswer(radio.sortedStations(a), false);
    }

    private String renameStation(Map<String, String> p, Account a) {
        String id = required(p, "station_id");
        String name = trimmed(p.get("station_name"));
        if (name == null || name.isEmpty() || name.length() > 80) {
            throw new ApiException(400, "A station name needs 1 to 80 characters.");
        }
        Station st = a.stations.get(id);
        if (st == null) {
            throw new ApiException(404, "That station is not in your list.");
        }
        st.name = name;
        st.renamed = true;
        return Xml.response().open("station").leaf("id", st.id).leaf("name", st.name).end();
    }

    // ---------------------------------------------------------------- playing

    private String song(Map<String, String> p, Account a) {
        Station st;
        if (!a.shuffle.isEmpty()) {
            st = radio.shuffleStation(a);
        } else {
            String id = p.get("station_id") != null ? p.get("station_id") : a.currentStationId;
            if (id == null) {
                throw new ApiException(400, "No station is tuned in.");
            }
            st = radio.tuneIn(a, radio.resolveOrFail(a, id));
        }
        return playFrom(a, st, null, false);
    }

    private String station(Map<String, String> p, Account a) {
        a.shuffle.clear();
        Station st;
        Song wanted = null;
        if (p.get("station_id") != null) {
            st = radio.resolveOrFail(a, p.get("station_id"));
        } else if (p.get("radio_song_id") != null) {
            wanted = songFor(p.get("radio_song_id"));
            st = radio.songStation(a, wanted);
        } else if (p.get("artist_id") != null) {
            st = radio.template(artistFor(p.get("artist_id")).stationId());
        } else if (p.get("genre_id") != null) {
            Genre g = cat.genres.get(p.get("genre_id"));
            if (g == null) {
                throw new ApiException(404, "No genre with id " + p.get("genre_id") + ".");
            }
            st = radio.template(g.stationId());
        } else {
            throw new ApiException(400, "Give a station_id, artist_id, genre_id or radio_song_id.");
        }
        return playFrom(a, radio.tuneIn(a, st), wanted, true);
    }

    private String artistSong(Map<String, String> p, Account a) {
        String artistName = required(p, "artist_name");
        Artist artist = cat.artistByName(artistName);
        if (artist == null) {
            throw new ApiException(404, "No artist named " + artistName + ".");
        }
        Song wanted = null;
        if (p.get("song_name") != null) {
            for (Song song : artist.songs()) {
                if (Catalogue.normalize(song.name()).equals(Catalogue.normalize(p.get("song_name")))) {
                    wanted = song;
                }
            }
            if (wanted == null) {
                throw new ApiException(404, artist.name() + " has no song named " + p.get("song_name") + ".");
            }
        }
        a.shuffle.clear();
        return playFrom(a, radio.tuneIn(a, radio.template(artist.stationId())), wanted, true);
    }

    private String stationShuffle(Map<String, String> p, Account a) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (String id : required(p, "station_ids").split(",")) {
            if (!id.isBlank()) {
                ids.add(radio.tuneIn(a, radio.resolveOrFail(a, id.trim())).id);
            }
        }
        if (ids.size() < 2) {
            throw new ApiException(400, "Pick at least two stations to shuffle.");
        }
        a.shuffle.clear();
        a.shuffle.addAll(ids);
        if ("1".equals(p.get("song"))) {
            return playFrom(a, radio.shuffleStation(a), null, true);
        }
        // No <station> here: the Song parser would take it for the station now playing.
        return Xml.response().leaf("message", "Shuffling " + ids.size() + " stations.").end();
    }

    /** Plays the next song; the first one after tuning in is by the station's own artists. */
    private String playFrom(Account a, Station st, Song wanted, boolean tunedIn) {
        return songAnswer(a, st, radio.play(a, st, wanted, tunedIn));
    }

    /**
     * Song: the parser switches sections at start tags and never leaves one at its end tag, so
     * the sections are flat siblings, each with its leaves right after its start tag; the flags
     * (read in any section) come last.
     */
    private String songAnswer(Account a, Station st, Song song) {
        Artist artist = cat.artistOf(song);
        Band band = cat.bandOfArtist(artist.id());
        Xml x = Xml.response();
        x.open("song").leaf("id", song.id()).leaf("name", song.name()).leaf("url", audioUrl(song))
                .leaf("explicit", radio.isExplicit(a, song)).close();
        x.open("artist").leaf("id", artist.id()).leaf("name", artist.name())
                .leaf("image_url", image("artist-" + artist.id())).close();
        x.open("station").leaf("id", st.id).leaf("name", st.name).leaf("artist_mdc", st.mdc())
                .leaf("song_mdc", st.variety).close();
        if (band != null) {
            x.open("airplay").leaf("location", band.location()).close();
        }
        return x.leaf("is_airplay", band != null).leaf("is_ratable", true)
                .leaf("is_seed", st.artistIds.contains(artist.id()))
                .leaf("usa", a.country == null || a.country.equalsIgnoreCase("US")).end();
    }

    // ---------------------------------------------------------------- ratings and filters

    private String rate(Map<String, String> p, Account a) {
        Song song = songFor(required(p, "song_id"));
        String direction = required(p, "direction");
        String message;
        if (direction.equals("1")) {
            a.bans.remove(song.id());
            a.favorites.remove(song.id());
            a.favorites.put(song.id(), radio.tick());
            message = "\"" + song.name() + "\" was added to your favorites.";
        } else if (direction.equals("-1")) {
            a.favorites.remove(song.id());
            a.bans.remove(song.id());
            a.bans.put(song.id(), radio.tick());
            message = "\"" + song.name() + "\" will not be played again.";
        } else {
            throw new ApiException(400, "direction must be 1 or -1.");
        }
        boolean airplay = cat.bandOfArtist(song.artistId()) != null;
        return Xml.response().leaf("id", song.id()).leaf("score", direction).leaf("is_airplay", airplay)
                .leaf("message", message).end();
    }

    private String airplayRating(Map<String, String> p, Account a) {
        Song song = songFor(required(p, "song_id"));
        int score = intParam(p, "score", 0, Integer.MIN_VALUE);
        a.airplayScores.put(song.id(), score);
        return Xml.response().leaf("message", "Thanks for rating \"" + song.name() + "\".")
                .leaf("score", score).end();
    }

    private String explicitFilter(Map<String, String> p, Account a) {
        String message;
        if (p.get("song_id") != null) {
            Song song = songFor(p.get("song_id"));
            a.explicitReports.add(song.id());
            message = "Thanks. \"" + song.name() + "\" by " + cat.artistOf(song).name() + " was reported as explicit"
                    + (a.explicitFilter ? " and will be skipped." : ".");
        } else if (p.get("enabled") != null) {
            String enabled = p.get("enabled");
            if (!enabled.matches("1|0|true|false")) {
                throw new ApiException(400, "enabled must be 1 or 0.");
            }
            a.explicitFilter = enabled.equals("1") || enabled.equals("true");
            message = a.explicitFilter ? "Explicit filter is on. Explicit songs will be skipped."
                    : "Explicit filter is off.";
        } else {
            message = "Explicit filter is " + (a.explicitFilter ? "on." : "off.");
        }
        return Xml.response().leaf("message", message).leaf("enabled", a.explicitFilter ? 1 : 0).end();
    }

    // ---------------------------------------------------------------- station mix and variety

    private String addToMix(Map<String, String> p, Account a) {
        Station target = a.currentStationId == null ? null : a.stations.get(a.currentStationId);
        if (target == null) {
            throw new ApiException(400, "Tune in a station first.");
        }
        Station source = radio.resolveOrFail(a, required(p, "station_id"));
        if (source.id.equals(target.id)) {
            throw new ApiException(400, "A station can't be mixed into itself.");
        }
        radio.mix(target, source);
        return mixAnswer(a, target);
    }

    /**
     * StationMix: the mix's id and name count only before the first station section; stations
     * are read only inside suggested_artist_stations (those in mixed_stations are ignored).
     */
    private String mixAnswer(Account a, Station st) {
        Xml x = Xml.response().leaf("id", st.id).leaf("mix_name", st.name).leaf("mdc", st.mdc())
                .leaf("mdc100", st.variety);
        x.open("mixed_stations");
        for (String artistId : st.artistIds) {
            Artist artist = cat.artists.get(artistId);
            x.open("station").leaf("id", artist.stationId()).leaf("name", artist.name()).close();
        }
        x.close().open("suggested_artist_stations");
        for (String artistId : radio.suggestedArtists(st)) {
            Artist artist = cat.artists.get(artistId);
            x.open("station").leaf("id", artist.stationId()).leaf("name", artist.name());
            writeAlbumArt(x, radio.template(artist.stationId()));
            x.close();
        }
        return x.end();
    }

    private String mdc(Map<String, String> p, Account a) {
        Station st = a.currentStationId == null ? null : a.stations.get(a.currentStationId);
        if (st == null) {
            throw new ApiException(400, "Tune in a station first.");
        }
        if (p.get("mdc100") != null) {
            st.variety = Math.max(0, Math.min(100, intParam(p, "mdc100", 50, Integer.MIN_VALUE)));
        } else if (p.get("mdc") != null) {
            st.variety = switch (p.get("mdc")) {
                case "3" -> 17;
                case "2" -> 50;
                case "1" -> 84;
                default -> throw new ApiException(400, "mdc must be 1, 2 or 3.");
            };
        } else {
            throw new ApiException(400, "Give mdc or mdc100.");
        }
        return Xml.response().leaf("station_id", st.id).leaf("mdc", st.mdc()).leaf("mdc100", st.variety)
                .leaf("message", "Variety of " + st.name + " set to " + st.variety + ".").end();
    }

    // ---------------------------------------------------------------- search and information

    private String artistSearch(Map<String, String> p) {
        String wanted = Catalogue.normalize(p.get("artist_name"));
        List<Artist> found = new ArrayList<>();
        if (!wanted.isEmpty()) {
            for (Artist artist : cat.artists.values()) {
                if (Catalogue.normalize(artist.name()).contains(wanted)) {
                    found.add(artist);
                }
            }
        }
        found.sort(Comparator.comparing((Artist artist) -> !Catalogue.normalize(artist.name()).startsWith(wanted))
                .thenComparing(Artist::name));
        Xml x = Xml.response().open("artists");
        for (Artist artist : found) {
            x.open("artist").leaf("id", artist.id()).leaf("name", artist.name())
                    .leaf("station_id", artist.stationId()).close();
        }
        return x.end();
    }

    /** Stations whose name matches: the account's own, genre stations, and the stations of artists
     * whose name or one of whose songs matches. SearchStations reads id, name and img. */
    private String search(Map<String, String> p, Account a) {
        String q = Catalogue.normalize(p.get("q"));
        Map<String, Station> found = new LinkedHashMap<>();
        if (!q.isEmpty()) {
            for (Station st : radio.sortedStations(a)) {
                if (Catalogue.normalize(st.name).contains(q)) {
                    found.put(st.id, st);
                }
            }
            for (Genre g : cat.genres.values()) {
                if (Catalogue.normalize(g.name()).contains(q)) {
                    found.putIfAbsent(g.stationId(), radio.resolve(a, g.stationId()));
                }
            }
            for (Artist artist : cat.artists.values()) {
                boolean match = Catalogue.normalize(artist.name()).contains(q);
                for (Song song : artist.songs()) {
                    match |= Catalogue.normalize(song.name()).contains(q);
                }
                if (match) {
                    found.putIfAbsent(artist.stationId(), radio.resolve(a, artist.stationId()));
                }
            }
        }
        Xml x = Xml.response().open("stations");
        for (Station st : found.values()) {
            x.open("station").leaf("id", st.id).leaf("name", st.name).leaf("img", stationImage(st)).close();
        }
        return x.end();
    }

    /**
     * Artist: the similar-station flag is never cleared, so the artist's own leaves, lyrics and
     * twitter come before the first {@code <station>}; in each station the album art comes before
     * the station's own image_url, which would otherwise be overwritten.
     */
    private String artist(Map<String, String> p) {
        Song song = p.get("song_id") != null ? songFor(p.get("song_id")) : null;
        Artist artist = p.get("artist_id") != null ? artistFor(p.get("artist_id"))
                : song != null ? cat.artistOf(song) : null;
        if (artist == null) {
            throw new ApiException(400, "Give an artist_id or a song_id.");
        }
        // Lyrics only for the song asked about.
        Song lyrics = song != null && song.artistId().equals(artist.id()) && song.lyrics() != null ? song : null;
        Xml x = Xml.response().leaf("id", artist.id()).leaf("name", artist.name())
                .leaf("image_url", image("artist-" + artist.id()))
                .leaf("artist_profile_url", pageUrl("artist/" + artist.id()))
                .leaf("decades", artist.decades()).leaf("origin", artist.origin()).leaf("bio", artist.bio());
        if (lyrics != null) {
            x.open("lyrics").leaf("first_bit", lyrics.lyrics()).leaf("url", pageUrl("lyrics/" + lyrics.id())).close();
        }
        if (artist.tweet() != null) {
            x.open("twitter").leaf("tweet", artist.tweet()).leaf("username", artist.twitter())
                    .leaf("url", pageUrl("artist/" + artist.id())).close();
        }
        x.open("similar_stations");
        for (String similarId : artist.similarIds()) {
            writeStation(x, radio.template(cat.artists.get(similarId).stationId()));
        }
        return x.end();
    }

    /**
     * StationInformation: its artist flag is never cleared, so the top-level leaves come first,
     * then the stations (whose flag is cleared at their end tag), then the artists last.
     */
    private String stationInfo(Map<String, String> p, Account a) {
        Station st = p.get("station_id") != null ? radio.resolve(a, p.get("station_id")) : null;
        if (st == null && p.get("genre_id") != null && cat.genres.containsKey(p.get("genre_id"))) {
            st = radio.resolve(a, cat.genres.get(p.get("genre_id")).stationId());
        }
        if (st == null) {
            throw new ApiException(404, "No such station.");
        }
        Xml x = Xml.response().leaf("id", st.id).leaf("name", st.name).leaf("blurb", radio.blurb(st))
                .leaf("image_url", stationImage(st));
        writeAlbumArt(x, st);
        x.open("stations");
        for (Station similar : radio.similarStations(a, st)) {
            x.open("station").leaf("id", similar.id).leaf("name", similar.name).leaf("genre_id", similar.genreId);
            writeAlbumArt(x, similar);
            x.leaf("image_url", stationImage(similar)).close();
        }
        x.close().open("artists");
        List<String> artistIds = new ArrayList<>(st.artistIds);
        artistIds.addAll(radio.similarArtists(st));
        for (String artistId : artistIds) {
            x.open("artist").leaf("id", artistId).leaf("name", cat.artists.get(artistId).name()).close();
        }
        return x.end();
    }

    /** The station's top songs: its own artists' songs ranked by plays and favourites over all
     * accounts, less the songs this account banned. station_id may also be a genre id. */
    private String stationSongs(Map<String, String> p, Account a) {
        String id = required(p, "station_id");
        Station st = radio.resolve(a, id);
        if (st == null && cat.genres.containsKey(id)) {
            st = radio.resolve(a, cat.genres.get(id).stationId());
        }
        if (st == null) {
            throw new ApiException(404, "No such station.");
        }
        return songList(a, radio.topSongs(a, st, TOP_SONGS));
    }

    private String songHistory(Map<String, String> p, Account a) {
        int page = page(p);
        List<Song> songs = new ArrayList<>();
        for (int i = a.history.size() - 1 - (page - 1) * HISTORY_PAGE; i >= 0 && songs.size() < HISTORY_PAGE; i--) {
            songs.add(cat.songs.get(a.history.get(i).songId()));
        }
        return songList(a, songs);
    }

    /**
     * ArtistSongs (artist_songs, station_songs, song_history): its video flag is cleared only by
     * the next {@code <song>}, so {@code <video>} is the last thing in each song.
     */
    private String songList(Account a, List<Song> songs) {
        Xml x = Xml.response().open("songs");
        for (Song song : songs) {
            x.open("song").leaf("id", song.id()).leaf("name", song.name())
                    .leaf("favorite", a.favorites.containsKey(song.id()))
                    .leaf("artist", cat.artistOf(song).name()).leaf("artist_id", song.artistId())
                    .open("video").leaf("id", song.videoId()).leaf("image_url", image("song-" + song.id()))
                    .close().close();
        }
        return x.end();
    }

    /** FavoriteSongs / BannedSongs, the latest rating first. */
    private String ratedSongs(Account a, Map<String, Long> rated, boolean withVideo) {
        List<String> ids = new ArrayList<>(rated.keySet());
        Collections.reverse(ids);
        Xml x = Xml.response().open("songs");
        for (String id : ids) {
            Song song = cat.songs.get(id);
            x.open("song").leaf("id", song.id()).leaf("name", song.name())
                    .leaf("artist", cat.artistOf(song).name()).leaf("image", image("song-" + song.id()));
            if (withVideo) {
                x.leaf("youtube_video_id", song.videoId());
            }
            x.leaf("radio_song_id", song.id()).close();
        }
        return x.end();
    }

    private String unrate(Map<String, String> p, Map<String, Long> rated, String listName) {
        Song song = songFor(required(p, "song_id"));
        if (rated.remove(song.id()) == null) {
            throw new ApiException(404, "\"" + song.name() + "\" is not in your " + listName + ".");
        }
        return Xml.response().leaf("message", "\"" + song.name() + "\" was removed from your " + listName + ".").end();
    }

    // ---------------------------------------------------------------- genres

    private String genreCategories() {
        Xml x = Xml.response().open("genre_categories");
        for (Catalogue.Category c : cat.categories.values()) {
            x.open("genre_category").leaf("id", c.id()).leaf("name", c.name()).close();
        }
        return x.end();
    }

    private String genres(Map<String, String> p) {
        String category = p.get("genre_category_id");
        if (category != null && !cat.categories.containsKey(category)) {
            throw new ApiException(404, "No genre category with id " + category + ".");
        }
        Xml x = Xml.response().open("genres");
        for (Genre g : cat.genres.values()) {
            if (category == null || g.categoryId().equals(category)) {
                x.open("genre").leaf("id", g.id()).leaf("station_id", g.stationId()).leaf("name", g.name())
                        .leaf("image_url", image("genre-" + g.id()));
                writeAlbumArt(x, radio.template(g.stationId()));
                x.close();
            }
        }
        return x.end();
    }

    // ---------------------------------------------------------------- Band Central

    private String bcDiscover(Map<String, String> p) {
        String genre = p.get("airplay_genre_id");
        List<Band> list = new ArrayList<>();
        for (Band b : cat.bands.values()) {
            if (genre == null || b.airplayGenre().equals(genre)) {
                list.add(b);
            }
        }
        return bandsAnswer(list, page(p));
    }

    private List<Band> myBands(Account a) {
        List<Band> list = new ArrayList<>();
        for (String id : a.fanOf) {
            list.add(0, cat.bands.get(id));
        }
        return list;
    }

    /** All bands, the ones with the most fans over all accounts first. */
    private List<Band> topPicks() {
        Map<String, Integer> fans = new HashMap<>();
        for (Account a : accounts.all()) {
            a.fanOf.forEach(id -> fans.merge(id, 1, Integer::sum));
        }
        List<Band> list = new ArrayList<>(cat.bands.values());
        list.sort(Comparator.comparing((Band b) -> -fans.getOrDefault(b.id(), 0)));
        return list;
    }

    /**
     * Bands: has_more is read only outside a band entry, and a band_list with an attribute is the
     * container while one without attributes is an entry, so has_more comes first.
     */
    private String bandsAnswer(List<Band> list, int page) {
        int size = cat.bandPageSize;
        int from = Math.min(list.size(), (page - 1) * size);
        int to = Math.min(list.size(), from + size);
        Xml x = Xml.response().leaf("has_more", to < list.size()).open("band_list", "page", page);
        for (Band b : list.subList(from, to)) {
            Artist artist = cat.artists.get(b.artistId());
            List<Genre> genres = cat.genresOf(artist.id());
            x.open("band_list").leaf("band_id", b.id()).leaf("bname", artist.name())
                    .leaf("station_id", artist.stationId()).leaf("artist_id", artist.id())
                    .leaf("song_id", b.songId()).leaf("sname", cat.songs.get(b.songId()).name())
                    .leaf("image_url", image("band-" + b.id())).leaf("link", pageUrl("artist/" + artist.id()))
                    .leaf("genre", genres.isEmpty() ? null : genres.get(0).name())
                    .leaf("location", b.location()).close();
        }
        return x.end();
    }

    private String becomeFan(Map<String, String> p, Account a) {
        Band band = cat.bands.get(required(p, "band_id"));
        if (band == null) {
            throw new ApiException(404, "No band with id " + p.get("band_id") + ".");
        }
        // The app shows this message as the raw text between the tags, so no escaped '&' in it.
        String name = cat.artists.get(band.artistId()).name().replace(" & ", " and ");
        String message = a.fanOf.add(band.id()) ? "You are now a fan of " + name + "."
                : "You are already a fan of " + name + ".";
        return Xml.response().leaf("message", message).end();
    }

    private String shareEmail(Map<String, String> p, Account a) {
        String email = trimmed(p.get("email"));
        if (!isEmail(email)) {
            throw new ApiException(400, "Please enter a valid e-mail address.");
        }
        Artist artist = artistFor(required(p, "artist_id"));
        a.sharedWith.add(email);
        return Xml.response().leaf("success", "We told " + email + " about " + artist.name() + ".").end();
    }

    private String stationImage(Station st) {
        return image(radio.imageName(st));
    }

    // ---------------------------------------------------------------- small helpers

    private void addDemoAccount(Catalogue.DemoAccount demo) {
        Map<String, String> f = demo.fields();
        Account a = new Account(f.get("id"), false);
        a.email = f.get("email");
        a.password = f.get("password");
        fillProfile(a, f);
        a.country = f.get("country");
        accounts.add(a);
        for (String[] seed : demo.stations()) {
            String stationId = seed[0].equals("artist") ? cat.artists.get(seed[1]).stationId()
                    : cat.genres.get(seed[1]).stationId();
            radio.tuneIn(a, radio.template(stationId));
        }
        demo.favorites().forEach(id -> a.favorites.put(id, radio.tick()));
        a.fanOf.addAll(demo.fanOf());
    }

    private static void fillProfile(Account a, Map<String, String> p) {
        a.firstName = trimmed(p.get("first_name"));
        a.lastName = trimmed(p.get("last_name"));
        a.gender = p.get("gender");
        a.yob = p.get("yob");
        a.zipcode = p.get("zipcode");
        if (p.get("country_code") != null) {
            a.country = p.get("country_code");
        }
    }

    /** A guest who signs up keeps the stations, ratings and history made as a guest. */
    private static void adoptGuestState(Account guest, Account a) {
        if (guest != null && guest.guest) {
            guest.stations.forEach(a.stations::putIfAbsent);
            guest.favorites.forEach(a.favorites::putIfAbsent);
            guest.bans.forEach(a.bans::putIfAbsent);
            a.history.addAll(guest.history);
            a.currentStationId = guest.currentStationId;
        }
    }

    private static Account signedIn(Account a) {
        if (a.guest) {
            throw new ApiException(403, "Please sign in first.");
        }
        return a;
    }

    private Artist artistFor(String id) {
        Artist artist = cat.artists.get(id);
        if (artist == null) {
            throw new ApiException(404, "No artist with id " + id + ".");
        }
        return artist;
    }

    private Song songFor(String id) {
        Song song = cat.songs.get(id);
        if (song == null) {
            throw new ApiException(404, "No song with id " + id + ".");
        }
        return song;
    }

    private static String required(Map<String, String> p, String name) {
        String value = p.get(name);
        if (value == null || value.isBlank()) {
            throw new ApiException(400, "Missing parameter " + name + ".");
        }
        return value.trim();
    }

    private static int page(Map<String, String> p) {
        return intParam(p, "page", 1, 1);
    }

    private static int intParam(Map<String, String> p, String name, int fallback, int min) {
        String value = p.get(name);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            int n = Integer.parseInt(value.trim());
            if (n < min) {
                throw new ApiException(400, name + " must be at least " + min + ".");
            }
            return n;
        } catch (NumberFormatException e) {
            throw new ApiException(400, name + " must be a whole number.");
        }
    }

    private static String trimmed(String s) {
        return s == null ? null : s.trim();
    }

    private static boolean isEmail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private String image(String name) {
        return imageOrigin + "/images/" + name + ".png";
    }

    private String audioUrl(Song song) {
        return origin + "/audio/" + song.id() + ".wav";
    }

    private String pageUrl(String path) {
        return origin + "/pages/" + path + ".html";
    }

    /** Lowercase hex HMAC-SHA1, as the client computes it (ApiClient.hmacSha1). */
    static String hmacSha1(String value, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
