package com.evdelio.android.ui.activities;

import com.evdelio.android.core.entities.xml.DeleteSongResponse;
import com.evdelio.android.service.JangoApiClient;

import d9.Logger;

/**
 * Result of deleting a banned song on the server; the local list changes only after the server
 * reports success.
 */
class BannedSongDeleteCallback implements JangoApiClient.ApiCallback<DeleteSongResponse> {

    final BannedSongDeleteListener listener;

    BannedSongDeleteCallback(BannedSongDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(String message, int errorCode) {
        Logger.log("Error deleting song (" + message + " - " + errorCode + ")");
        listener.activity.showError(message);
    }

    @Override
    public void onSuccess(DeleteSongResponse response) {
        // The row is removed from the adapter and from the session list so the two stay equal.
        listener.activity.adapter.removeItem(listener.song);
        listener.activity.state.user.BannedSongs.remove(listener.song);
    }
}
