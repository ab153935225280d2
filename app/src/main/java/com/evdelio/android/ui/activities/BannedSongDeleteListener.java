/*
 * Reacts to the delete confirmation dialog for one banned song. The positive button sends a delete
 * request by the song's Id, and the negative button only logs. The callback reads this listener's
 * activity and song once the reply arrives.
 */
package com.evdelio.android.ui.activities;

import com.evdelio.android.core.entities.xml.BannedSong;
import com.evdelio.android.ui.fragments.AlertDialogFragment;
import com.evdelio.android.util.Log;

class BannedSongDeleteListener extends AlertDialogFragment.AlertDialogAdapter {

    /**
     * Kept final and package-visible so BannedSongDeleteCallback can reach the activity's adapter
     * and session after the request returns.
     */
    final BannedSongsActivity activity;
    final BannedSong song;

    BannedSongDeleteListener(BannedSongsActivity activity, BannedSong song) {
        this.activity = activity;
        this.song = song;
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        Log.debug("Delete selected song");
        activity.apiClient.deleteBannedSong(song.Id, new BannedSongDeleteCallback(this));
    }

    @Override
    public void onNegativeButtonClick(AlertDialogFragment dialog) {
        Log.debug("Delete song canceled");
    }
}
