package com.evdelio.android.util.esapi;

/**
 * An abstract implementation of a pushback sequence.
 */
public abstract class AbstractPushbackSequence<T> implements PushbackSequence<T> {
}
