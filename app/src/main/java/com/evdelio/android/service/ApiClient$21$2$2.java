package com.evdelio.android.service;

import com.evdelio.android.core.events.SongRequestCompletedEvent;

import de.greenrobot.event.EventBus;

/**
 * Fallback completion, guarded by the same supersede check so a late download does not report an
 * outdated song.
 */
class ApiClient$21$2$2 implements Runnable {
   final ApiClient$21$2 this$2;

   ApiClient$21$2$2(ApiClient$21$2 outer) {
      this.this$2 = outer;
   }

   @Override
   public void run() {
      if (!ApiClient.isSongRequestSuperseded(this.this$2.this$1.this$0, this.this$2.this$1.val$requestId)) {
         ApiClient.getService(this.this$2.this$1.this$0).playCounter.increment();
         EventBus.c().j(new SongRequestCompletedEvent());
         if (this.this$2.this$1.listener != null) {
            this.this$2.this$1.listener.onSuccess(this.this$2.val$song);
         }

      }
   }
}
