package com.evdelio.android.service;

import com.evdelio.android.core.events.SongRequestCompletedEvent;

import de.greenrobot.event.EventBus;

/**
 * Completion step after the image download succeeded: counts the play, broadcasts
 * SongRequestCompletedEvent, then reports the song.
 */
class ApiClient$20$2$1 implements Runnable {
   final ApiClient$20$2 this$2;

   ApiClient$20$2$1(ApiClient$20$2 outer) {
      this.this$2 = outer;
   }

   @Override
   public void run() {
      ApiClient.getService(this.this$2.this$1.this$0).playCounter.increment();
      EventBus.c().j(new SongRequestCompletedEvent());
      if (this.this$2.this$1.listener != null) {
         this.this$2.this$1.listener.onSuccess(this.this$2.val$song);
      }

   }
}
