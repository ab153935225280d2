/*
 * Keeps the watch's copy of the player state in one shared object and exchanges it with a
 * connected node through the Wearable message and data APIs. Each send method fires a one-way
 * message on a fixed path. The tune path carries a station id, and the others carry their own path
 * string. Incoming state arrives as a DataMap passed to restore, which rewrites the fields on the
 * main thread, loads an optional image asset, then notifies the single registered listener.
 * Commands go out only once userId is set, and updateFrom asks for state only while userId is
 * still null.
 */
package com.evdelio.android.wear.service

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import com.evdelio.android.wear.JangoWearApplication
import com.evdelio.android.wear.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

@Suppress("Unused")
object WearContext {

    /**
     * Message paths; the receiving node must match these strings exactly for a command to be
     * recognised.
     */
    val UPDATE_CONTEXT_PATH = "/update-context"
    val THUMBS_UP_PATH = "/thumbs-up"
    val THUMBS_DOWN_PATH = "/thumbs-down"
    val SKIP_PATH = "/skip"
    val PLAY_PAUSE_PATH = "/play-pause"
    val TUNE_INTO_STATION_PATH = "/tune-into-station"
    val TUNE_INTO_STATION_COMPLETE_PATH = "/tune-into-station-complete"

    /**
     * Keys read by restore; station keys get the station index appended, so station 0 and 1 use
     * "stationId0" and "stationId1".
     */
    val IS_PLAYER_STARTED_KEY = "isPlayerStarted"
    val IS_PLAYING_KEY = "isPlaying"
    val USER_ID_KEY = "userId"
    val CURRENT_STATION_ID_KEY = "currentStationId"
    val SONG_ID_KEY = "songId"
    val SONG_NAME_KEY = "songName"
    val ARTIST_NAME_KEY = "artistName"
    val STATIONS_COUNT_KEY = "stationsCount"
    val STATION_ID_KEY = "stationId"
    val STATION_NAME_KEY = "stationName"
    val STATION_IMAGE_URL_KEY = "stationImageUrl"
    val BLURRED_IMAGE_KEY = "blurred-image"

    /**
     * Written by restore inside scope, so updates happen on the main thread.
     */
    var isPlayerStarted = false
    var isPlaying: Boolean = false
    var userId: String? = null
    var currentStationId: String? = null
    var songId: String? = null
    var songName: String? = null
    var artistName: String? = null
    var stations: ArrayList<Station> = arrayListOf()

    /**
     * SupervisorJob keeps one failed restore from cancelling the scope for later ones;
     * Main.immediate starts restore's body at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    var blurredImage: Bitmap? = null

    /**
     * Holds at most one listener; addListener replaces whatever was set before.
     */
    var onContextChangedListener: OnContextChangedListener? = null

    fun updateFrom(node: Node?) {
        // Asks only before a context carrying a user id has been restored; after that, and with a
        // null node, the call does nothing.
        if (node != null && userId == null) {
            Log.d("Request new context")
            Wearable.getMessageClient(JangoWearApplication.instance)
                .sendMessage(node.id, UPDATE_CONTEXT_PATH, UPDATE_CONTEXT_PATH.toByteArray())
        }
    }

    fun sendPlayPause(node: Node?) {
        // Without a node or before a user id is known, the command is dropped without any error.
        if (node != null && userId != null) {
            Log.d("Send play/pause")
            Wearable.getMessageClient(JangoWearApplication.instance)
                .sendMessage(node.id, PLAY_PAUSE_PATH, PLAY_PAUSE_PATH.toByteArray())
        }
    }

    fun sendThumbsUp(node: Node?) {
        if (node != null && userId != null) {
            Log.d("Send thumbs up")
            Wearable.getMessageClient(JangoWearApplication.instance)
                .sendMessage(node.id, THUMBS_UP_PATH, THUMBS_UP_PATH.toByteArray())
        }
    }

    fun sendThumbsDown(node: Node?) {
        if (node != null && userId != null) {
            Log.d("Send thumbs down")
            Wearable.getMessageClient(JangoWearApplication.instance)
                .sendMessage(node.id, THUMBS_DOWN_PATH, THUMBS_DOWN_PATH.toByteArray())
        }
    }

    fun sendSkip(node: Node?) {
        if (node != null && userId != null) {
            Log.d("Send skip event")
            Wearable.getMessageClient(JangoWearApplication.instance)
                .sendMessage(node.id, SKIP_PATH, SKIP_PATH.toByteArray())
        }
    }

    fun sendTuneIntoStation(node: Node?, stationId: String) {
        if (node != null && userId != null) {
            Log.d("Send tune into station [$stationId]")
            // Unlike the other commands, the payload is the station id encoded as UTF-8 rather
            // than the path.
            Wearable.getMessageClient(JangoWearApplication.instance)
                .sendMessage(node.id, TUNE_INTO_STATION_PATH, stationId.toByteArray())
        }
    }

    fun restore(dataMap: DataMap) {
        Log.d("Restore wear context")
        // Runs in a coroutine so the asset fetch can suspend; the caller returns before the fields
        // change.
        scope.launch {
            isPlayerStarted = dataMap.getBoolean(IS_PLAYER_STARTED_KEY)
            isPlaying = dataMap.getBoolean(IS_PLAYING_KEY)
            // A missing key yields null, which clears the earlier value.
            userId = dataMap.getString(USER_ID_KEY)
            currentStationId = dataMap.getString(CURRENT_STATION_ID_KEY)
            songId = dataMap.getString(SONG_ID_KEY)
            songName = dataMap.getString(SONG_NAME_KEY)
            artistName = dataMap.getString(ARTIST_NAME_KEY)
            val stationsCount = dataMap.getInt(STATIONS_COUNT_KEY)
            // A count of zero or a missing count keeps the previous list; a count of 3 replaces it
            // with indices 0 to 2.
            if (stationsCount > 0) {
                stations.clear()
                for (i in 0 until stationsCount) {
                    // toString turns a missing entry into the text "null" instead of a null value.
                    val station = Station(
                        dataMap.getString(STATION_ID_KEY + i).toString(),
                        dataMap.getString(STATION_NAME_KEY + i).toString(),
                        dataMap.getString(STATION_IMAGE_URL_KEY + i).toString()
                    )
                    stations.add(station)
                }
            }
            // Without the key, the image from an earlier restore stays in place.
            if (dataMap.containsKey(BLURRED_IMAGE_KEY)) {
                blurredImage =
                    loadBitmap(dataMap.getAsset(BLURRED_IMAGE_KEY))
            }
            Log.d("Context restored")
            // Fires only after every field, the image included, has been set; if the asset load
            // throws, the listener is not called.
            onContextChangedListener?.onContextChanged()
        }
    }

    suspend fun loadBitmap(asset: Asset?): Bitmap? {
        if (asset == null) return null

        // await suspends until the file descriptor task finishes and rethrows its failure into the
        // coroutine.
        val response = Wearable.getDataClient(JangoWearApplication.instance)
            .getFdForAsset(asset).await()

        // use closes the stream after decoding; decoding runs on the IO dispatcher, and
        // decodeStream returns null for data it cannot decode.
        return response.inputStream.use { inputStream ->
            withContext(Dispatchers.IO) {
                BitmapFactory.decodeStream(inputStream)
            }
        }
    }

    fun addListener(listener: OnContextChangedListener) {
        Log.d("Set onContextChangedListener")
        onContextChangedListener = listener
    }

    fun removeListener(listener: OnContextChangedListener) {
        Log.d("Remove onContextChangedListener")
        // Identity check, so removing an older listener does not clear one that replaced it.
        if (onContextChangedListener === listener) {
            onContextChangedListener = null
        }
    }

    /**
     * Java serialization into a byte array; any exception is logged and gives null.
     */
    private fun serialize(obj: Any?): ByteArray? {
        return try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
            objectOutputStream.writeObject(obj)
            byteArrayOutputStream.toByteArray()
        } catch (e: Exception) {
            Log.e("Error serializing object", e)
            null
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> deserialize(objData: ByteArray?): T? {
        // Null input and any read failure give null; the cast is unchecked, so a wrong T fails
        // later where the value is used.
        if (objData == null) return null
        return try {
            val byteArrayInputStream = ByteArrayInputStream(objData)
            val objectInputStream = ObjectInputStream(byteArrayInputStream)
            objectInputStream.readObject() as T?
        } catch (e: Exception) {
            Log.e("Error deserializing object", e)
            null
        }
    }

    interface OnContextChangedListener {
        fun onContextChanged()
    }
}
