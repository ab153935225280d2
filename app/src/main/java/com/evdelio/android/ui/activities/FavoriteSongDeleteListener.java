package com.evdelio.android.ui.activities;

import b9.ConfirmDialog;

import com.evdelio.android.core.entities.xml.FavoriteSong;

import d9.Logger;

/**
 * Confirm-dialog handler bound to one activity and one favorite song; it sends the delete request
 * only when the user confirms.
 */
class FavoriteSongDeleteListener extends ConfirmDialog.ConfirmDialogListener {

    final FavoriteSongsActivity activity;
    final FavoriteSong song;

    FavoriteSongDeleteListener(FavoriteSongsActivity activity, FavoriteSong song) {
        this.activity = activity;
        this.song = song;
    }

    @Override
    public void onConfirmed(ConfirmDialog dialog) {
        Logger.log("Delete selected song");
        // Uses the song's Id; the list is not touched until the callback succeeds.
        activity.apiClient.deleteFavoriteSong(song.Id, new FavoriteSongDeleteCallback(this));
    }

    @Override
    public void onCanceled(ConfirmDialog dialog) {
        Logger.log("Delete song canceled");
    }
}
