/*
 * Receives Wearable Data Layer callbacks for the watch app. When a data item whose path is
 * WearContext.UPDATE_CONTEXT_PATH changes, its DataMap is passed to WearContext.restore. Message
 * and capability events are only logged and then passed on to the base class.
 */
package com.evdelio.android.wear.service

import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import com.evdelio.android.wear.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class JangoWearableListenerService : WearableListenerService() {
    /**
     * The lazy delegate defers client creation until first access, after the service has its
     * Context.
     */
    private val messageClient : MessageClient by lazy { Wearable.getMessageClient(this) }
    private val dataClient : DataClient by lazy { Wearable.getDataClient(this) }

    /**
     * With a SupervisorJob, one failed child coroutine does not cancel the others; the scope lives
     * until onDestroy.
     */
    private val scope : CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        Log.d("onDataChanged")
        super.onDataChanged(dataEvents)

        // A buffer can hold several events; each one at the context path is restored in turn, and
        // events at other paths are skipped.
        dataEvents.forEach { event ->
            if (event.dataItem.uri.path == WearContext.UPDATE_CONTEXT_PATH) {
                Log.d("Context updated")
                val dataMap = DataMapItem.fromDataItem(event.dataItem).dataMap
                WearContext.restore(dataMap)
            }
        }
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        Log.d("onMessageReceived")
        super.onMessageReceived(messageEvent)
    }

    override fun onCapabilityChanged(capabilityInfo: CapabilityInfo) {
        Log.d("onCapabilityChanged")
        super.onCapabilityChanged(capabilityInfo)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops any coroutine it still runs once the service is gone.
        scope.cancel()
    }
}
