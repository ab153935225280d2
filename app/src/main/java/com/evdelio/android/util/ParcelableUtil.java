/*
 * Declares a class with no fields or methods.
 */
package com.evdelio.android.util;

public class ParcelableUtil {

}
