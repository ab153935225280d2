/*
 * Adds a two-entry navigation drawer to watch activities, with Stations and Player entries whose
 * titles and icons come from parallel arrays in the adapter. Selecting an entry starts the
 * matching activity unless that activity is already the current one.
 */
package com.evdelio.android.wear.ui

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.MenuItem

import androidx.core.content.res.ResourcesCompat
import androidx.wear.widget.drawer.WearableNavigationDrawerView

import com.evdelio.android.R
import com.evdelio.android.wear.JangoWearApplication

abstract class NavigationDrawerActivity : BaseActivity(), MenuItem.OnMenuItemClickListener {

    fun initNavigationDrawer(navigationDrawerView: WearableNavigationDrawerView) {
        navigationDrawerView.setAdapter(NavigationDrawerAdapter())
        navigationDrawerView.addOnItemSelectedListener {
            com.evdelio.android.wear.util.Log.d("Navigation drawer #$it selected")
            openActivity(it)
        }
        // Briefly peeks the drawer so the user sees that it exists.
        navigationDrawerView.controller.peekDrawer()
    }

    private fun openActivity(position: Int) {
        // Positions follow the adapter arrays: 0 is Stations, 1 is Player, and any other position
        // is ignored.
        val activityClass = when (position) {
            0 -> StationsActivity::class.java
            1 -> PlayerActivity::class.java
            else -> null
        }
        // The current class is compared by simple name, so choosing Player while in PlayerActivity
        // starts nothing.
        if (activityClass != null && this::class.simpleName != activityClass.simpleName) {
            startActivity(Intent(this, activityClass))
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        com.evdelio.android.wear.util.Log.d("menuItem '${menuItem.title}' selected")
        // Returning true marks every menu click as handled.
        return true
    }

    class NavigationDrawerAdapter : WearableNavigationDrawerView.WearableNavigationDrawerAdapter() {
        /**
         * Indexes must stay aligned with drawables and with the positions in openActivity.
         */
        private val titles = arrayOf("Stations", "Player")
        private val drawables = arrayOf(
            R.drawable.ic_station_history,
            R.drawable.ic_player
        )

        override fun getItemText(pos: Int): CharSequence {
            return titles[pos]
        }

        override fun getItemDrawable(pos: Int): Drawable {
            // Uses application resources with no theme, and !! throws if the drawable cannot be
            // loaded.
            return ResourcesCompat.getDrawable(
                JangoWearApplication.instance.resources,
                drawables[pos], null
            )!!
        }

        /**
         * The count comes from titles, so drawables must have at least as many entries.
         */
        override fun getCount(): Int {
            return titles.size
        }
    }
}
