/*
 * Hosts the shared watch-side plumbing for activities that depend on a paired phone running the
 * companion app: it creates Wearable clients in onCreate, attaches data, message and capability
 * listeners while resumed, and detaches them on pause. On each resume it queries for the companion
 * capability, and onCapabilityChanged records the first advertising node in
 * androidPhoneNodeWithApp and forwards it to WearContext. If no node is found, any activity other
 * than SplashActivity is replaced by SplashActivity. Subclasses can call openAppInStoreOnPhone to
 * open the store page on an Android or iOS phone, with a success or failure overlay.
 */
package com.evdelio.android.wear.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.annotation.MainThread
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.wear.phone.interactions.PhoneTypeHelper
import androidx.wear.remote.interactions.RemoteActivityHelper
import androidx.wear.widget.ConfirmationOverlay

import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.Wearable
import com.evdelio.android.wear.service.WearContext

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.tasks.await

open class BaseActivity : AppCompatActivity(), DataClient.OnDataChangedListener, MessageClient.OnMessageReceivedListener,
    CapabilityClient.OnCapabilityChangedListener {

    companion object {
        @JvmStatic
        val ANDROID_MARKET_APP_URI = "market://details?id=com.evdelio.android"
        @JvmStatic
        val APP_STORE_APP_URI = "https://itunes.apple.com/us/app/jango-radio-mobile/id416867919?mt=8"
    }

    /**
     * Assigned in onCreate, so touching these before super.onCreate has run in a subclass throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var capabilityClient: CapabilityClient
    protected lateinit var nodeClient: NodeClient
    protected lateinit var remoteActivityHelper: RemoteActivityHelper

    /**
     * Null until a capability result arrives, and reset to null whenever a result lists no nodes.
     */
    protected var androidPhoneNodeWithApp: Node? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        capabilityClient = Wearable.getCapabilityClient(this)
        nodeClient = Wearable.getNodeClient(this)
        remoteActivityHelper = RemoteActivityHelper(this)
    }

    /*
     * Data/Capability/Message Clients
     */

    override fun onPause() {
        // Listeners are removed here and re-added in onResume, so callbacks reach the activity
        // only while it is in the foreground.
        super.onPause()

        // A failing Wearable call is printed and ignored, so pausing continues even when the API
        // is unavailable.
        try {
            Wearable.getDataClient(this).removeListener(this)
            Wearable.getMessageClient(this).removeListener(this)
            Wearable.getCapabilityClient(this).removeListener(this)
        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()

        try {
            Wearable.getDataClient(this).addListener(this)
            Wearable.getMessageClient(this).addListener(this)
            Wearable.getCapabilityClient(this).addListener(
                this,
                Uri.parse("wear://"),
                CapabilityClient.FILTER_REACHABLE
            )
        } catch (exc: Exception) {
            exc.printStackTrace()
        }

        // Runs after the listeners are attached, and the query result is delivered by a direct
        // call to onCapabilityChanged.
        lifecycleScope.launch {
            checkIfPhoneHasApp() //This triggers the listener
        }
    }

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        com.evdelio.android.wear.util.Log.d("onDataChanged")
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        com.evdelio.android.wear.util.Log.d("onMessageReceived")
    }

    /*
     * Capability Client
     */

    override fun onCapabilityChanged(capabilityInfo: CapabilityInfo) {
        com.evdelio.android.wear.util.Log.d("onCapabilityChanged(): ${capabilityInfo.name}  -  ${capabilityInfo.nodes}")
        // With several advertising nodes, only the first in the returned set is kept.
        androidPhoneNodeWithApp = capabilityInfo.nodes.firstOrNull()
        // The class-name check keeps SplashActivity from relaunching itself in a loop when it
        // finds no phone.
        if (androidPhoneNodeWithApp == null && javaClass.simpleName != "SplashActivity") {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
        // Runs even when finish was just called, so WearContext receives the null node too.
        WearContext.updateFrom(androidPhoneNodeWithApp)
    }

    /**
     * Asynchronously finds a device (wearable or mobile) that has the
     * "jango_mobile_app" capability. Once found, [onCapabilityChanged] is invoked.
     */
    @MainThread
    protected open suspend fun checkIfPhoneHasApp() {
        com.evdelio.android.wear.util.Log.d("checkIfPhoneHasApp()")
        try {
            // await suspends until the Task from the Play services client completes, and throws if
            // the Task fails.
            val capabilityInfo = capabilityClient.getCapability(
                "jango_mobile_app",
                CapabilityClient.FILTER_ALL
            ).await()

            com.evdelio.android.wear.util.Log.d("Capability request succeeded.")
            // Delivers the result on the main thread, matching how the listener callback is used.
            withContext(Dispatchers.Main) {
                onCapabilityChanged(capabilityInfo)
            }
        } catch (cancellation: CancellationException) {
            //No-op
        } catch (throwable: Throwable) {
            // Any failure only logs, so androidPhoneNodeWithApp keeps whatever value it had
            // before.
            com.evdelio.android.wear.util.Log.d("Capability request failed to return any results.")
        }
    }

    /**
     * Opens the Google Play store or Apple app store page for app on the phone.
     */
    @MainThread
    protected fun openAppInStoreOnPhone() {
        com.evdelio.android.wear.util.Log.d("openAppInStoreOnPhone()")

        val intent: Intent
        // The phone type decides which store URI the intent opens, and only Android and iOS are
        // handled.
        when (PhoneTypeHelper.getPhoneDeviceType(applicationContext)) {
            PhoneTypeHelper.DEVICE_TYPE_ANDROID -> {
                com.evdelio.android.wear.util.Log.d("\tDEVICE_TYPE_ANDROID")
                intent = Intent(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData(Uri.parse(ANDROID_MARKET_APP_URI))
            }
            PhoneTypeHelper.DEVICE_TYPE_IOS -> {
                com.evdelio.android.wear.util.Log.d("\tDEVICE_TYPE_IOS")
                intent = Intent(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData(Uri.parse(APP_STORE_APP_URI))
            }
            else -> {
                com.evdelio.android.wear.util.Log.d("\tDEVICE_TYPE_ERROR_UNKNOWN")
                // Unknown phone type: nothing is sent and no overlay is shown.
                return
            }
        }

        // The coroutine is tied to the activity lifecycle, so it is cancelled if the activity is
        // destroyed while awaiting.
        lifecycleScope.launch {
            try {
                // startRemoteActivity returns a ListenableFuture, awaited through the guava
                // coroutine extension.
                remoteActivityHelper.startRemoteActivity(intent).await()
                // The default overlay type is used to signal that the request reached the phone.
                ConfirmationOverlay().showOn(this@BaseActivity)
            } catch (cancellation: CancellationException) {
                // Request was cancelled normally
                throw cancellation
            } catch (throwable: Throwable) {
                // Any non-cancellation error shows the failure animation instead of propagating.
                ConfirmationOverlay().setType(ConfirmationOverlay.FAILURE_ANIMATION).showOn(this@BaseActivity)
            }
        }
    }
}
