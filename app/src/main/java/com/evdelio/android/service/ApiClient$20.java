package com.evdelio.android.service;

import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.util.Log;

/**
 * Handles a song response that also tunes in a station. Without a Station, the listener gets a
 * failure instead.
 */
class ApiClient$20 implements ApiClient.ResponseListener<Song> {
   final ApiClient.ResponseListener listener;
   final ApiClient this$0;

   ApiClient$20(ApiClient client, ApiClient.ResponseListener listener) {
      this.this$0 = client;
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
      // Null song or null Station is reported as "Station not found" with code 500.
      if (song != null && song.Station != null) {
         ApiClient.getService(this.this$0).state.currentSong = song;
         ApiClient.getService(this.this$0).state.currentStation = song.Station;
         ApiClient.getService(this.this$0).state.currentStation.tunedIn = true;
         // Reloads stations so the newly tuned station shows in the list.
         this.this$0.loadStations(null);
         Log.debug("Download album image");
         // Constructor arguments are passed through as they stand; they bound how often the
         // download below runs.
         RetryManager manager = new RetryManager(2, 0, 0, 500);
         manager.setListener(new ApiClient$20$1(this));
         manager.scheduleAttempt(new ApiClient$20$2(this, song, manager));
      } else if (this.listener != null) {
         this.listener.onFailure2("Station not found", 500);
      }

   }
}
