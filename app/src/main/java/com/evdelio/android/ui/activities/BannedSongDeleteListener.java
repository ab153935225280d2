package com.evdelio.android.ui.activities;

import b9.ConfirmDialog;

import com.evdelio.android.core.entities.xml.Song;

import d9.Logger;

/**
 * Confirm-dialog handler bound to one activity and one song; it sends the delete request only when
 * the user confirms.
 */
class BannedSongDeleteListener extends ConfirmDialog.ConfirmDialogListener {

    final BannedSongsActivity activity;
    final Song song;

    BannedSongDeleteListener(BannedSongsActivity activity, Song song) {
        this.activity = activity;
        this.song = song;
    }

    @Override
    public void onConfirmed(ConfirmDialog dialog) {
        Logger.log("Delete selected song");
        // Uses the song's Id; the list is not touched until the callback succeeds.
        activity.apiClient.deleteBannedSong(song.Id, new BannedSongDeleteCallback(this));
    }

    @Override
    public void onCanceled(ConfirmDialog dialog) {
        Logger.log("Delete song canceled");
    }
}
