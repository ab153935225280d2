/*
 * Retries OkHttp calls that fail with an exception or a status above 500, waiting a random 4 to 7
 * seconds between attempts. Another thread can cut a wait short with cancel(). Each wait is
 * announced by posting a RetryingRequestEvent that carries the delay and waitLock. cancel() sets
 * the canceled flag and then notifies waitLock, after which the waiting intercept returns a
 * synthetic 410 response instead of retrying.
 */
package com.evdelio.android.service;

import com.evdelio.android.core.events.RetryingRequestEvent;
import com.evdelio.android.util.Log;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.concurrent.ThreadLocalRandom;

import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class JangoInterceptor implements Interceptor {

    public final Object waitLock = new Object();

    // volatile: set from another thread by cancel()
    private volatile boolean canceled = false;

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The flag is cleared at the start of every intercept, so a cancel() from an earlier call
        // does not stop this one.
        canceled = false;
        int retries = 0;
        // Two retries allow at most three attempts; for example 503, 503, 503 waits twice and then
        // returns the third 503, while a 500 on the first try is returned at once.
        int MAX_RETRIES = 2;
        IOException ioException = null;
        Response response = null;

        final Request originalRequest = chain.request();

        while (true) {
            try {
                response = chain.proceed(originalRequest);

            } catch (IOException e) {
                ioException = e;
                Log.error("Error getting response", e);
                response = null;

            } catch (Exception e) {
                Log.error("Error getting response", e);
                ioException = new IOException(e);
                response = null;
            }

            // Canceled call without a response: rethrow immediately, don't retry or wait
            if (response == null && chain.call().isCanceled()) {
                throw ioException;
            }

            // Only responses with a status code above 500 are retried
            if (response != null && (response.code() < 500 || response.code() == 500)) {
                break;
            }

            if (retries < MAX_RETRIES) {

                if (response != null) {
                    // The discarded response is closed so its body and connection are released
                    // before the next attempt.
                    response.close();
                }

                // nextInt(3001) yields 0 to 3000, so the delay is 4000 to 7000 ms.
                int timeout = ThreadLocalRandom.current().nextInt(3001) + 4000;

                Log.debug("Request is not successful - " +
                        "thread=[" + Thread.currentThread().getId() + "] " +
                        " retries=" + retries +
                        "  next in " + timeout + "ms " +
                        " url=" + originalRequest.url().toString());

                synchronized (waitLock) {
                    try {
                        // Announce the pending retry
                        EventBus.getDefault().post(new RetryingRequestEvent(timeout, waitLock));

                        // wait releases waitLock while sleeping, which lets cancel() enter its
                        // synchronized block and wake this thread early.
                        waitLock.wait(timeout);
                        if (canceled) {
                            Log.debug("Request canceled. Returning 410" +
                                    " (thread=[" + Thread.currentThread().getName() + "])" +
                                    "  url=" + originalRequest.url().toString());

                            // Return a synthetic 410 response
                            Response.Builder builder = new Response.Builder();
                            builder.request(originalRequest)
                                    .protocol(Protocol.HTTP_1_1)
                                    .code(410)
                                    .message("Request is not successful")
                                    .body(ResponseBody.create(null, "Request is not successful"));
                            return builder.build();
                        }
                    } catch (InterruptedException e) {
                        // An interrupted wait is turned into an IOException, the only checked
                        // exception intercept may throw.
                        throw new IOException(e);
                    }
                    retries++;
                }

            } else {
                Log.debug("Request failed after " + retries + " retries" +
                        " - url=" + originalRequest.url().toString());
                if (response != null) {
                    // as fallback, return the unsuccessful response
                    break;
                } else {
                    // All retries have failed and there is no response
                    throw ioException;
                }
            }
        }

        return response;
    }

    /**
     * Uses notify, so at most one thread waiting on waitLock is woken; with no wait pending it
     * only leaves canceled set, which the next intercept clears.
     */
    public void cancel() {
        try {
            Log.debug("Cancel request" +
                    " (thread=[" + Thread.currentThread().getName() + "])");

            // It's important that canceled is set _before_ waking up the
            // interceptor so that it knows to stop.
            canceled = true;

            // Notify waiting thread immediately
            synchronized (waitLock) {
                waitLock.notify();
            }

        } catch (Exception e) {
            // Exceptions are logged, not rethrown
            Log.error("Error when canceling request", e);
        }
    }

}
