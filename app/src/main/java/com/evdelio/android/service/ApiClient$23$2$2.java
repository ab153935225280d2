package com.evdelio.android.service;

import com.evdelio.android.core.events.SongRequestCompletedEvent;

import de.greenrobot.event.EventBus;

/**
 * Completion step after falling back to bundled images. It does the same as the success path, so
 * callers cannot tell the two apart.
 */
class ApiClient$23$2$2 implements Runnable {
   final ApiClient$23$2 this$2;

   ApiClient$23$2$2(ApiClient$23$2 outer) {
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
