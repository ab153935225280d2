/*
 * Reads an integer from Settings.Global and falls back to the given default when the setting is
 * missing or is not a number.
 */
package com.evdelio.android.service;

import android.content.ContentResolver;
import android.provider.Settings;

/**
 * Reads the device's global system settings.
 */
public class SystemSettingsHelper {

    public static int getGlobalInt(ContentResolver resolver, String name, int defaultValue) {
        return Settings.Global.getInt(resolver, name, defaultValue);
    }
}
