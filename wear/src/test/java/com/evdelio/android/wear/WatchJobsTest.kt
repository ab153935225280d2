/*
 * Drives the watch app's splash, stations and player screens and its data-layer listener service
 * under Robolectric, with the test acting as the paired phone. Two shadows replace the message and
 * capability clients: capability queries are answered from the shared phonesWithApp list, and
 * every sent message is appended to sent, so assertions can read what the watch asked of the
 * phone. Phone state reaches the app through phoneContext, which builds a DataMap that
 * deliverContext wraps as a changed DataItem and hands to a freshly created listener service,
 * which updates the WearContext object. Later screens are launched from the intents that earlier
 * screens started, and setUp must reset all of this shared state before each test.
 */
package com.evdelio.android.wear

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdelio.android.R
import com.evdelio.android.wear.service.JangoWearableListenerService
import com.evdelio.android.wear.service.Station
import com.evdelio.android.wear.service.WearContext
import com.evdelio.android.wear.ui.PlayerActivity
import com.evdelio.android.wear.ui.SplashActivity
import com.evdelio.android.wear.ui.StationsActivity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataItemAsset
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.PutDataRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The watch app's jobs, each from its launcher. Google Play services' data layer can't run here, so
 * the test plays the host's part: it answers the capability query with the phone it has paired,
 * records the messages the app hands to its message client (the two shadows below replace just
 * those two calls of play-services-wearable 17.1.0's clients), and delivers the phone's DataItems
 * to the app's listener service, and its messages to the screen listening for them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WatchJobsTest.ShadowMessageClient::class, WatchJobsTest.ShadowCapabilityClient::class])
class WatchJobsTest {

    /**
     * Equality is by value, so assertEquals can compare whole lists of expected messages against
     * sent.
     */
    data class Message(val nodeId: String, val path: String, val text: String)

    /** The host's side: the phone nodes that have the phone app, and the messages sent to them. */
    companion object {
        /**
         * Tests fill this before launching a screen that asks for the capability; the splash test
         * launches once without the phone and once with it.
         */
        val phonesWithApp = mutableListOf<Node>()
        /**
         * Robolectric creates the shadow instances itself, so the shadows reach these lists
         * through the companion rather than through the test instance.
         */
        val sent = mutableListOf<Message>()
    }

    /** MessageClient's implementation in play-services-wearable 17.1.0: records what is sent. */
    @Implements(className = "com.google.android.gms.wearable.internal.zzfi", isInAndroidSdk = false)
    class ShadowMessageClient {
        /**
         * The payload bytes are decoded with the platform default charset. The returned task is
         * already complete, and its result is the number of messages sent so far.
         */
        @Implementation
        fun sendMessage(nodeId: String, path: String, data: ByteArray): Task<Int> {
            sent.add(Message(nodeId, path, String(data)))
            return Tasks.forResult(sent.size)
        }
    }

    /** CapabilityClient's implementation in 17.1.0: answers with the phones that have the app. */
    @Implements(className = "com.google.android.gms.wearable.internal.zzaf", isInAndroidSdk = false)
    class ShadowCapabilityClient {
        @Implementation
        fun getCapability(name: String, filter: Int): Task<CapabilityInfo> {
            // Only the name "jango_mobile_app" yields nodes, and the filter is ignored. toSet
            // takes a copy, so phones added later don't change an answer already given.
            val nodes = if (name == "jango_mobile_app") phonesWithApp.toSet() else emptySet()
            return Tasks.forResult(object : CapabilityInfo {
                override fun getName() = name
                override fun getNodes() = nodes
            })
        }
    }

    /**
     * The single paired phone. Its id is the node id expected on every recorded message and the
     * authority of every delivered DataItem URI.
     */
    private val phone = object : Node {
        override fun getId() = "phone-1"
        override fun getDisplayName() = "Phone"
        override fun isNearby() = true
    }

    /**
     * The lists and WearContext outlive each test in the same process. Without this reset, a phone
     * added or a context delivered in one test would carry into the next.
     */
    @Before
    fun setUp() {
        phonesWithApp.clear()
        sent.clear()
        // WearContext is an object: each test starts from a watch that has heard nothing yet.
        WearContext.userId = null
        WearContext.isPlaying = false
        WearContext.isPlayerStarted = false
        WearContext.currentStationId = null
        WearContext.songId = null
        WearContext.songName = null
        WearContext.artistName = null
        WearContext.stations.clear()
        // Nulling the listener means no screen launched by an earlier test stays registered for
        // context changes.
        WearContext.onContextChangedListener = null
    }

    @Test
    fun splashAsksForThePhoneAppOrSignInAndGoesOnOnceSignedIn() {
        // No phone with the app: the install button.
        val missing = launch(SplashActivity::class.java, null)
        assertEquals(View.VISIBLE, missing.findViewById<View>(R.id.remote_install_button).visibility)
        assertEquals(View.VISIBLE, missing.findViewById<View>(R.id.sign_in_label).visibility)

        // The phone has the app, nobody signed in: the sign-in label; the watch asks for the context.
        phonesWithApp.add(phone)
        val splash = launch(SplashActivity::class.java, null)
        assertEquals(View.INVISIBLE, splash.findViewById<View>(R.id.remote_install_button).visibility)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.sign_in_label).visibility)
        // The payload equals the path because the recorded text is just the decoded bytes. Exactly
        // one message means the splash asked once.
        assertEquals(listOf(Message("phone-1", "/update-context", "/update-context")), sent)

        // The user signs in on the phone, which pushes its context: on to the stations.
        deliverContext(phoneContext(userId = "501"))
        // nextStartedActivity removes the intent from the shadow's queue, so it can be read only
        // once.
        assertEquals(StationsActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun stationsShowThePhoneStationsAndATapTunesIn() {
        phonesWithApp.add(phone)
        // The context is delivered before any screen opens, so StationsActivity finds the stations
        // already in WearContext.
        deliverContext(phoneContext(userId = "501", currentStationId = "11",
            stations = listOf("11" to "Blues Mix", "12" to "Jazz Café")))
        val stations = launch(StationsActivity::class.java, next(launch(SplashActivity::class.java, null)))

        val list = stations.findViewById<RecyclerView>(R.id.stations_recycler_view)
        assertEquals(listOf("Blues Mix", "Jazz Café"), texts(list, R.id.name))
        // Station "11" is the current one, so only its row shows the playing indicator.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.isPlaying).visibility)
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById<View>(R.id.isPlaying).visibility)

        // Tapping the second row sends that station's id, "12", as the payload. The player does
        // not open until the phone reports back.
        list.getChildAt(1).performClick()
        assertEquals(Message("phone-1", "/tune-into-station", "12"), sent.last())

        // The phone has tuned in: the player opens.
        stations.onMessageReceived(messageFromPhone("/tune-into-station-complete"))
        assertEquals(PlayerActivity::class.java.name, shadowOf(stations).nextStartedActivity.component!!.className)
    }

    @Test
    fun playerShowsTheSongAndItsButtonsControlThePhone() {
        phonesWithApp.add(phone)
        deliverContext(phoneContext(userId = "501", currentStationId = "11", isPlaying = true,
            songName = "Blue Night", artistName = "The Walkers", stations = listOf("11" to "Blues Mix")))
        val stations = launch(StationsActivity::class.java, next(launch(SplashActivity::class.java, null)))
        // The station playing now opens the player straight away.
        stations.findViewById<RecyclerView>(R.id.stations_recycler_view).getChildAt(0).performClick()
        // Because "11" is both current and playing, the tap started the player with no tune-in
        // exchange.
        val player = launch(PlayerActivity::class.java, next(stations))

        assertEquals("Blue Night", player.findViewById<TextView>(R.id.song_name).text.toString())
        assertEquals("The Walkers", player.findViewById<TextView>(R.id.artist_name).text.toString())
        // The content description follows isPlaying: true gives "Pause", and the later context
        // with false gives "Play".
        assertEquals("Pause", player.findViewById<ImageButton>(R.id.play_pause).contentDescription)

        // Clearing first leaves only the four clicks recorded, in the order they were made.
        sent.clear()
        for (button in listOf(R.id.play_pause, R.id.thumbs_up, R.id.thumbs_down, R.id.skip)) {
            player.findViewById<View>(button).performClick()
        }
        assertEquals(listOf("/play-pause", "/thumbs-up", "/thumbs-down", "/skip"), sent.map { it.path })
        assertTrue(sent.all { it.nodeId == "phone-1" })

        // The phone paused and skipped to the next song: the player shows it.
        deliverContext(phoneContext(userId = "501", currentStationId = "11", isPlaying = false,
            songName = "Slow Train", artistName = "Mae Holt"))
        // The already-open player shows the new song without being relaunched.
        assertEquals("Slow Train", player.findViewById<TextView>(R.id.song_name).text.toString())
        assertEquals("Mae Holt", player.findViewById<TextView>(R.id.artist_name).text.toString())
        assertEquals("Play", player.findViewById<ImageButton>(R.id.play_pause).contentDescription)
    }

    @Test
    fun listenerServiceKeepsTheWatchStateFromThePhone() {
        // No screen is launched here, so this checks only how the service copies the map into
        // WearContext.
        deliverContext(phoneContext(userId = "501", currentStationId = "12", isPlaying = true,
            songName = "Blue Night", artistName = "The Walkers",
            stations = listOf("11" to "Blues Mix", "12" to "Jazz Café")))

        assertEquals("501", WearContext.userId)
        assertEquals("12", WearContext.currentStationId)
        assertTrue(WearContext.isPlaying)
        assertEquals("Blue Night", WearContext.songName)
        assertEquals("The Walkers", WearContext.artistName)
        // Each station's image URL comes from the stationImageUrl key that phoneContext wrote at
        // the same index.
        assertEquals(listOf(Station("11", "Blues Mix", "https://127.0.0.1:9/images/11.png"),
            Station("12", "Jazz Café", "https://127.0.0.1:9/images/12.png")), WearContext.stations)

        // An item on another path leaves the state alone.
        deliverContext(phoneContext(userId = "777"), path = "/other")
        assertEquals("501", WearContext.userId)
    }

    // --- the host's part ---

    /** The DataMap the phone's WearContext.pushContext puts on /update-context. */
    private fun phoneContext(
        userId: String,
        currentStationId: String? = null,
        isPlaying: Boolean = false,
        songName: String? = null,
        artistName: String? = null,
        stations: List<Pair<String, String>> = emptyList()
    ): DataMap {
        // Optional values are left out rather than stored as null. isPlayerStarted is true only
        // when a song name is given. Stations are flattened into indexed keys alongside a count:
        // two stations give stationsCount 2 and keys stationId0, stationName0, stationId1 and so
        // on.
        val map = DataMap()
        map.putBoolean("isPlayerStarted", songName != null)
        map.putBoolean("isPlaying", isPlaying)
        map.putString("userId", userId)
        currentStationId?.let { map.putString("currentStationId", it) }
        // songId is derived from the name, so "Blue Night" gives "s-Blue Night".
        songName?.let { map.putString("songId", "s-$it"); map.putString("songName", it) }
        artistName?.let { map.putString("artistName", it) }
        map.putInt("stationsCount", stations.size)
        stations.forEachIndexed { i, (id, name) ->
            map.putString("stationId$i", id)
            map.putString("stationName$i", name)
            map.putString("stationImageUrl$i", "https://127.0.0.1:9/images/$id.png")
        }
        // A fresh timestamp makes each map differ from the one before it.
        map.putLong("timestamp", System.currentTimeMillis())
        return map
    }

    /**
     * Hands the phone's DataItem to the app's listener service as the host does, in a
     * DataEventBuffer of one changed item (its wear:// URI and the bytes of its DataMap).
     */
    private fun deliverContext(dataMap: DataMap, path: String = "/update-context") {
        // The path becomes the item's URI path, which the service filters on. asPutDataRequest
        // serialises the map into the request's data bytes.
        val request = PutDataMapRequest.create(path)
        request.dataMap.putAll(dataMap)
        val item = changedItem(request.asPutDataRequest())
        // Each delivery uses a new service instance, so state carries between deliveries only
        // through WearContext.
        val service = Robolectric.buildService(JangoWearableListenerService::class.java).create().get()
        service.onDataChanged(DataEvents(listOf(item)))
        // Flushes work the service posted to the main thread, so callers see the resulting screen
        // updates and started activities.
        idle()
    }

    private fun changedItem(request: PutDataRequest): DataEvent {
        val item = object : DataItem {
            // The request's URI has no authority, so the phone's node id is set as the authority,
            // making the item look as if it came from that node.
            override fun getUri(): Uri = request.uri.buildUpon().authority(phone.id).build()
            override fun getData(): ByteArray = request.data
            override fun getAssets(): Map<String, DataItemAsset> = emptyMap()
            // The item is immutable, so setData and freeze just return the item itself.
            override fun setData(data: ByteArray?) = this
            override fun freeze() = this
            override fun isDataValid() = true
        }
        return object : DataEvent {
            /**
             * This helper only ever reports changed items, never deleted ones.
             */
            override fun getType() = DataEvent.TYPE_CHANGED
            override fun getDataItem() = item
            override fun freeze() = this
            override fun isDataValid() = true
        }
    }

    /**
     * The payload repeats the path, the same convention the watch uses for its own update-context
     * message.
     */
    private fun messageFromPhone(path: String) = object : MessageEvent {
        override fun getRequestId() = 1
        override fun getPath() = path
        override fun getData() = path.toByteArray()
        override fun getSourceNodeId() = phone.id
    }

    // --- driving the screens ---

    private fun <T : Activity> launch(type: Class<T>, intent: Intent?): T {
        // setup() runs the activity through create, start, resume and visible, so list rows are
        // laid out before the test looks for them; idle then runs any posted work.
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        return activity
    }

    /**
     * Consumes the next started intent and fails with the screen's name if that screen opened
     * nothing.
     */
    private fun next(activity: Activity): Intent {
        val intent = shadowOf(activity).nextStartedActivity
        assertTrue("no screen opened from ${activity.javaClass.simpleName}", intent != null)
        return intent
    }

    /**
     * Runs every task queued on the main looper so far.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads the text view with the given id from each child in order. Only children already laid
     * out are counted.
     */
    private fun texts(list: ViewGroup, id: Int) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }
}
