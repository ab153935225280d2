/*
 * Replacement server. The app's own server can't be had here, so this program stands in for it:
 * it answers every API action the app's ApiClient sends, serves the settings file the app loads,
 * and serves the audio and images its answers point at, all over HTTPS on 127.0.0.1 with the
 * localhost key and certificate shipped beside it. It does the real work on a small made-up
 * catalogue (catalogue.xml): accounts with checked passwords, sessions, stations, ratings,
 * search, genres and Band Central. Nothing in it contacts any other host.
 *
 * Keystore: the resource /localhost.p12 (PKCS12, password "changeit", CN=localhost with
 * SAN DNS:localhost, IP:127.0.0.1 and DNS:images.content-delivery.example). The app's JVM trusts
 * it through
 *   -Djavax.net.ssl.trustStore=stubs/server/src/main/resources/localhost.p12
 *   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
 * Pictures are served under IMAGE_HOST, a host that the app's artwork provider allows; the app's
 * JVM resolves it to this machine through the hosts file beside this module:
 *   -Djdk.net.hosts.file=stubs/server/hosts
 */
package com.evdelio.android.stubs.server;

import com.evdelio.android.stubs.server.Catalogue.Artist;
import com.evdelio.android.stubs.server.Catalogue.Song;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The server: {@link #start(int)} it on a port (0 for any free one), point the app at
 * {@link #getApiBaseUrl()} and {@link #getSettingsUrl()}, and {@link #stop()} it when done.
 * Routes:
 * <ul>
 * <li>{@code GET /api/11/{action}.xml?...}: the API ({@link Api});</li>
 * <li>{@code GET /android-6.6.xml}: the settings file (resource settings.xml);</li>
 * <li>{@code GET /audio/{songId}.wav}: a 2 s tone per song, made at start (byte ranges allowed);</li>
 * <li>{@code GET /images/{artist|song|genre|band}-{id}.png}: a small placeholder picture;</li>
 * <li>{@code GET /pages/artist/{id}.html}, {@code /pages/lyrics/{songId}.html}: the pages that
 * the artist answer links to.</li>
 * </ul>
 */
public final class ReplacementServer {
    public static final String KEYSTORE_RESOURCE = "/localhost.p12";
    /** The host that the pictures' URLs name. */
    public static final String IMAGE_HOST = "images.content-delivery.example";
    public static final String KEYSTORE_PASSWORD = "changeit";
    public static final String API_PATH = "/api/11";
    public static final String SETTINGS_PATH = "/android-6.6.xml";

    private static final Pattern ACTION = Pattern.compile(Pattern.quote(API_PATH) + "/([a-z_]+)\\.xml");
    private static final Pattern AUDIO = Pattern.compile("/audio/(\\d+)\\.wav");
    private static final Pattern IMAGE = Pattern.compile("/images/(artist|song|genre|band)-(\\d+)\\.png");
    private static final Pattern PAGE = Pattern.compile("/pages/(artist|lyrics)/(\\d+)\\.html");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final HttpsServer server;
    private final ExecutorService executor;
    private final int port;
    private final boolean verbose;
    private final Catalogue catalogue;
    private final Api api;
    private final byte[] shippedSettings;
    private volatile byte[] settings;
    private final Map<String, byte[]> audio = new HashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    /** The path of every request received, in order. */
    private final List<String> requestedPaths = new CopyOnWriteArrayList<>();

    private ReplacementServer(int requestedPort, boolean verbose) throws IOException {
        this.verbose = verbose;
        this.catalogue = Catalogue.load("/catalogue.xml");
        this.shippedSettings = resource("/settings.xml");
        this.settings = shippedSettings;
        for (Song song : catalogue.songs.values()) {
            audio.put(song.id(), Media.wav(Integer.parseInt(song.id())));
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        port = server.getAddress().getPort();
        api = new Api(catalogue, "https://localhost:" + port, "https://" + IMAGE_HOST + ":" + port);
        server.createContext(API_PATH + "/", guarded(this::api));
        server.createContext(SETTINGS_PATH, guarded(this::settings));
        server.createContext("/audio/", guarded(this::audio));
        server.createContext("/images/", guarded(this::image));
        server.createContext("/pages/", guarded(this::page));
        server.createContext("/", guarded(ex -> text(ex, 404, "text/plain", "Not found")));
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on 127.0.0.1 at the port (0: any free port). */
    public static ReplacementServer start(int port) {
        return start(port, false);
    }

    static ReplacementServer start(int port, boolean verbose) {
        try {
            return new ReplacementServer(port, verbose);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot start the replacement server on port " + port, e);
        }
    }

    public int getPort() {
        return port;
    }

    /** The API base the app puts its action names after, e.g. https://localhost:8443/api/11. */
    public String getApiBaseUrl() {
        return "https://localhost:" + port + API_PATH;
    }

    public String getSettingsUrl() {
        return "https://localhost:" + port + SETTINGS_PATH;
    }

    /**
     * Publishes another settings file, as the app's operators would (e.g. one with a system
     * message enabled); null puts back the one shipped (resource settings.xml).
     */
    public void setSettings(String xml) {
        settings = xml == null ? shippedSettings : xml.getBytes(StandardCharsets.UTF_8);
    }

    /** The paths of the requests received so far, in order (e.g. /audio/101.wav). */
    public List<String> getRequestedPaths() {
        return requestedPaths;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** {@code java -jar server-6.9.5.jar [port]}: runs until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, true);
        System.out.println("Replacement server listening on 127.0.0.1, port " + s.getPort());
        System.out.println("API base:     " + s.getApiBaseUrl());
        System.out.println("Settings URL: " + s.getSettingsUrl());
        System.out.println("Trust store:  stubs/server/src/main/resources/localhost.p12 (PKCS12, password "
                + KEYSTORE_PASSWORD + ")");
        System.out.println("Pictures:     https://" + IMAGE_HOST + ":" + s.getPort()
                + "/images/ (hosts file: stubs/server/hosts)");
        System.out.flush();
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            s.stop();
            stopped.countDown();
        }));
        stopped.await();
    }

    // ---------------------------------------------------------------- handlers

    private void api(HttpExchange ex) throws IOException {
        Matcher m = ACTION.matcher(ex.getRequestURI().getRawPath());
        if (!m.matches()) {
            text(ex, 404, "text/xml; charset=utf-8", Xml.error("Unknown address."));
            return;
        }
        Api.Answer answer = api.handle(m.group(1), query(ex.getRequestURI().getRawQuery()),
                cookie(ex, Api.SESSION_COOKIE));
        answer.headers().forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        text(ex, answer.status(), "text/xml; charset=utf-8", answer.body());
    }

    private void settings(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getRawPath().equals(SETTINGS_PATH)) {
            text(ex, 404, "text/plain", "Not found");
            return;
        }
        send(ex, 200, "text/xml; charset=utf-8", settings);
    }

    /** The song's tone; a Range header gets the part asked for (206), as media players like. */
    private void audio(HttpExchange ex) throws IOException {
        Matcher m = AUDIO.matcher(ex.getRequestURI().getRawPath());
        byte[] wav = m.matches() ? audio.get(m.group(1)) : null;
        if (wav == null) {
            text(ex, 404, "text/plain", "No such song");
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher r = range == null ? null : RANGE.matcher(range.trim());
        if (r != null && r.matches() && !(r.group(1).isEmpty() && r.group(2).isEmpty())) {
            int from;
            int to;
            if (r.group(1).isEmpty()) { // the last N bytes
                from = Math.max(0, wav.length - Integer.parseInt(r.group(2)));
                to = wav.length - 1;
            } else {
                from = Integer.parseInt(r.group(1));
                to = r.group(2).isEmpty() ? wav.length - 1 : Math.min(wav.length - 1, Integer.parseInt(r.group(2)));
            }
            if (from >= wav.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + wav.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + wav.length);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(wav, from, part, 0, part.length);
            send(ex, 206, "audio/wav", part);
            return;
        }
        send(ex, 200, "audio/wav", wav);
    }

    private void image(HttpExchange ex) throws IOException {
        Matcher m = IMAGE.matcher(ex.getRequestURI().getRawPath());
        if (!m.matches() || !knownImage(m.group(1), m.group(2))) {
            text(ex, 404, "text/plain", "No such image");
            return;
        }
        String name = m.group(1) + "-" + m.group(2);
        ex.getResponseHeaders().set("Cache-Control", "max-age=86400");
        send(ex, 200, "image/png", images.computeIfAbsent(name, Media::png));
    }

    private boolean knownImage(String kind, String id) {
        return switch (kind) {
            case "artist" -> catalogue.artists.containsKey(id);
            case "song" -> catalogue.songs.containsKey(id);
            case "genre" -> catalogue.genres.containsKey(id);
            default -> catalogue.bands.containsKey(id);
        };
    }

    /** The artist and lyrics pages that artist answers link to, made from the catalogue. */
    private void page(HttpExchange ex) throws IOException {
        Matcher m = PAGE.matcher(ex.getRequestURI().getRawPath());
        String html = null;
        if (m.matches() && m.group(1).equals("artist") && catalogue.artists.containsKey(m.group(2))) {
            Artist a = catalogue.artists.get(m.group(2));
            StringBuilder songs = new StringBuilder();
            a.songs().forEach(s -> songs.append("<li>").append(Xml.escape(s.name())).append("</li>"));
            html = "<h1>" + Xml.escape(a.name()) + "</h1><p>" + Xml.escape(a.origin()) + " &middot; "
                    + Xml.escape(a.decades()) + "</p><p>" + Xml.escape(a.bio()) + "</p><p>@"
                    + Xml.escape(a.twitter()) + ": " + Xml.escape(a.tweet()) + "</p><ul>" + songs + "</ul>";
        } else if (m.matches() && m.group(1).equals("lyrics") && catalogue.songs.containsKey(m.group(2))
                && catalogue.songs.get(m.group(2)).lyrics() != null) {
            Song s = catalogue.songs.get(m.group(2));
            html = "<h1>" + Xml.escape(s.name()) + "</h1><h2>" + Xml.escape(catalogue.artistOf(s).name())
                    + "</h2><p>" + Xml.escape(s.lyrics()) + " &hellip;</p>";
        }
        if (html == null) {
            text(ex, 404, "text/plain", "No such page");
            return;
        }
        text(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>" + html + "</body></html>");
    }

    // ---------------------------------------------------------------- plumbing

    /** Only GET and HEAD; any failure becomes a 500 with an error body; the exchange is always closed. */
    private HttpHandler guarded(HttpHandler handler) {
        return ex -> {
            try {
                requestedPaths.add(ex.getRequestURI().getPath());
                String method = ex.getRequestMethod();
                if (!method.equals("GET") && !method.equals("HEAD")) {
                    ex.getResponseHeaders().set("Allow", "GET, HEAD");
                    text(ex, 405, "text/plain", "Method not allowed");
                } else {
                    handler.handle(ex);
                }
            } catch (RuntimeException | IOException e) {
                if (verbose) {
                    e.printStackTrace();
                }
                try {
                    text(ex, 500, "text/xml; charset=utf-8", Xml.error("Server error: " + e));
                } catch (IOException | RuntimeException ignored) {
                    // the response had already started
                }
            } finally {
                ex.close();
            }
        };
    }

    private void text(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (!ex.getResponseHeaders().containsKey("Cache-Control")) {
            ex.getResponseHeaders().set("Cache-Control", "no-store");
        }
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        if (verbose) {
            System.err.println(status + " " + ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath());
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.put(key, value);
            }
        }
        return params;
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = ReplacementServer.class.getResourceAsStream(KEYSTORE_RESOURCE)) {
            if (in == null) {
                throw new IOException("Missing keystore resource " + KEYSTORE_RESOURCE);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            // The JDK's own TLS provider, which its HTTPS server is built for, even where another
            // provider comes first (as in the app's tests, which run on Android's).
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("Cannot load the keystore " + KEYSTORE_RESOURCE, e);
        }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ReplacementServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("Missing resource " + name);
            }
            return in.readAllBytes();
        }
    }
}
