/*
 * Scales each row of a curved wearable list by how far the row's centre sits from the list's
 * vertical middle, capping the shrink.
 */
package com.evdelio.android.wear.util

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.wear.widget.WearableLinearLayoutManager
import kotlin.math.abs
import kotlin.math.min

/** How far from the centre (as a part of the list's height) a row keeps shrinking. */
private const val MAX_ICON_PROGRESS = 0.65f

/**
 * Shrinks each row of a curved list by its distance from the vertical centre, so the row in the
 * middle is shown at full size.
 */
class CustomScrollingLayoutCallback : WearableLinearLayoutManager.LayoutCallback() {

    override fun onLayoutFinished(child: View, parent: RecyclerView) {
        // A zero height would make the divisions below give infinite or NaN scales.
        if (parent.height == 0) return
        val centerOffset = child.height.toFloat() / 2.0f / parent.height.toFloat()
        val yRelativeToCenterOffset = child.y / parent.height + centerOffset
        // With a parent height of 200 and a child height of 40, a child at y=80 gives 0.1+0.4=0.5,
        // so progress is 0 and the scale is 1; at y=0 it gives 0.1, so the scale is 0.6; the cap
        // keeps the scale at 0.35 or above.
        val progressToCenter = min(abs(0.5f - yRelativeToCenterOffset), MAX_ICON_PROGRESS)
        child.scaleX = 1 - progressToCenter
        child.scaleY = 1 - progressToCenter
    }
}
