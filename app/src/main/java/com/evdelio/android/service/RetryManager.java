/*
 * Runs a Runnable on a shared thread pool after a delay that grows with the number of attempts, up
 * to maxAttempts in all. The attempt must end by calling onSuccess or onFailure. onFailure
 * schedules the same Runnable again while attempts remain and the listener agrees; otherwise it
 * tells the listener to give up. The counter is never reset, so one instance covers one series of
 * tries.
 */
package com.evdelio.android.service;

import com.evdelio.android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs an attempt on a background thread and runs it again after a failure, while attempts remain
 * and the listener agrees. The attempt reports back through onSuccess or onFailure.
 */
public class RetryManager {

    public interface Listener {
        boolean shouldRetry(RetryManager manager);

        void onGiveUp(RetryManager manager);
    }

    /**
     * One cached pool serves all instances, and each waiting attempt holds a thread while it
     * sleeps.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final int maxAttempts;
    private final long initialDelayMs;
    private final long backoffMs;
    private final long delayMs;
    private int attempts;
    private Listener listener;
    private Runnable attempt;

    /**
     * @param maxAttempts attempts in all
     * @param initialDelayMs pause before the first attempt
     * @param backoffMs added to the pause before each further retry
     * @param delayMs pause before the first retry
     */
    public RetryManager(int maxAttempts, int initialDelayMs, int backoffMs, int delayMs) {
        this.maxAttempts = maxAttempts;
        this.initialDelayMs = initialDelayMs;
        this.backoffMs = backoffMs;
        this.delayMs = delayMs;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void scheduleAttempt(Runnable attempt) {
        this.attempt = attempt;
        // Example with initialDelayMs 100, delayMs 1000 and backoffMs 500: attempt 1 waits 100,
        // attempt 2 waits 1000, attempt 3 waits 1500 and attempt 4 waits 2000.
        final long delay = attempts == 0 ? initialDelayMs : delayMs + backoffMs * (attempts - 1);
        attempts++;
        executor.execute(() -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // An interrupt restores the flag and runs the attempt at once.
                Thread.currentThread().interrupt();
            }
            attempt.run();
        });
    }

    public synchronized boolean hasAttemptsRemaining() {
        return attempts < maxAttempts;
    }

    public void onSuccess() {
        Log.debug("RetryManager.onSuccess: " + this);
    }

    public void onFailure() {
        // With no listener it retries while attempts remain and then stops silently.
        if (hasAttemptsRemaining() && (listener == null || listener.shouldRetry(this))) {
            scheduleAttempt(attempt);
        } else if (listener != null) {
            listener.onGiveUp(this);
        }
    }

    @Override
    public synchronized String toString() {
        return "RetryManager{attempts=" + attempts + "/" + maxAttempts + "}";
    }
}
