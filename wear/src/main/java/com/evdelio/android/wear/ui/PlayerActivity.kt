/*
 * Shows the current song, artist, blurred background and play/pause state held in WearContext, and
 * passes the four control buttons on to WearContext as requests addressed to the inherited
 * androidPhoneNodeWithApp. The activity listens to WearContext only between onResume and onPause,
 * and every onContextChanged call redraws the whole screen through update(). A change made while
 * the activity is paused is still shown, because onResume calls update() itself. The background is
 * an image switcher whose factory builds cropped, full-size ImageViews, so each update fades the
 * old image out and the new one in.
 */
package com.evdelio.android.wear.ui

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import com.evdelio.android.R
import com.evdelio.android.databinding.ActivityPlayerBinding
import com.evdelio.android.wear.service.WearContext
import com.evdelio.android.wear.util.Log

class PlayerActivity : NavigationDrawerActivity(),
    WearContext.OnContextChangedListener {

    private lateinit var binding: ActivityPlayerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // binding is lateinit, so it must be set here before update() first reads it; that first
        // read happens in onResume, which runs after onCreate.
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.playPause.setOnClickListener {
            playPauseButtonClicked()
        }
        binding.thumbsUp.setOnClickListener {
            thumbsUpButtonClicked()
        }
        binding.thumbsDown.setOnClickListener {
            thumbsDownButtonClicked()
        }
        binding.skip.setOnClickListener {
            skipButtonClicked()
        }

        // Setup crossfade animation for up to two images
        val inFromAnimation = AnimationUtils.loadAnimation(
            this,
            android.R.anim.fade_in
        )
        // Both animations use 400 ms, so the incoming image fades in while the outgoing one fades
        // out over the same span.
        inFromAnimation.duration = 400
        val outToAnimation = AnimationUtils.loadAnimation(
            this,
            android.R.anim.fade_out
        )
        outToAnimation.duration = 400

        with (binding.backgroundSwitcher) {
            // The first image shown appears at once rather than fading in from an empty switcher.
            setAnimateFirstView(false)
            setInAnimation(inFromAnimation)
            setOutAnimation(outToAnimation)
            // The switcher calls this factory to build the two child views it alternates between;
            // the factory must be set before setImageDrawable is used in update().
            setFactory {
                val result = ImageView(this@PlayerActivity)
                result.scaleType = ImageView.ScaleType.CENTER_CROP
                result.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                return@setFactory result
            }
        }

        initNavigationDrawer(binding.topNavigationDrawer)
    }

    override fun onPause() {
        super.onPause()
        // Unregister the listener for context changes.
        WearContext.removeListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Register the listener for context changes.
        WearContext.addListener(this)
        // No callbacks arrive while paused, so the screen is redrawn right away to catch up on any
        // state that changed in the meantime.
        update()
    }

    override fun onContextChanged() {
        Log.d("onContextChanged")
        update()
    }

    /**
     * Updates the UI to reflect the current state.
     */
    private fun update() {
        binding.songName.text = WearContext.songName
        binding.artistName.text = WearContext.artistName
        // Each call hands the switcher a new drawable and starts the crossfade, even when only the
        // song text changed and the image is the same.
        binding.backgroundSwitcher.setImageDrawable(
            BitmapDrawable(resources,
                WearContext.blurredImage)
        )
        // The icon shows the action a tap will perform: a pause icon while playing and a play icon
        // while stopped, with a matching spoken description.
        if (WearContext.isPlaying) {
            binding.playPause.setImageResource(R.drawable.player_pause)
            binding.playPause.contentDescription = getString(R.string.pause)
        } else {
            binding.playPause.setImageResource(R.drawable.player_play)
            binding.playPause.contentDescription = getString(R.string.play)
        }
    }

    /**
     * Sends the play/pause request to the phone node.
     */
    private fun playPauseButtonClicked() {
        // None of the button handlers change the UI themselves; the screen changes only when
        // WearContext later reports a change through onContextChanged.
        WearContext.sendPlayPause(androidPhoneNodeWithApp)
    }

    private fun thumbsUpButtonClicked() {
        WearContext.sendThumbsUp(androidPhoneNodeWithApp)
    }

    private fun thumbsDownButtonClicked() {
        WearContext.sendThumbsDown(androidPhoneNodeWithApp)
    }

    private fun skipButtonClicked() {
        WearContext.sendSkip(androidPhoneNodeWithApp)
    }

}
