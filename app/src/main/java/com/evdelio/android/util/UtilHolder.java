/*
 * Declares a final class with no fields or methods, so it cannot be subclassed.
 */
package com.evdelio.android.util;

public final class UtilHolder {

}
