/*
 * Immutable record of a station's id, display name and image URL.
 */
package com.evdelio.android.wear.service

data class Station(val id: String, val name: String, val imageUrl: String)
