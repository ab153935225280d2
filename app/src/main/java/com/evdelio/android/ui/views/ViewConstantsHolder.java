package com.evdelio.android.ui.views;

/**
 * Final class with no members; it declares nothing for callers.
 */
public final class ViewConstantsHolder {
}
