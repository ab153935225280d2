/*
 * Two option kinds: artist variety and song variety.
 */
package com.evdelio.android.activities;

enum OptionType {
	ARTIST_VARIETY,
	SONG_VARIETY
}
