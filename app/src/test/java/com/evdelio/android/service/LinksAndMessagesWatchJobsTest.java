/*
 * Drives the phone side of the watch bridge from end to end. Each test signs in against the test
 * server and usually tunes a station. It then hands the listener service a message event as the
 * watch would, and checks the effect on the session, the player, the server's requests and what
 * the phone put into the data layer. The @Before step swaps WearContext's two clients for
 * recording subclasses by reflection and reports one watch as having the app; @After reverses both
 * and resets the Player singleton. State is shared through the WearContext, AppSession and Player
 * singletons, so this setup order matters.
 */
package com.evdelio.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.evdelio.android.R;
import com.evdelio.android.ServerTestCase;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.WearContext;
import com.evdelio.android.core.entities.xml.BannedSong;
import com.evdelio.android.core.entities.xml.BannedSongs;
import com.evdelio.android.core.entities.xml.FavoriteSong;
import com.evdelio.android.core.entities.xml.FavoriteSongs;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.core.mediaplayer.ExoPlayerMediaPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataRequest;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's side of the watch bridge: the watch's messages, delivered to the listener service
 * as the Wearable API delivers them, and the context data item the phone hands the data layer.
 * Google Play services' data layer can't run here: its clients are replaced by ones that keep
 * what the phone hands them.
 */
public class LinksAndMessagesWatchJobsTest extends ServerTestCase {
    /**
     * The one watch, used both as the source of every message and as the node reported to have the
     * app. The recording message client prefixes its id to each sent path, so assertions compare
     * against WATCH.getId().
     */
    private static final Node WATCH = new Node() {
        @Override
        public String getId() {
            return "watch-node-1";
        }

        @Override
        public String getDisplayName() {
            return "Watch";
        }

        @Override
        public boolean isNearby() {
            return true;
        }
    };

    private RecordingDataClient dataLayer;
    private RecordingMessageClient messages;
    private Object realDataClient;
    private Object realMessageClient;

    /** The data layer's data client: keeps the items the phone puts. */
    static class RecordingDataClient extends DataClient {
        /**
         * A copy-on-write list lets a waitFor loop iterate it while puts keep arriving, without
         * ConcurrentModificationException. Entries stay in call order, so puts.get(n) is the first
         * item put after n items had been counted.
         */
        final List<PutDataRequest> puts = new CopyOnWriteArrayList<>();

        RecordingDataClient(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
        }

        @Override
        public Task<DataItem> putDataItem(PutDataRequest request) {
            puts.add(request);
            // Completes at once with a null DataItem, so any caller that reads the task's result
            // gets null.
            return Tasks.forResult(null);
        }

        @Override
        public Task<DataItem> getDataItem(Uri uri) {
            // Every method but putDataItem throws, so any other use of the data client makes the
            // test fail loudly rather than pass without the call having an effect.
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<DataItemBuffer> getDataItems() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<DataItemBuffer> getDataItems(Uri uri) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<DataItemBuffer> getDataItems(Uri uri, int filterType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Integer> deleteDataItems(Uri uri) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Integer> deleteDataItems(Uri uri, int filterType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<GetFdForAssetResponse> getFdForAsset(DataItemAsset asset) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Void> addListener(OnDataChangedListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Void> addListener(OnDataChangedListener listener, Uri uri, int filterType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Boolean> removeListener(OnDataChangedListener listener) {
            throw new UnsupportedOperationException();
        }
    }

    /** The data layer's message client: keeps the messages the phone sends, as "node path". */
    static class RecordingMessageClient extends MessageClient {
        final List<String> sent = new CopyOnWriteArrayList<>();

        RecordingMessageClient(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
        }

        @Override
        public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
            // Each entry is "nodeId path", for example WATCH's id, a space and
            // "/tune-into-station-complete", which is the form the tune-in test looks for; the
            // data bytes are dropped.
            sent.add(nodeId + " " + path);
            // The task's result is the list's size after the add: 1 for the first message, 2 for
            // the second.
            return Tasks.forResult(sent.size());
        }

        @Override
        public Task<Integer> sendMessage(String nodeId, String path, byte[] data, MessageOptions options) {
            // Only the three-argument send is recorded; a send with MessageOptions fails the test.
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Void> addListener(OnMessageReceivedListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filterType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Sets the named private field of the WearContext singleton to client and returns its old
     * value, so a pair of calls can install a client and later restore the earlier one. A misspelt
     * field name or an access failure becomes an AssertionError.
     */
    private static Object swapClient(String field, Object client) {
        try {
            Field f = WearContext.class.getDeclaredField(field);
            f.setAccessible(true);
            Object before = f.get(WearContext.getInstance());
            f.set(WearContext.getInstance(), client);
            return before;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The item's data map as the watch reads it (DataMapItem.fromDataItem); its assets travel
     * beside the map, which refers to them by key.
     */
    private static DataMap asTheWatchReadsIt(PutDataRequest put) {
        // Each asset key maps to a DataItemAsset whose id and data-item key are both that key;
        // fromDataItem resolves the map's asset references through this map.
        Map<String, DataItemAsset> assets = new HashMap<>();
        for (String key : put.getAssets().keySet()) {
            assets.put(key, new DataItemAsset() {
                @Override
                public String getId() {
                    return key;
                }

                @Override
                public String getDataItemKey() {
                    return key;
                }

                @Override
                public DataItemAsset freeze() {
                    return this;
                }

                @Override
                public boolean isDataValid() {
                    return true;
                }
            });
        }
        // The DataItem exposes the request's own URI and serialized bytes, so the returned DataMap
        // is decoded from exactly what the phone put. setData throws because nothing here writes
        // back.
        return DataMapItem.fromDataItem(new DataItem() {
            @Override
            public Uri getUri() {
                return put.getUri();
            }

            @Override
            public byte[] getData() {
                return put.getData();
            }

            @Override
            public DataItem setData(byte[] data) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Map<String, DataItemAsset> getAssets() {
                return assets;
            }

            @Override
            public DataItem freeze() {
                return this;
            }

            @Override
            public boolean isDataValid() {
                return true;
            }
        }).getDataMap();
    }

    /**
     * ExoPlayerMediaPlayer keeps one ExoPlayer in a static field for the life of the process; here
     * each test is a fresh start of the app in the same process, and an ExoPlayer made under an
     * earlier test may never get ready. This one takes its place. Robolectric hands a whole song to
     * its audio output at once, so that it ends at the step of ExoPlayer's playback thread after the
     * one that gets it ready: that thread runs only when the test steps it.
     */
    private static SimpleExoPlayer exoPlayerSteppedByTheTest() {
        Context context = RuntimeEnvironment.getApplication();
        SimpleExoPlayer exoPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(new DefaultTrackSelector(context)).build();
        // Pausing the playback looper means ExoPlayer's internal thread does nothing until the
        // test calls idle() on it.
        shadowOf(exoPlayer.getPlaybackLooper()).pause();
        try {
            Field player = ExoPlayerMediaPlayer.class.getDeclaredField("player");
            player.setAccessible(true);
            // The target is null because the field is static; the new player replaces whatever an
            // earlier test left there.
            player.set(null, exoPlayer);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return exoPlayer;
    }

    /** As the data layer reports which reachable nodes have the watch app. */
    private static void watchesWithTheApp(Set<Node> nodes) {
        // Calls the app's capability callback directly, using the capability name from the app's
        // own resources. The tests pass a set of one watch, an empty set, or null.
        WearContext.getInstance().onCapabilityChanged(new CapabilityInfo() {
            @Override
            public String getName() {
                return RuntimeEnvironment.getApplication().getString(R.string.wear_capability);
            }

            @Override
            public Set<Node> getNodes() {
                return nodes;
            }
        });
    }

    @Before
    public void replaceTheDataLayer() {
        // The service is started first, and the clients are swapped only after that, so the
        // recording clients are what WearContext holds from here until @After.
        startService();
        dataLayer = new RecordingDataClient(RuntimeEnvironment.getApplication());
        messages = new RecordingMessageClient(RuntimeEnvironment.getApplication());
        realDataClient = swapClient("dataClient", dataLayer);
        realMessageClient = swapClient("messageClient", messages);
        // Reports WATCH as the one reachable node with the app; the tune-in test expects its
        // answer to go to this node.
        watchesWithTheApp(Collections.singleton(WATCH));
    }

    @After
    public void putTheDataLayerBack() {
        // The capability set is emptied before the clients are restored, so no watch remains known
        // going into the next test.
        watchesWithTheApp(Collections.emptySet());
        swapClient("dataClient", realDataClient);
        swapClient("messageClient", realMessageClient);
        // Player is process-wide; resetting it keeps one test's station and playback from carrying
        // into the next.
        Player.getInstance().reset();
    }

    /** A message from the watch, as the Wearable API hands it to the phone's listener service. */
    private static void watchSends(String path, byte[] data) {
        // A listener service is built and created anew for each message, and onMessageReceived is
        // invoked on it directly. The event's request id is always 1 and its source is always
        // WATCH.
        Robolectric.buildService(JangoWearableListenerService.class).create().get().onMessageReceived(new MessageEvent() {
            @Override
            public int getRequestId() {
                return 1;
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return data;
            }

            @Override
            public String getSourceNodeId() {
                return WATCH.getId();
            }
        });
    }

    private static void watchSends(String path) {
        // Used for commands whose payload doesn't matter: the path's own UTF-8 bytes are sent as
        // the data.
        watchSends(path, path.getBytes(StandardCharsets.UTF_8));
    }

    /** Tunes in as a phone screen does, without starting the player. */
    private static Song tuneIn(String stationId) {
        // ServerTestCase.await runs the call with a listener l and gives back the Song the API
        // reports. The two nulls fill startStation's other arguments.
        return ServerTestCase.<Song>await(l -> ApiClient.getInstance().startStation(stationId, null, null, l));
    }

    private static void waitForTheStreamOf(Song song) {
        // Done once the test server has been asked for /audio/<song id>.wav, which is the sign
        // used here that the phone began streaming that song.
        waitFor("the stream of song " + song.Id, () -> server.getRequestedPaths().contains("/audio/" + song.Id + ".wav"));
    }

    @Test
    public void updateContextGetsTheDataItemTheWatchReads() {
        signIn("listener@example.com", "listen123");
        Song song = tuneIn("5101");
        // Counts the puts made so far, since signing in and tuning in may already have put items.
        // The item for this message is then the one at this index.
        int before = dataLayer.puts.size();

        watchSends("/update-context");

        // This is a plain index, not a wait: the context item has to be put before
        // onMessageReceived returns, or get() throws.
        PutDataRequest item = dataLayer.puts.get(before);
        assertEquals("/update-context", item.getUri().getPath());
        assertTrue(item.isUrgent());
        // Reading the item back through DataMapItem checks that the bytes decode the way the watch
        // decodes them, and not only that a request was built.
        DataMap context = asTheWatchReadsIt(item);
        assertEquals("1001", context.getString("userId"));
        assertEquals("5101", context.getString("currentStationId"));
        assertEquals(song.Id, context.getString("songId"));
        assertEquals(song.Name, context.getString("songName"));
        assertEquals("Marigold Vane", context.getString("artistName"));
        assertFalse(context.getBoolean("isPlayerStarted"));
        assertFalse(context.getBoolean("isPlaying"));
        List<Station> stations = AppSession.getInstance().user.Stations;
        // Stations are flattened into indexed keys: stationId0, stationName0, stationImageUrl0,
        // then index 1 and so on, with stationsCount saying how many to read.
        assertEquals(stations.size(), context.getInt("stationsCount"));
        for (int i = 0; i < stations.size(); i++) {
            assertEquals(stations.get(i).Id, context.getString("stationId" + i));
            assertEquals(stations.get(i).Name, context.getString("stationName" + i));
            assertEquals(stations.get(i).imageUrl, context.getString("stationImageUrl" + i));
        }
        assertTrue(context.containsKey("timestamp"));
        // The artist's blurred picture follows in a copy of the item.
        AtomicReference<PutDataRequest> withPicture = new AtomicReference<>();
        // The picture comes in a later put, so this polls every put and keeps the last one that
        // has any asset.
        waitFor("the artist's picture", () -> {
            for (PutDataRequest put : dataLayer.puts) {
                if (!put.getAssets().isEmpty()) {
                    withPicture.set(put);
                }
            }
            return withPicture.get() != null;
        });
        DataMap copy = asTheWatchReadsIt(withPicture.get());
        assertEquals(song.Id, copy.getString("songId"));
        // The map holds an Asset under "blurred-image"; its digest has to be a key of the
        // request's own asset map, which is how the item carries the picture's bytes.
        assertNotNull(withPicture.get().getAssets().get(copy.getAsset("blurred-image").getDigest()));
    }

    @Test
    public void tuneIntoStationPlaysItAndTellsTheWatch() {
        signIn("listener@example.com", "listen123");

        watchSends("/tune-into-station", "5102".getBytes(StandardCharsets.UTF_8));

        // Tuning in happens after the message is handled, so the test waits for the session's
        // station to become 5102, then for its stream, then for the completion message to WATCH.
        waitFor("station 5102", () -> AppSession.getInstance().currentStation != null
                && "5102".equals(AppSession.getInstance().currentStation.Id));
        waitForTheStreamOf(AppSession.getInstance().currentSong);
        waitFor("the answer to the watch", () -> messages.sent.contains(WATCH.getId() + " /tune-into-station-complete"));
    }

    /** A watch's message can start the app before it has asked which watches have the app. */
    @Test
    public void tuneIntoStationPlaysItBeforeTheWatchesWithTheAppAreKnown() {
        signIn("listener@example.com", "listen123");
        // Null nodes: the capability answer hasn't arrived. Only the playing is checked, not a
        // reply to the watch.
        watchesWithTheApp(null);

        watchSends("/tune-into-station", "5104".getBytes(StandardCharsets.UTF_8));

        waitFor("station 5104", () -> AppSession.getInstance().currentStation != null
                && "5104".equals(AppSession.getInstance().currentStation.Id));
        waitForTheStreamOf(AppSession.getInstance().currentSong);
    }

    @Test
    public void thumbsUpMakesAFavouriteAndThumbsDownBansAndSkips() {
        signIn("listener@example.com", "listen123");
        Song song = tuneIn("5101");

        watchSends("/thumbs-up");
        // The rating is then confirmed on the server side by reloading the favourites and
        // searching them for the song's id; found stays true once any entry matches.
        waitFor("the rating", () -> song.IsRated);
        boolean found = false;
        for (FavoriteSong favorite : ServerTestCase.<FavoriteSongs>await(l -> ApiClient.getInstance().loadFavoriteSongs(l)).songs) {
            found |= song.Id.equals(favorite.Id);
        }
        assertTrue(found);

        watchSends("/thumbs-down");
        // Compared by reference: any other Song object counts as the next song. Its stream is
        // awaited before the ban list is read from the server.
        waitFor("the next song", () -> AppSession.getInstance().currentSong != song);
        waitForTheStreamOf(AppSession.getInstance().currentSong);
        found = false;
        for (BannedSong ban : ServerTestCase.<BannedSongs>await(l -> ApiClient.getInstance().loadBannedSongs(l)).songs) {
            found |= song.Id.equals(ban.Id);
        }
        assertTrue(found);
    }

    @Test
    public void skipPlaysTheNextSong() {
        signIn("listener@example.com", "listen123");
        Song song = tuneIn("5101");

        watchSends("/skip");

        waitFor("the next song", () -> AppSession.getInstance().currentSong != song);
        waitForTheStreamOf(AppSession.getInstance().currentSong);
    }

    @Test
    public void playPausePausesThePlayingSong() {
        signIn("listener@example.com", "listen123");
        tuneIn("5101");
        // This has to come before startPlayer, so that the player the app starts is the one whose
        // looper the test steps.
        SimpleExoPlayer exoPlayer = exoPlayerSteppedByTheTest();
        Player.getInstance().startPlayer();
        // The player works by the clock, which stands still here unless moved on.
        waitFor("the player to play", () -> {
            // Each poll steps the paused playback thread once and moves the main looper's clock on
            // by 10 ms, until the player reports that it is playing.
            shadowOf(exoPlayer.getPlaybackLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return Player.getInstance().isPlaying();
        });

        watchSends("/play-pause");

        waitFor("the player to pause", () -> Player.getInstance().isPaused());
        // Lets the playback looper run freely again before @After resets the Player.
        shadowOf(exoPlayer.getPlaybackLooper()).unPause();
    }
}
