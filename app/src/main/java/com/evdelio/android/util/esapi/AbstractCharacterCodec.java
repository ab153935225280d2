package com.evdelio.android.util.esapi;

/**
 * This abstract base {@link Codec} implementation encodes {@link Character} types
 * into their respective encoded values. All subclasses of this that implement a
 * codec for encoding should extend from this class. 
 */
public abstract class AbstractCharacterCodec extends AbstractCodec<Character> {

}
