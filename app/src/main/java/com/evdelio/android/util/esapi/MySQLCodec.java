package com.evdelio.android.util.esapi;

/**
 * Implementation of the Codec interface for MySQL escaping.
 */
public class MySQLCodec extends AbstractCharacterCodec {

    /**
     * The mode of this {@link MySQLCodec}
     */
    private Mode mode;

    public MySQLCodec( final Mode mode ) {
        this.mode = mode;
    }

    /**
     * ANSI mode only doubles single quotes, e.g. O'Neil becomes O''Neil.
     */
    private String escapeAnsiQuote(final Character c) {
        // A single quote is escaped by doubling it
        return c == '\'' ? "''" : ""+c;
    }

    /**
     * Helper method to escape immune characters in the default mode
     *
     * @param c the character to escape
     * @return the escaped character
     */
    private String escapeStandard(final Character c) {
        // Provide escaping for when immune characters cannot be directly encoded for SQL query execution.
        //
        // Characters currently handled are covered in the MySQL String Literal Spec
        //   1. Null (\0)
        //   2. Backspace (\b)
        //   3. Horizontal tab (\t)
        //   4. Newline (\n)
        //   5. Return (\r)
        //   6. Substitute (\Z)
        //   7. Double quote (\")
        //   8. Percent (\%)
        //   9. Single quote (\')
        //  10. Backslash (\)
        //  11. Underscore (\_)

        if (c == 0) {
            return "\\0";
        } else if (c == 8) {
            return "\\b";
        } else if (c == 9) {
            return "\\t";
        } else if (c == 10) {
            return "\\n";
        }  else if (c == 13) {
            return "\\r";
        } else if (c == 26) {
            return "\\Z";
        } else if (c == 34) {
            return "\\\"";
        } else if (c == 37) {
            return "\\%";
        } else if (c == 39) {
            return "\\'";
        } else if (c == 92) {
            return "\\\\";
        } else if (c == 95) {
            return "\\_";
        // Else just escape the individual character with a '\' at this point.
        } else {
            // Every other character that is not immune, a letter or a digit gets a plain backslash
            // prefix, e.g. '-' becomes "\-". This includes non-ASCII characters.
            return "\\"+c;
        }
    }

    /**
     * Encode a character for use in a MySQL Query
     *
     * @param immune Character
     * @param c Character
     * @return String
     */
    @Override
    public String encodeCharacter(final char[] immune, final Character c) {

        // check for immune characters
        if ( containsChar( c, immune) ) {
            // Immune characters are kept verbatim. For encodeForMySql this is only the space.
            return ""+c;
        }

        // check for alphanumeric characters
        final String hex = super.lookupEncoded(c);
        // Null means an ASCII letter or digit, which is never escaped. Every other character falls
        // through to the escaping chosen by the mode.
        if ( hex == null ) {
            return ""+c;
        }

        // Per MySQL spec
        switch (this.mode) {
            case ANSI:
                return this.escapeAnsiQuote(c);
            case STANDARD:
                return this.escapeStandard(c);
            default:
                return null;
        }
    }

    /**
     * Encode the specified input into a value that is safe to use in a SQL query for MySQL databases.
     *
     * @param input String to encode
     * @return String
     */
    public String encodeForMySql(final String input) {
        // Only the space is immune, so "a b" stays "a b" while "a-b" becomes "a\-b" in STANDARD
        // mode.
        return this.encode(SAFE_CHARS, input);
    }

    /**
     * The different possible modes of {@link MySQLCodec}
     */
    public enum Mode {

        /**
         * The ANSI Quotation mode
         */
        ANSI(1),
        /**
         * The MySQL Standard mode.
         */
        STANDARD(0);

        /**
         * The key of this {@link Mode}
         */
        private int key;

        /**
         * Constructs a new {@link Mode} instance.
         * @param key The key of this instance
         */
        private Mode(int key) {
            this.key = key;
        }

    }

    /**
     * Static, so it is set when the class initialises and is ready before any instance calls
     * encodeForMySql.
     */
    private static final char[] SAFE_CHARS = new char[] { ' ' };

}
