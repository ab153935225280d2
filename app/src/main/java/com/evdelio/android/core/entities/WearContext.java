/*
 * Keeps connected Wear OS watches in sync with phone playback and carries out watch commands on
 * the phone. pushContext gathers user, station, song and station-list data from AppSession and
 * Player into a Data Layer item at /update-context, and the artist bitmap is sent separately on a
 * background executor. Messages from the watch arrive in onMessageReceived and become player,
 * rating, skip and station calls posted to the main thread. Capability and node queries fill
 * wearNodesWithApp and allConnectedNodes. Their sizes decide whether a WearDevicesWithoutAppEvent
 * is posted and which nodes get a store page opened.
 */
package com.evdelio.android.core.entities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.wear.remote.interactions.RemoteActivityHelper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.evdelio.android.R;
import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.core.entities.xml.Artist;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.entities.xml.Station;
import com.evdelio.android.core.events.SongRequestCompletedEvent;
import com.evdelio.android.core.events.WearDevicesWithoutAppEvent;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.service.JangoFirebaseMessagingService;
import com.evdelio.android.service.JangoService;
import com.evdelio.android.util.Log;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Miscellaneous state variables or functionality for the wearable device.
 */
public class WearContext implements CapabilityClient.OnCapabilityChangedListener, MessageClient.OnMessageReceivedListener, DataClient.OnDataChangedListener {
    /**
     * Created eagerly when the class loads, so the Wearable clients and listeners below exist for
     * the whole process.
     */
    private static final transient WearContext instance = new WearContext();
    /**
     * The public fields hold the last values pushed to the watch; the song, artist and station id
     * fields keep their old values when the session has none.
     */
    public boolean playerStarted;
    public boolean playing;
    public String userId;
    public String currentStationId;
    public String songId;
    public String songName;
    public String artistName;
    public ArrayList<String> stationIds;
    public ArrayList<String> stationNames;
    public ArrayList<String> stationImageUrls;
    public Bitmap artistImage;

    /**
     * Both node collections stay null until their first query completes, and the null check in
     * notifyDevicesWithoutApp relies on that.
     */
    protected transient List<Node> allConnectedNodes;
    protected transient Set<Node> wearNodesWithApp;
    protected transient MessageClient messageClient;
    protected transient DataClient dataClient;
    protected transient CapabilityClient capabilityClient;
    protected transient NodeClient nodeClient;
    protected transient RemoteActivityHelper remoteActivityHelper;
    protected transient Handler handler;
    protected transient ExecutorService executorService;

    private WearContext() {
        // During class initialisation instance is still null, so this check passes once; any
        // further construction, such as by reflection, is refused.
        if (instance != null) {
            throw new IllegalStateException("Already instantiated");
        }

        Context context = JangoApplication.getInstance().getApplicationContext();
        messageClient = Wearable.getMessageClient(context);
        dataClient = Wearable.getDataClient(context);
        capabilityClient = Wearable.getCapabilityClient(context);
        nodeClient = Wearable.getNodeClient(context);
        remoteActivityHelper = new RemoteActivityHelper(context, Executors.newSingleThreadExecutor());
        handler = new Handler(Looper.getMainLooper());
        executorService = Executors.newSingleThreadExecutor();

        dataClient.addListener(this);
        capabilityClient.addListener(
                this,
                Uri.parse("wear://"),
                CapabilityClient.FILTER_REACHABLE);

        findWearDevices();
    }

    /**
     * Must run on the main thread (see updateContext). A null playingState means the state is read
     * from the player; a non-null one overrides it, for example when the caller already knows the
     * state the player is moving to.
     */
    private void pushContext(Boolean playingState) {
        boolean imageUpdated = false;

        AppSession appSession = AppSession.getInstance();
        Player player = Player.getInstance();

        // Without a signed-in user nothing is pushed, and the previous fields stay as they were.
        if (appSession == null || appSession.user == null) {
            Log.debug("user==null");
            return;
        }

        this.playerStarted = player.started;
        this.playing = playingState != null ? playingState : player.isPlaying();
        this.userId = appSession.user.Id;

        Station station = appSession.currentStation;

        if (station != null) {
            this.currentStationId = station.Id;
        }

        Song song = appSession.currentSong;

        if (song != null) {
            this.songId = song.Id;
            this.songName = song.Name;
            Artist artist = song.Artist;

            if (artist != null) {
                this.artistName = artist.Name;
                // This is a reference comparison: the image is resent only when the artist bitmap
                // object changes, not when the same bitmap is seen again.
                imageUpdated = this.artistImage != artist.artBitmap;
                this.artistImage = artist.artBitmap;
            }
        }

        // The station lists are rebuilt on every push and filled only with stations whose id, name
        // and image URL are all non-null. This keeps the three lists the same length, so index i
        // always describes one station.
        this.stationIds = new ArrayList<>();
        this.stationNames = new ArrayList<>();
        this.stationImageUrls = new ArrayList<>();

        ArrayList<Station> stations = appSession.user.Stations;

        if (stations != null) {
            for (Station s : stations) {
                if (s.Id != null && s.Name != null && s.imageUrl != null) {
                    this.stationIds.add(s.Id);
                    this.stationNames.add(s.Name);
                    this.stationImageUrls.add(s.imageUrl);
                }
            }
        }

        try {

            PutDataMapRequest request = PutDataMapRequest.create("/update-context");

            request.getDataMap().putBoolean("isPlayerStarted", this.playerStarted);
            request.getDataMap().putBoolean("isPlaying", this.playing);
            request.getDataMap().putString("userId", this.userId);
            request.getDataMap().putString("currentStationId", this.currentStationId);
            request.getDataMap().putString("songId", this.songId);
            request.getDataMap().putString("songName", this.songName);
            request.getDataMap().putString("artistName", this.artistName);

            // The list is flattened into numbered keys. For example, two valid stations give
            // stationsCount 2 and keys stationId0, stationName0, stationImageUrl0, stationId1 and
            // so on.
            request.getDataMap().putInt("stationsCount", this.stationIds.size());

            for (int i = 0; i < this.stationIds.size(); i++) {
                request.getDataMap().putString("stationId" + i, stationIds.get(i));
                request.getDataMap().putString("stationName" + i, stationNames.get(i));
                request.getDataMap().putString("stationImageUrl" + i, stationImageUrls.get(i));
            }

            Bitmap image = artistImage;

            if (image != null && imageUpdated) {
                // The copy is taken before the timestamp is added, so sendImage writes the same
                // fields plus the asset and its own, later timestamp.
                DataMap map = new DataMap();
                map.putAll(request.getDataMap());

                executorService.execute(() -> sendImage(image, map));
            }

            // A fresh timestamp makes each put differ from the stored item, so the watch is
            // notified even when no other field changed.
            request.getDataMap().putLong("timestamp", System.currentTimeMillis());

            // This put and the one in sendImage share the /update-context path, so whichever runs
            // last replaces the item; the image version carries the full context as well.
            dataClient.putDataItem(request.asPutDataRequest().setUrgent());
        } catch (Exception e) {
            Log.error("Error serializing object", e);
        }
    }

    /**
     * Posts the event only when both query results are known and fewer nodes have the app than are
     * connected. For example, three connected nodes and two with the app post it.
     */
    private void notifyDevicesWithoutApp() {
        Log.debug("allConnectedNodes : " + allConnectedNodes + " \nwearNodesWithApp: " + wearNodesWithApp);

        if (wearNodesWithApp == null || allConnectedNodes == null) {
            Log.debug("Waiting on Results for both connected nodes and nodes with app");
            return;
        }

        if (wearNodesWithApp.size() < allConnectedNodes.size()) {
            EventBus.getDefault().post(new WearDevicesWithoutAppEvent());
        }
    }

    public static WearContext getInstance() {
        return instance;
    }

    /**
     * Runs when the node query completes; a failed query leaves the previous list in place.
     */
    private void onConnectedNodes(Task<List<Node>> task) {
        try {
            if (task.isSuccessful()) {
                allConnectedNodes = task.getResult();
            } else {
                Log.warn("Failed getConnectedNodes: " + task.getException());
            }
        } catch (Exception e) {
            Log.error("Error getting wear devices", e);
        }
    }

    /**
     * A failed capability query also leaves the previous set, so the two collections can come from
     * queries made at different times.
     */
    private void onCapabilityNodes(Task<CapabilityInfo> task) {
        try {
            if (task.isSuccessful()) {
                CapabilityInfo capabilityinfo = task.getResult();
                wearNodesWithApp = capabilityinfo.getNodes();
            } else {
                Log.warn("Failed getCapability" + task.getException());
            }
        } catch (Exception e) {
            Log.error("Error getting wear devices", e);
        }
    }

    private void pushCurrentContext() {
        pushContext(null);
    }

    private void pushContextWithState(boolean playingState) {
        pushContext(playingState);
    }

    /**
     * Runs on executorService, so PNG encoding stays off the main thread; the quality argument has
     * no effect for PNG, which is lossless.
     */
    private void sendImage(Bitmap bitmap, DataMap dataMap) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] serializedImage = stream.toByteArray();
            Asset asset = Asset.createFromBytes(serializedImage);
            Log.debugFormat("Serialized image: [%d]", serializedImage.length);

            PutDataMapRequest request = PutDataMapRequest.create("/update-context");
            request.getDataMap().putAll(dataMap);
            request.getDataMap().putAsset("blurred-image", asset);
            request.getDataMap().putLong("timestamp", System.currentTimeMillis());

            dataClient.putDataItem(request.asPutDataRequest().setUrgent());
        } catch (Exception e) {
            Log.error("Error serializing image for wear", e);
        }
    }

    /**
     * Watch commands are posted to the main-thread handler, so player calls always run on the main
     * looper.
     */
    private void togglePlayPause() {
        ((handler == null) ? (new Handler(Looper.getMainLooper())) : handler).post(
                () -> Player.getInstance().resumeOrRetry());
    }

    /**
     * The rating is tagged with the source Watch; nothing happens if Player returns no service at
     * that moment.
     */
    private void rateSong(final int rating) {
        ((handler == null) ? (new Handler(Looper.getMainLooper())) : handler).post(
                () -> {
                    JangoService jangoService = Player.getInstance().getService();

                    if (jangoService != null) {
                        jangoService.rateSong(rating, "Watch");
                    }
                });
    }

    private void skipSong() {
        ((handler == null) ? (new Handler(Looper.getMainLooper())) : handler).post(
                () -> {
                    Player player = Player.getInstance();

                    // Skips are dropped while an AUDIO_AIRPLAY_PREROLL plays or a song request is
                    // already in flight, so repeated taps cannot queue several requests.
                    if (player.audioType != Player.AudioType.AUDIO_AIRPLAY_PREROLL && !player.requestInFlight) {
                        Bundle bundle = new Bundle();
                        bundle.putString("origin", "Watch Event");
                        JangoFirebaseMessagingService.logAnalyticsEvent(JangoApplication.getInstance().getApplicationContext(), "skipSong", bundle);
                        player.requestSong("skip");
                    } else {
                        Log.debug("Skip ignored. Pre-roll or request in progress");
                    }
                });
    }

    /**
     * Ratings are -1 for thumbs down and 1 for thumbs up.
     */
    private void thumbsDown() {
        rateSong(-1);
    }

    private void thumbsUp() {
        rateSong(1);
    }

    /**
     * stationId is the raw text of the watch message and must be numeric, since it is parsed as an
     * int for the analytics bundle on success.
     */
    private void tuneIntoStation(final String stationId) {
        Log.debug("stationId = " + stationId);

        final Context context = JangoApplication.getInstance().getApplicationContext();

        ApiClient.getInstance().startStation(stationId, null, null, new ApiClient.ResponseListener<Song>() {
            @Override
            public void onSuccess(Song song) {
                Bundle bundle = new Bundle();
                bundle.putInt("stationId", Integer.parseInt(stationId));
                bundle.putInt("extend_session", 1);
                bundle.putString("origin", "Watch");
                JangoFirebaseMessagingService.logAnalyticsEvent(context, "tunedIntoStation", bundle);
                // No screen opens the player for the watch: the tuned-in song is started here.
                Player.getInstance().startPlayer();
                EventBus.getDefault().post(new SongRequestCompletedEvent());

                // On success every watch known to have the app is told, with the path itself as
                // the payload; a failure only shows a toast on the phone.
                if (wearNodesWithApp != null) {
                    for (Node node : wearNodesWithApp) {
                        messageClient.sendMessage(
                                node.getId(),
                                "/tune-into-station-complete",
                                "/tune-into-station-complete".getBytes());
                    }
                }
            }

            @Override
            public void onFailure(String reason, int responseCode) {
                Log.debug("Error tuning into station (" + reason + " - " + responseCode + ")");
                Toast.makeText(context, reason, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void findConnectedNodes() {
        Log.debug("findAllWearDevices()");

        try {
            nodeClient.getConnectedNodes()
                    .addOnCompleteListener(task -> onConnectedNodes(task));
        } catch (Exception e) {
            Log.error("Error getting wear connected nodes", e);
        }
    }

    /**
     * Both queries are asynchronous, so their results may not have arrived when
     * notifyDevicesWithoutApp runs. In that case it only logs, and the check is repeated on the
     * next capability change.
     */
    public void findWearDevices() {
        findDevicesWithApp();
        findConnectedNodes();
        notifyDevicesWithoutApp();
    }

    public void findDevicesWithApp() {
        Log.debug("findWearDevicesWithApp()");
        String APPLICATION_CAPABILITY_NAME = JangoApplication.getInstance().getResources().getString(R.string.wear_capability);

        try {
            capabilityClient.getCapability(
                    APPLICATION_CAPABILITY_NAME, CapabilityClient.FILTER_REACHABLE)
                    .addOnCompleteListener(task -> onCapabilityNodes(task));
        } catch (Exception e) {
            Log.error("Error getting wear capabilities", e);
        }
    }

    @Override
    public void onCapabilityChanged(@NonNull CapabilityInfo capabilityInfo) {
        Log.debug("onCapabilityChanged(): " + capabilityInfo);
        // The set from the event replaces the queried one, while the connected-node list is
        // queried again. notifyDevicesWithoutApp may still compare against the previous list,
        // because that query may not have completed yet.
        wearNodesWithApp = capabilityInfo.getNodes();
        findConnectedNodes();
        notifyDevicesWithoutApp();
    }

    @Override
    public void onDataChanged(@NonNull DataEventBuffer dataEvents) {
        Log.debug("onDataChanged");
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.debug(messageEvent.getPath());

        // An update request is honoured even before ApiClient is initialised; every other command
        // is ignored until it is.
        if (messageEvent.getPath().equals("/update-context")) {
            updateContext();
        }

        if (!ApiClient.getInstance().isInitialized()) {
            Log.debug("Jango service not running, ignoring " + messageEvent.getPath());
            return;
        }

        if (messageEvent.getPath().equals("/play-pause")) {
            togglePlayPause();
        }

        if (messageEvent.getPath().equals("/thumbs-up")) {
            thumbsUp();
        }

        if (messageEvent.getPath().equals("/thumbs-down")) {
            thumbsDown();
        }

        if (messageEvent.getPath().equals("/skip")) {
            skipSong();
        }

        if (messageEvent.getPath().equals("/tune-into-station")) {
            // The payload bytes are decoded into the station id using the platform default
            // charset.
            tuneIntoStation(new String(messageEvent.getData()));
        }
    }

    /**
     * Requires both node queries to have completed, because it iterates allConnectedNodes and
     * checks wearNodesWithApp without null checks. A node counts as lacking the app when it is
     * connected but not in the capability set.
     */
    public void openPlayStoreOnDevicesWithoutApp() {
        Log.debug("openPlayStoreOnWearDevicesWithoutApp()");
        ArrayList<Node> devicesWithoutApp = new ArrayList<>();

        for (Node node : allConnectedNodes) {
            if (!wearNodesWithApp.contains(node)) {
                devicesWithoutApp.add(node);
            }
        }

        if (!devicesWithoutApp.isEmpty()) {
            Log.debug("Number of nodes without app: " + devicesWithoutApp.size());

            final Intent intent;

            try {
                intent = new Intent(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse("market://details?id=com.evdelio.android"));

                for (Node node : devicesWithoutApp) {
                    // One store intent is reused for every such node; an exception from any start
                    // ends the loop, and the remaining nodes are not reached.
                    remoteActivityHelper.startRemoteActivity(intent, node.getId());
                }

            } catch (Exception e) {
                Log.error("Error starting remote activity", e);
            }
        }
    }

    /**
     * Callable from any thread. On the main thread the push runs immediately; otherwise it is
     * posted to the main handler, and the player state is read when it runs.
     */
    public void updateContext() {
        Log.debug("Update watch context");
        AppSession appSession = AppSession.getInstance();

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            pushContext(null);
        } else {
            ((handler == null) ? (new Handler(Looper.getMainLooper())) : handler)
                    .post(() -> pushCurrentContext());
        }
    }

    /**
     * Works like updateContext, but sends the given playing state instead of reading it from the
     * player.
     */
    public void updateContextWithPlayingState(boolean playingState) {
        Log.debug("Update watch context with expected playing state: " + playingState);
        AppSession appSession = AppSession.getInstance();

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            pushContext(playingState);
        } else {
            ((handler == null) ? (new Handler(Looper.getMainLooper())) : handler)
                    .post(() -> pushContextWithState(playingState));
        }
    }
}
