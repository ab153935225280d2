package com.evdelio.android.util.esapi;

/**
 * A pushback sequence of characters.
 */
public class PushbackString extends AbstractPushbackSequence<Character> {

}
