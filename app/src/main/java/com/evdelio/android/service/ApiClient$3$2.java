package com.evdelio.android.service;

import com.evdelio.android.core.events.RequestFailedEvent;
import com.evdelio.android.util.Log;

import okhttp3.Response;

/**
 * Handles the retry prompt raised after an unsuccessful HTTP response; the response is kept only
 * for its status code.
 */
class ApiClient$3$2 implements RequestFailedEvent.Listener {
    final ApiClient$3 this$1;
    final String val$errorMessage;
    final Response val$response;

    ApiClient$3$2(ApiClient$3 this$1, String errorMessage, Response response) {
        this.this$1 = this$1;
        this.val$errorMessage = errorMessage;
        this.val$response = response;
    }

    @Override
    public void onRetry() {
        Log.debug("Retry request '" + this.this$1.val$actionName + "'");
        // Retry re-sends the same request, so the original listener can receive a second callback.
        ApiClient.sendRequest(this.this$1.this$0, this.this$1.val$actionName, this.this$1.val$returnType, this.this$1.val$params, this.this$1.val$isAuthenticationRequired, this.this$1.val$listener);
    }

    @Override
    public void onCancel() {
        Log.debug("Cancel request '" + this.this$1.val$actionName + "'");
        if (this.this$1.val$listener != null) {
            // code() comes from the status line, so it is still readable after the body was
            // closed.
            ApiClient.getDeliveryExecutor(this.this$1.this$0).execute(this.this$1.this$0.new ResponseDeliveryRunnable(this.this$1.val$listener, this.val$errorMessage, this.val$response.code()));
        }
    }
}
