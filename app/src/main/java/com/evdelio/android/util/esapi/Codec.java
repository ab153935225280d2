package com.evdelio.android.util.esapi;

/**
 * Common interface for the different varieties of encoders.
 */
public interface Codec<T> {
}
