/*
 * No fields or methods; only the class type distinguishes an instance.
 */
package com.evdelio.android.core.events;

public class PrerollStartedEvent
{ }
