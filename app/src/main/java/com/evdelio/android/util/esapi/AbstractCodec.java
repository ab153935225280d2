package com.evdelio.android.util.esapi;

/**
 * This abstract class provides default encoding helpers that may be shared
 * among {@link Codec} subclasses.
 */
public abstract class AbstractCodec<T> implements Codec<T> {

    /**
     * Indexed by char value. A null entry marks an ASCII digit or letter, which callers leave
     * unencoded. Other entries hold the hex form, e.g. a space gives "20".
     */
    private final String[] encodedChars = new String[256];
    
    public AbstractCodec() {
        // The loop stops at 254, so slot 255 stays null. lookupEncoded only reads slots below 0xFF
        // and computes hex for the rest.
        for ( char c = 0; c < 255; c ++ ) {
            if (( c >= 0x30 && c <= 0x39 ) || ( c >= 0x41 && c <= 0x5A ) || ( c >= 0x61 && c <= 0x7A) ) {
                encodedChars[c] = null;
            } else {
                encodedChars[c] = this.toHex(c).intern();
            }
        }
    }

    /**
     * 0-0xFFFF
     */
    public static boolean isBmpCodePoint(final int cp) {
       return cp >= 0 && cp <= '\uFFFF';
    }

    /**
     * Determine if the specified character is in the given set
     */
    public boolean containsChar(final char c, final char[] set) {
        for (final char chars : set) {
            if (c == chars) return true;
        }
        return false;
    }

    /**
     * Encodes the input code point by code point, leaving immune characters as they are.
     */
    public String encode(final char[] immune, final String input) {
        final StringBuilder stringBuilder = new StringBuilder();
        for (int offset = 0; offset < input.length();) {
            // Supplementary code points skip encodeCharacter and are appended unchanged. They span
            // two chars, so the offset advances by 2.
            final int codePoint = input.codePointAt(offset);
            if (isBmpCodePoint(codePoint)) {
                final Character character = input.charAt(offset);
                stringBuilder.append(this.encodeCharacter(immune, character));
            } else {
                stringBuilder.append(this.codePointToString(immune, codePoint));
            }
            // traverse [Supplementary][BMP] pairs
            offset += Character.charCount(codePoint);
        }
        
        return stringBuilder.toString();
    }

    /**
     * Returns a valid code point as a string, or an empty string otherwise.
     */
    public String codePointToString(char[] immune, int codePoint) {
        if (Character.isValidCodePoint(codePoint)) {
            return new StringBuilder().appendCodePoint(codePoint).toString();
        }
        // Invalid code points are dropped from the output.
        return "";
    }

    /**
     * Default encoding returns the character unchanged.
     */
    public String encodeCharacter(final char[] immune, final Character c) {
        return ""+c;
    }

    /**
     * Fast hex lookup by char value.
     *
     * @param c The character to look up
     * @return String
     */
    public String lookupEncoded(final char c) {
        if (c < 0xFF) {
            return this.encodedChars[c];
        }
        return toHex(c);
    }
    
    /**
     * Returns the hexadecimal representation of the character.
     */
    public String toHex(char c) {
        return Integer.toHexString(c);
    }

}
