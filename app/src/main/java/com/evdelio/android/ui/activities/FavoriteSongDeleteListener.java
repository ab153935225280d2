/*
 * Reacts to the delete confirmation dialog for one favorite song. The positive button sends a
 * delete request by the song's Id, with a callback that reads this listener's activity and song.
 * The negative button only logs.
 */
package com.evdelio.android.ui.activities;

import com.evdelio.android.core.entities.xml.FavoriteSong;
import com.evdelio.android.ui.fragments.AlertDialogFragment;
import com.evdelio.android.util.Log;

class FavoriteSongDeleteListener extends AlertDialogFragment.AlertDialogAdapter {

    /**
     * Package-visible and final so FavoriteSongDeleteCallback can reach the activity's adapter and
     * session when the reply arrives.
     */
    final FavoriteSongsActivity activity;
    final FavoriteSong song;

    FavoriteSongDeleteListener(FavoriteSongsActivity activity, FavoriteSong song) {
        this.activity = activity;
        this.song = song;
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        Log.debug("Delete selected song");
        activity.apiClient.deleteFavoriteSong(song.Id, new FavoriteSongDeleteCallback(this));
    }

    @Override
    public void onNegativeButtonClick(AlertDialogFragment dialog) {
        Log.debug("Delete song canceled");
    }
}
