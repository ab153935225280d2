package com.evdelio.android.stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Accounts, their listening state and the sessions that use them, kept in memory for the server's
 * life. Every session starts with a guest account of its own; signing in swaps in a real one.
 * Callers synchronise on the {@link Api}, so nothing here locks.
 */
final class Accounts {
    /** One song played on one station. */
    record Play(String songId, String stationId, long time) {
    }

    /** A station in an account's list. Its id is numeric; stations made from artists and genres
     * take the id the catalogue gives them, stations made from a song get a fresh one. */
    static final class Station {
        final String id;
        final String baseName;
        final List<String> addedNames = new ArrayList<>();
        final LinkedHashSet<String> artistIds = new LinkedHashSet<>();
        final String genreId;
        final String songId;
        String name;
        boolean renamed;
        /** Variety 0-100: the chance, in percent, that a song comes from a similar artist. */
        int variety = 50;
        final long created;
        long lastPlayed;

        Station(String id, String name, List<String> artistIds, String genreId, String songId, long now) {
            this.id = id;
            this.baseName = name;
            this.name = name;
            this.artistIds.addAll(artistIds);
            this.genreId = genreId;
            this.songId = songId;
            this.created = now;
        }

        /** Variety as the app's three-step control: "3" popular favourites, "2" even, "1" wide. */
        String mdc() {
            return variety <= 33 ? "3" : variety <= 66 ? "2" : "1";
        }
    }

    static final class Account {
        final String id;
        final boolean guest;
        String email;
        String password;
        String firstName;
        String lastName;
        String gender;
        String yob;
        String zipcode;
        String country;
        String graphId;
        boolean explicitFilter;
        final LinkedHashMap<String, Station> stations = new LinkedHashMap<>();
        /** Song id to the time it was rated; favourites and bans exclude each other. */
        final LinkedHashMap<String, Long> favorites = new LinkedHashMap<>();
        final LinkedHashMap<String, Long> bans = new LinkedHashMap<>();
        final List<Play> history = new ArrayList<>();
        final LinkedHashSet<String> fanOf = new LinkedHashSet<>();
        final LinkedHashSet<String> explicitReports = new LinkedHashSet<>();
        final Map<String, Integer> airplayScores = new HashMap<>();
        final List<String> sharedWith = new ArrayList<>();
        final List<String> shuffle = new ArrayList<>();
        String currentStationId;
        Long deletionRequestedAt;
        String deletionReason;
        int passwordResets;

        Account(String id, boolean guest) {
            this.id = id;
            this.guest = guest;
        }

        String displayName() {
            String full = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
            if (!full.isEmpty()) {
                return full;
            }
            if (email != null && email.contains("@")) {
                return email.substring(0, email.indexOf('@'));
            }
            return guest ? "Guest" : "Listener";
        }
    }

    static final class Session {
        final String guid;
        Account account;

        Session(String guid, Account account) {
            this.guid = guid;
            this.account = account;
        }
    }

    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Account> byGraphId = new HashMap<>();
    private final List<Account> all = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int nextAccountId = 2001;
    private int nextStationId = 80001;

    Session newSession() {
        String guid = UUID.randomUUID().toString().replace("-", "");
        Session session = new Session(guid, newAccount(true));
        sessions.put(guid, session);
        return session;
    }

    Session session(String guid) {
        return guid == null ? null : sessions.get(guid);
    }

    /** Puts the account in the session; a guest account it replaces is dropped. */
    void signIn(Session session, Account account) {
        if (session.account != account && session.account.guest) {
            all.remove(session.account);
        }
        session.account = account;
    }

    void endSession(String guid) {
        if (guid != null) {
            Session old = sessions.remove(guid);
            if (old != null && old.account.guest) {
                all.remove(old.account);
            }
        }
    }

    Account newAccount(boolean guest) {
        return add(new Account(String.valueOf(nextAccountId++), guest));
    }

    /** Adds an account whose id was chosen elsewhere (the demo accounts). */
    Account add(Account account) {
        all.add(account);
        if (account.email != null) {
            byEmail.put(key(account.email), account);
        }
        if (account.graphId != null) {
            byGraphId.put(account.graphId, account);
        }
        nextAccountId = Math.max(nextAccountId, Integer.parseInt(account.id) + 1);
        return account;
    }

    void setEmail(Account account, String email) {
        if (account.email != null) {
            byEmail.remove(key(account.email));
        }
        account.email = email;
        byEmail.put(key(email), account);
    }

    void setGraphId(Account account, String graphId) {
        account.graphId = graphId;
        byGraphId.put(graphId, account);
    }

    Account byEmail(String email) {
        return email == null ? null : byEmail.get(key(email));
    }

    Account byGraphId(String graphId) {
        return graphId == null ? null : byGraphId.get(graphId);
    }

    List<Account> all() {
        return all;
    }

    String nextStationId() {
        return String.valueOf(nextStationId++);
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }
}
