/*
 * Fills each station row with its name, a circle-cropped Glide image and a playing indicator. Taps
 * on a row are forwarded to the listener only when it implements Listener.
 */
package com.evdelio.android.wear.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.evdelio.android.R
import com.evdelio.android.wear.service.Station
import com.evdelio.android.wear.service.WearContext
import com.evdelio.android.wear.util.Log

class StationsRecyclerViewAdapter(
    stations: ArrayList<Station>,
    layoutId: Int,
    listener: BaseRecyclerViewAdapter.BaseListener
) : BaseRecyclerViewAdapter<Station>(stations, layoutId, listener) {

    override fun bind(itemView: View, station: Station, position: Int, holder: BaseViewHolder) {
        val name = itemView.findViewById<TextView>(R.id.name)
        val image = itemView.findViewById<ImageView>(R.id.image)
        val isPlaying = itemView.findViewById<LottieAnimationView>(R.id.isPlaying)

        name.text = station.name
        name.contentDescription = station.name

        Glide.with(image.context)
            .load(station.imageUrl)
            .circleCrop()
            .placeholder(R.drawable.ic_stations)
            .into(image)

        // INVISIBLE keeps the indicator's space, so rows stay aligned whether or not the station
        // is the current one.
        isPlaying.visibility = if (station.id == WearContext.currentStationId) View.VISIBLE else View.INVISIBLE

        itemView.apply {
            // Holders are reused across positions, so the click handler is attached once and reads
            // holder.item and holder.layoutPosition at tap time, which reflect the latest bind
            // rather than this call's station.
            if (!hasOnClickListeners()) {
                setOnClickListener {
                    Log.d("Station selected: ${holder.item.name}")
                    // Any other BaseListener gets no callback, so taps only log.
                    if (listener is Listener) {
                        (listener as Listener).onStationClicked(holder.item, holder.layoutPosition)
                    }
                }
            }
        }
    }

    interface Listener : BaseRecyclerViewAdapter.BaseListener {
        fun onStationClicked(station: Station, position: Int)
    }
}
