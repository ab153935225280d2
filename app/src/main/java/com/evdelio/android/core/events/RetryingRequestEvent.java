/*
 * Pairs a public retry count with a privately held request object, both set once.
 */
package com.evdelio.android.core.events;

public class RetryingRequestEvent {

    public int retryCount;
    private Object request;

    public RetryingRequestEvent(int retryCount, Object request) {
        this.retryCount = retryCount;
        this.request = request;
    }
}
