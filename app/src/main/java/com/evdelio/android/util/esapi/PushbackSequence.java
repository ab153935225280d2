package com.evdelio.android.util.esapi;

/**
 * A PushbackSequence represents a series of items of a certain type.
 */
public interface PushbackSequence<T> {
}
