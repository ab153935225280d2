package com.evdelio.android.service;

import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

/**
 * Handles the song response that starts shuffle play over the given stations.
 */
class ApiClient$23 implements ApiClient.ResponseListener<Song> {
   final ArrayList val$shuffleStations;
   final ApiClient.ResponseListener listener;
   final ApiClient this$0;

   ApiClient$23(ApiClient client, ArrayList shuffleStations, ApiClient.ResponseListener listener) {
      this.this$0 = client;
      this.val$shuffleStations = shuffleStations;
      this.listener = listener;
   }

   @Override
   public void onFailure2(String message, int code) {
      if (this.listener != null) {
         this.listener.onFailure2(message, code);
      }

   }

   @Override
   public void onSuccess(Song song) {
      // The shuffle list is stored only if bands is loaded; otherwise it is dropped silently.
      if (ApiClient.getService(this.this$0).state.bands != null) {
         ApiClient.getService(this.this$0).state.bands.ShuffleStations = this.val$shuffleStations;
      }

      // Shuffle is switched on even when the response carries no song or station.
      ApiClient.getService(this.this$0).state.shuffle = true;
      if (song != null && song.Station != null) {
         ApiClient.getService(this.this$0).state.currentSong = song;
         ApiClient.getService(this.this$0).state.currentStation = song.Station;
         ApiClient.getService(this.this$0).state.currentStation.tunedIn = true;
         this.this$0.loadStations(null);
         // Set through setShuffle after the direct field write, presumably for its side effects.
         // Both writes are kept.
         ApiClient.getService(this.this$0).state.setShuffle(true);
         Log.debug("Download album image");
         RetryManager manager = new RetryManager(2, 0, 0, 500);
         manager.setListener(new ApiClient$23$1(this));
         manager.scheduleAttempt(new ApiClient$23$2(this, song, manager));
      } else if (this.listener != null) {
         // Unlike the other handlers, a missing station is reported as success with the song,
         // which may be null.
         this.listener.onSuccess(song);
      }

   }
}
