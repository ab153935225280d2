package com.evdelio.android.service;

import com.evdelio.android.core.events.RequestFailedEvent;
import com.evdelio.android.util.Log;

/**
 * Handles the retry prompt raised when a request failed with no HTTP response at all.
 */
class ApiClient$3$1 implements RequestFailedEvent.Listener {
    final ApiClient$3 this$1;
    final String val$errorMessage;

    ApiClient$3$1(ApiClient$3 this$1, String errorMessage) {
        this.this$1 = this$1;
        this.val$errorMessage = errorMessage;
    }

    @Override
    public void onRetry() {
        Log.debug("Retry request '" + this.this$1.val$actionName + "'");
        // Retry re-sends the same action, params, return type and listener, so a later result
        // reaches the original listener.
        ApiClient.sendRequest(this.this$1.this$0, this.this$1.val$actionName, this.this$1.val$returnType, this.this$1.val$params, this.this$1.val$isAuthenticationRequired, this.this$1.val$listener);
    }

    @Override
    public void onCancel() {
        Log.debug("Cancel request '" + this.this$1.val$actionName + "'");
        if (this.this$1.val$listener != null) {
            // Cancel reports the stored connectivity message with code 500, as there is no
            // response code here.
            ApiClient.getDeliveryExecutor(this.this$1.this$0).execute(this.this$1.this$0.new ResponseDeliveryRunnable(this.this$1.val$listener, this.val$errorMessage, 500));
        }
    }
}
