package com.evdelio.android.service;

import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.util.Log;

/**
 * Handler tagged with requestId. Every callback is dropped once a later song request supersedes
 * it.
 */
class ApiClient$21 implements ApiClient.ResponseListener<Song> {
   final int val$requestId;
   final ApiClient.ResponseListener listener;
   final ApiClient this$0;

   ApiClient$21(ApiClient client, int requestId, ApiClient.ResponseListener listener) {
      this.this$0 = client;
      this.val$requestId = requestId;
      this.listener = listener;
   }

   @Override
   public void onFailure2(String message, int code) {
      if (!ApiClient.isSongRequestSuperseded(this.this$0, this.val$requestId) && this.listener != null) {
         this.listener.onFailure2(message, code);
      }

   }

   @Override
   public void onProgress(int progress) {
      if (!ApiClient.isSongRequestSuperseded(this.this$0, this.val$requestId) && this.listener != null) {
         this.listener.onProgress(progress);
      }

   }

   @Override
   public void onSuccess(Song song) {
      // A superseded response changes no state at all. The current song and station stay with the
      // newer request.
      if (!ApiClient.isSongRequestSuperseded(this.this$0, this.val$requestId)) {
         ApiClient.getService(this.this$0).state.currentSong = song;
         // Nothing here checks song for null, so a null song fails at this line.
         ApiClient.getService(this.this$0).state.currentStation = song.Station;
         // Stations reload only in shuffle mode, where the station can change from song to song.
         if (ApiClient.getService(this.this$0).state.shuffle) {
            this.this$0.loadStations(null);
         }

         // Static counter shared by all ApiClient instances. It is incremented before the image is
         // ready.
         ++ApiClient.pendingCount;
         // A missing notification keeps the previous one rather than clearing it.
         if (song.Notification != null) {
            ApiClient.getService(this.this$0).state.notification = song.Notification;
         }

         Log.debug("Download album image");
         RetryManager manager = new RetryManager(2, 0, 0, 500);
         manager.setListener(new ApiClient$21$1(this));
         manager.scheduleAttempt(new ApiClient$21$2(this, song, manager));
      }

   }
}
