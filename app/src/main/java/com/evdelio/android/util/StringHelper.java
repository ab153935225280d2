package com.evdelio.android.util;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.evdelio.android.util.esapi.MySQLCodec;

import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Simple helper class for working with strings.
 */
public class StringHelper {

    /**
     * Null is returned as null and an empty string unchanged; only the first char is upper-cased,
     * with Locale.US, so the result never depends on the device locale.
     */
    public static String capitalize(final String value) {
        if (value == null) {
            return null;
        } else if (value.length() > 1) {
            return value.substring(0, 1).toUpperCase(Locale.US) + value.substring(1);
        } else if (value.length() == 1) {
            return value.toUpperCase(Locale.US);
        } else {
            return value;
        }
    }

    /**
     * Formats the given size in bytes into a human readable string,
     * where the result is formatted as 'X [unit]', comprising of:
     * <ul>
     * <li>Bytes - for values such that {@code bytes < 1,000,000}</li>
     * <li>Megabytes - for values such that {@code bytes < 1,000,000,000}</li>
     * <li>Gigabytes - for values such that {@code bytes >= 1,000,000,000}</li>
     * </ul>
     *
     * @param bytes The size to format
     * @return The associated string
     */
    public static String formatSize(final long bytes) {
        if (bytes < 1000000) {
            return String.format(Locale.US, "%d bytes", bytes);
        } else if (bytes < 1000000000) {
            // Units are decimal and integer division truncates: 1,500,000 bytes gives "1 MB" and
            // 999,999,999 gives "999 MB".
            return String.format(Locale.US, "%d MB", bytes / 1000000);
        } else {
            return String.format(Locale.US, "%d GB", bytes / 1000000000);
        }
    }

    /**
     * Converts any Html tags in a string to a spanned text object.
     * Typically use a spanned object in a text view where you
     * want to set styled text programatically, for instance: bold
     * or italic.
     *
     * @param htmlString String with html tags in it
     */
    public static Spanned htmlToSpanned(final String htmlString) {
        return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Extracts a tag from the given content using a regular expression.
     * This method is recommended only for occasions when using an XML parser
     * is unavailable or impossible.
     */
    public static String extractTagContent(final String toBeStripped, final String tag) {
        if (toBeStripped == null) {
            return null;
        }

        // The tag goes into the pattern as is. The group only matches text with no '<', so content
        // holding nested tags yields no match, and only the first match is returned.
        final Pattern pattern = Pattern.compile(String.format(Locale.US, "<%1$s>([^<]+)</%1$s>", tag));
        final Matcher matcher = pattern.matcher(toBeStripped);

        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Checks if a string is numeric.
     *
     * @param number The number to check
     * @return true - if number is numeric.
     */
    public static boolean isNumeric(final String number) {
        try {
            // Null and "" are turned away here because isDigitsOnly reports true for an empty
            // string.
            if (TextUtils.isEmpty(number)) {
                return false;
            }
            return TextUtils.isDigitsOnly(number);
        } catch (final Exception e) {
        }

        return false;
    }

    /**
     * Checks if the string supplied is a valid email
     *
     * @param email string representation of an email
     * @return true if string is a valid email
     */
    public static boolean isValidEmail(String email) {
        String regex = "^[a-zA-Z0-9+._-]+@[a-zA-Z0-9._-]+\\.[a-zA-Z]{2,63}$";

        // Create the compiled pattern
        Pattern pattern = Pattern.compile(regex);

        // Run the pattern against the given string
        Matcher matcher = pattern.matcher(email);

        return matcher.find();
    }

    /**
     * Takes a string input and sanitizes it to reduce or remove the possibility
     * of a sql injection.
     *
     * @param sql - sql statement
     * @return sql string
     */
    public static String sanitizeForSql(String sql) {
        sql = Jsoup.clean(sql, Safelist.none());
        sql = StringEscapeUtils.unescapeHtml4(sql);
        sql = new MySQLCodec(MySQLCodec.Mode.STANDARD).encodeForMySql(sql);
        // The 100-character cap is applied after every encoding step, so the added backslashes
        // count toward it.
        int end = Math.min(sql.length(), 100);
        int slashes = 0;
        while (slashes < end && sql.charAt(end - 1 - slashes) == '\\') {
            slashes++;
        }
        if (slashes % 2 != 0) {
            end--;
        }
        return sql.substring(0, end);
    }

    /**
     * Formats time in milliseconds to hh:mm:ss string format
     */
    public static String formatDuration(final int durationInMills) {
        int secondsTotal, seconds, minutes, hours;
        final StringBuilder formatBuilder = new StringBuilder();
        Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

        // Example: 3,725,000 ms is 3725 s, which gives "1:02:05". 125,000 ms gives "02:05". Hours
        // keep counting past 24.
        secondsTotal = durationInMills / 1000;
        seconds = secondsTotal % 60;
        minutes = (secondsTotal / 60) % 60;
        hours = secondsTotal / 3600;

        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /** The text trimmed, with each run of white space made one space; null stays null. */
    public static String normalize(final String text) {
        return text == null ? null : text.trim().replaceAll("\\s+", " ");
    }
}
