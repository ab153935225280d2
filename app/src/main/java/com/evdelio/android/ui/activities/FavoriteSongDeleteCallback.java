/*
 * Handles the server's reply to a favorite-song delete request. On failure it shows the message in
 * a dialog. On success it removes the song both from the list adapter and from the session's
 * favorite list.
 */
package com.evdelio.android.ui.activities;

import com.evdelio.android.core.entities.xml.RawXmlResponse;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.util.Log;

class FavoriteSongDeleteCallback implements ApiClient.ResponseListener<RawXmlResponse> {

    final FavoriteSongDeleteListener listener;

    FavoriteSongDeleteCallback(FavoriteSongDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(String message, int errorCode) {
        Log.debug("Error deleting song (" + message + " - " + errorCode + ")");
        listener.activity.showMessageDialog(message);
    }

    @Override
    public void onSuccess(RawXmlResponse response) {
        // Both lists are updated, because a later refresh rebuilds the adapter from
        // session.user.FavoriteSongs and would otherwise show the song again.
        listener.activity.adapter.removeItem(listener.song);
        listener.activity.session.user.FavoriteSongs.remove(listener.song);
    }
}
