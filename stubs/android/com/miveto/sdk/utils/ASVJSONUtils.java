/*
 * Stand-in for the Miveto ad SDK's ASVJSONUtils (reads a flat JSON object), which is not in this tree and can't be had: an ad SDK,
 * so it only lets the code that calls it run. No ad server is contacted.
 */
package com.miveto.sdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ASVJSONUtils {

    /** The object's names and values as strings. */
    public static Map<String, String> getJsonValues(String json) throws JSONException {
        Map<String, String> values = new HashMap<>();
        JSONObject object = new JSONObject(json);
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, object.optString(key));
        }
        return values;
    }
}
