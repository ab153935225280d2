/*
 * Plays a song's YouTube video in an overlay fragment and pauses the app's own audio while the
 * video plays. showPlayer adds the fragment over the activity content and onto the back stack.
 * onCreateView and onViewCreated then set up the player view, initialize it and load the song's
 * video once the player is ready. Closing through the back or dismiss buttons, or any path that
 * destroys the view, resumes the app's audio if it is paused. A fullscreen view attached to the
 * window root is removed on fullscreen exit or on teardown.
 */
package com.evdelio.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.xml.Song;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class YoutubePlayerFragment extends DialogFragment
{
    /**
     * Video source; it is required, because the fragment dismisses itself when the song or its
     * video ID is null.
     */
    public Song song;
    private YouTubePlayerView playerView;
    private ImageButton closeButton;
    /**
     * View the player hands over on entering fullscreen, attached to the window root; kept so it
     * can be removed on exit or when the view is destroyed.
     */
    private View fullscreenView;

    /**
     * Used when the framework recreates the fragment; the song is not stored in arguments, so a
     * recreated instance has none and dismisses itself in onCreateView.
     */
    public YoutubePlayerFragment()
    {
    }

    public YoutubePlayerFragment(Song song)
    {
        this.song = song;
    }

    private void onBackClick(View v)
    {
        stopPlaybackAndClose();
    }

    private void onDismissClick(View v)
    {
        stopPlaybackAndClose();
    }

    /**
     * Resumes the app audio that onReady paused, then pops this fragment's back-stack entry; the
     * pop is skipped once state is saved.
     */
    private void stopPlaybackAndClose()
    {
        Player player = Player.getInstance();
        if (player.isPaused())
        {
            player.resumePlayback();
        }

        if (isAdded() && !getParentFragmentManager().isStateSaved())
        {
            getParentFragmentManager().popBackStack();
        }
    }

    public static void showPlayer(FragmentActivity activity, Song song)
    {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Committing after state has been saved throws IllegalStateException, so the request is
        // dropped instead.
        if (fm.isStateSaved())
        {
            return;
        }

        Fragment existing = fm.findFragmentByTag("youtubePlayer");
        // Only one player is shown at a time: a call made while one is showing and not being
        // removed does nothing.
        if (existing != null && existing.isAdded() && !existing.isRemoving())
        {
            return;
        }

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Added as an ordinary fragment over the activity content rather than shown as a dialog;
        // the back-stack entry lets the back key close it.
        transaction.add(android.R.id.content, new YoutubePlayerFragment(song), "youtubePlayer")
                .addToBackStack(null)
                .commit();
        // Runs the add at once so that a second quick call finds the fragment by its tag.
        fm.executePendingTransactions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_youtube_player, container, false);
        view.findViewById(R.id.backButton).setOnClickListener(this::onBackClick);
        closeButton = view.findViewById(R.id.dismissPlayer);
        closeButton.setOnClickListener(this::onDismissClick);

        // With nothing to play the fragment removes itself; the view is still returned, and
        // onViewCreated returns early.
        if (song == null || song.youtubeVideoId == null)
        {
            dismiss();
            return view;
        }

        playerView = view.findViewById(R.id.youtube_player_view);
        // Disabled because the player is initialized by hand in onViewCreated with custom options.
        playerView.setEnableAutomaticInitialization(false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull final View fragmentView, Bundle savedInstanceState)
    {
        super.onViewCreated(fragmentView, savedInstanceState);
        if (song == null || song.youtubeVideoId == null || playerView == null)
        {
            return;
        }

        playerView.addFullscreenListener(new FullscreenListener()
        {
            @Override
            public void onEnterFullscreen(@NonNull View view, @NonNull Function0<Unit> function)
            {
                fullscreenView = view;
                ViewGroup root = (ViewGroup)fragmentView.getRootView();
                // The view is added only when it has no parent, since adding a view that already
                // has one would throw.
                if (view.getParent() == null)
                {
                    root.addView(view, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }

            @Override
            public void onExitFullscreen()
            {
                if (fullscreenView != null && fullscreenView.getParent() != null)
                {
                    ((ViewGroup)fullscreenView.getParent()).removeView(fullscreenView);
                }
                fullscreenView = null;
            }
        });

        // Shows the player's own controls and its fullscreen button.
        IFramePlayerOptions options = new IFramePlayerOptions.Builder()
                .controls(1)
                .fullscreen(1)
                .build();

        playerView.initialize(new AbstractYouTubePlayerListener()
        {
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer)
            {
                // Pause jango audio if it's already playing
                if (Player.getInstance().isPlaying())
                {
                    Player.getInstance().pausePlayback();
                }
                // Starts the song's video from 0 seconds.
                youTubePlayer.loadVideo(song.youtubeVideoId, 0);
            }
        }, options);

        // Sync player lifecycle with the fragment's view lifecycle
        getViewLifecycleOwner().getLifecycle().addObserver(playerView);
    }

    @Override
    public void onDestroyView()
    {
        // Detaches the fullscreen view from the window root if the player closes while fullscreen.
        if (fullscreenView != null && fullscreenView.getParent() != null)
        {
            ((ViewGroup)fullscreenView.getParent()).removeView(fullscreenView);
        }
        fullscreenView = null;

        // Resumes the app's audio however the player is closed, including by the device back key.
        Player player = Player.getInstance();
        if (player.isPaused())
        {
            player.resumePlayback();
        }
        super.onDestroyView();
    }
}
