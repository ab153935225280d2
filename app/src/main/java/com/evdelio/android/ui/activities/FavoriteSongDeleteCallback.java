package com.evdelio.android.ui.activities;

import com.evdelio.android.core.entities.xml.DeleteSongResponse;
import com.evdelio.android.service.JangoApiClient;

import d9.Logger;

/**
 * Result of deleting a favorite song on the server; the local list changes only after the server
 * reports success.
 */
class FavoriteSongDeleteCallback implements JangoApiClient.ApiCallback<DeleteSongResponse> {

    final FavoriteSongDeleteListener listener;

    FavoriteSongDeleteCallback(FavoriteSongDeleteListener listener) {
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
        listener.activity.state.user.FavoriteSongs.remove(listener.song);
    }
}
