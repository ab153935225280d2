package com.evdelio.android.service;

import com.evdelio.android.util.Log;

/**
 * Retry listener for the artist image download. It always asks for another attempt and only logs
 * when the manager gives up.
 */
class ApiClient$21$1 implements RetryManager.Listener {
   final ApiClient$21 this$1;

   ApiClient$21$1(ApiClient$21 outer) {
      this.this$1 = outer;
   }

   @Override
   public boolean shouldRetry(RetryManager manager) {
      Log.debug("onFailure: " + manager.toString());
      return true;
   }

   @Override
   public void onGiveUp(RetryManager manager) {
      Log.debug("onSuccess: " + manager.toString());
   }
}
