/*
 * Chooses the watch's first screen. If a phone node with the app is known and WearContext holds a
 * user id, it opens StationsActivity and closes itself. Otherwise it shows the logo and sign-in
 * label, and adds the install button when no phone with the app was found. updateUi runs on
 * resume, on each context change and after the inherited phone check, so the screen follows
 * whichever of these happens last.
 */
package com.evdelio.android.wear.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.evdelio.android.databinding.ActivitySplashBinding
import com.evdelio.android.wear.service.WearContext
import com.evdelio.android.wear.util.Log

class SplashActivity : BaseActivity(),
    WearContext.OnContextChangedListener {

    private lateinit var binding: ActivitySplashBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.remoteInstallButton.setOnClickListener {
            openAppInStoreOnPhone()
        }
    }

    override fun onPause() {
        super.onPause()
        WearContext.removeListener(this)
    }

    override fun onResume() {
        super.onResume()
        WearContext.addListener(this)
        updateUi()
    }

    override suspend fun checkIfPhoneHasApp() {
        super.checkIfPhoneHasApp()
        // Runs only after the base check has finished, so updateUi sees the node it looked up.
        updateUi()
    }

    override fun onContextChanged() {
        Log.d("onContextChanged")
        updateUi()
    }

    private fun updateUi() {
        if (androidPhoneNodeWithApp != null) {
            Log.d("Installed")
            binding.remoteInstallButton.visibility = View.INVISIBLE
            // A null userId means the phone has not signed in yet, so the splash stays on screen
            // and waits for a context change.
            if (WearContext.userId == null) {
                Log.d("User is not logged in")
                binding.jangoLogo.visibility = View.VISIBLE
                binding.signInLabel.visibility = View.VISIBLE
            } else {
                Log.d("User logged in. Loading stations activity")
                startActivity(Intent(this, StationsActivity::class.java))
                // Closing the splash means Back from the stations list does not return here.
                finish()
            }
        } else {
            Log.d("Missing")
            binding.jangoLogo.visibility = View.VISIBLE
            binding.signInLabel.visibility = View.VISIBLE
            binding.remoteInstallButton.visibility = View.VISIBLE
        }
    }
}
