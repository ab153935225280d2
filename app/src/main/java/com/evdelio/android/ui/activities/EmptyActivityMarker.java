/*
 * Declares an empty final class with no fields or methods.
 */
package com.evdelio.android.ui.activities;

public final class EmptyActivityMarker {
}
