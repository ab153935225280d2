/*
 * Declares a final class that has no fields or methods.
 */
package com.evdelio.android.ui.adapters;

public final class AdapterUtils {
}
