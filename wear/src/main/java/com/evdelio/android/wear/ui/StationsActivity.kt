/*
 * Lists WearContext.stations in a wearable recycler list and tunes into the station the user taps.
 * Tapping the current station opens PlayerActivity at once. Tapping another station sends a tune
 * request to the phone node, and PlayerActivity opens only when a message on
 * TUNE_INTO_STATION_COMPLETE_PATH arrives. Whether the list or the empty view is shown is decided
 * once in onCreate, from the number of stations at that moment.
 */
package com.evdelio.android.wear.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.wear.widget.WearableLinearLayoutManager
import com.google.android.gms.wearable.MessageEvent
import com.evdelio.android.R
import com.evdelio.android.databinding.ActivityStationsBinding
import com.evdelio.android.wear.adapters.StationsRecyclerViewAdapter
import com.evdelio.android.wear.service.Station
import com.evdelio.android.wear.service.WearContext
import com.evdelio.android.wear.util.CustomScrollingLayoutCallback
import com.evdelio.android.wear.util.Log

class StationsActivity : NavigationDrawerActivity(),
    StationsRecyclerViewAdapter.Listener {

    private lateinit var binding: ActivityStationsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityStationsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // For an empty station list (size 0), the no-stations message replaces the list; this is
        // not checked again later.
        if (WearContext.stations.size <= 0) {
            binding.stationsRecyclerView.visibility = View.GONE
            binding.noStations.visibility = View.VISIBLE
        } else {
            binding.stationsRecyclerView.visibility = View.VISIBLE
            binding.noStations.visibility = View.GONE
        }

        // Set up the recycler view
        with (binding.stationsRecyclerView) {
            // Centring edge items lets the first and last rows scroll to the middle of a round
            // screen.
            isEdgeItemsCenteringEnabled = true
            // Allows scrolling with a circular finger motion near the screen edge.
            isCircularScrollingGestureEnabled = true

            layoutManager = WearableLinearLayoutManager(this@StationsActivity,
                CustomScrollingLayoutCallback()
            )

            // The adapter reports taps back through this activity, which is its Listener.
            adapter = StationsRecyclerViewAdapter(
                WearContext.stations,
                R.layout.item_station,
                this@StationsActivity)
        }

        initNavigationDrawer(binding.topNavigationDrawer)
    }

    override fun onStationClicked(station: Station, position: Int) {
        Log.d("Station $position selected")
        // For example, if currentStationId is 7 and the tapped station's id is 7, the player opens
        // without sending anything; any other id sends a tune request and waits for it to
        // complete.
        if (station.id == WearContext.currentStationId) {
            startActivity(Intent(this, PlayerActivity::class.java))
        } else {
            WearContext.sendTuneIntoStation(androidPhoneNodeWithApp, station.id)
        }
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        Log.d("onMessageReceived")
        // The base handler runs first, before the path check below.
        super.onMessageReceived(messageEvent)
        if (messageEvent.path == WearContext.TUNE_INTO_STATION_COMPLETE_PATH) {
            // Each completion message starts a new PlayerActivity, so two such messages open it
            // twice.
            startActivity(Intent(this, PlayerActivity::class.java))
        }
    }

}
