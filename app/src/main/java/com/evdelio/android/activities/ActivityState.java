package com.evdelio.android.activities;

import android.os.AsyncTask;

import com.evdelio.android.entities.Artist;
import com.evdelio.android.entities.Song;
import com.evdelio.android.entities.User;

/** Holds an Activity's background task together with the entities it works on.
 */
public class ActivityState
{
    User user;
    Artist artist;
    Song song;
    
    /**
     * Set by each activity before execute(); replacing it starts a new task without cancelling the
     * one already held.
     */
    AsyncTask<Void, Void, Integer> backgroundTask;
}
