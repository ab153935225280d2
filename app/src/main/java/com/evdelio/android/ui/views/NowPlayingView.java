/*
 * A now-playing bar that lives as a bottom sheet inside a CoordinatorLayout, shows the session's
 * current song and keeps the content of an anchor view clear of itself. The constructor reads the
 * anchor id, builds the sheet behavior, inflates the layout and sets up the two image switchers.
 * Attaching to a window installs the behavior, registers for EventBus player events and adds a
 * parent global-layout listener; detaching removes both. Player events refresh text, images and
 * the play/pause icon from the AppSession and Player singletons. Each parent layout pass
 * recomputes the bottom padding of RecyclerViews under the anchor view.
 */
package com.evdelio.android.ui.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.evdelio.android.R;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.Player;
import com.evdelio.android.core.entities.xml.Song;
import com.evdelio.android.core.events.PlayerPausedEvent;
import com.evdelio.android.core.events.PlayerPlayingEvent;
import com.evdelio.android.core.events.PlayerPreparedEvent;
import com.evdelio.android.core.events.SongRequestCompletedEvent;
import com.evdelio.android.ui.activities.BaseActivity;
import com.evdelio.android.ui.activities.PlayerActivity;
import com.evdelio.android.util.Log;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.WeakHashMap;

public class NowPlayingView extends LinearLayout {

    /**
     * Created in initView but only takes effect once onAttachedToWindow sets it on the
     * CoordinatorLayout params.
     */
    private BottomSheetBehavior bottomSheet;
    private Player player;
    protected LinearLayout playerLayout;
    protected ImageSwitcher artistImageSwitcher;
    protected ImageSwitcher albumArtSwitcher;
    protected TextView artistNameView;
    protected TextView songNameView;
    protected ImageButton playPauseButton;
    /**
     * The bottom padding each RecyclerView had when first seen, so that extra padding is added to
     * that base and never accumulates over repeated layout passes; weak keys let discarded lists
     * drop out.
     */
    private final Map<RecyclerView, Integer> paddingByRecyclerView = new WeakHashMap<>();
    protected int anchorViewId;
    protected View anchorView;
    /**
     * Kept in a field so the same listener instance can be removed from the parent's observer in
     * onDetachedFromWindow.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::updateContentPadding;

    public NowPlayingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public void initView(final Context context, AttributeSet attrs) {

        // Id of the view whose content is kept clear of this view
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NowPlayingView, 0, 0);
        try {
            // Index 0 is the first attribute of the NowPlayingView styleable; with no value set
            // the id stays 0 and onAttachedToWindow looks up that id.
            anchorViewId = a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }

        player = Player.getInstance();

        // For bottomSheet behavior
        bottomSheet = new BottomSheetBehavior(context, attrs);
        // Starting peek height; onLayout replaces it with 80dp plus the bottom system bar inset.
        bottomSheet.setPeekHeight(BaseActivity.dpToPx(80));
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                Log.debug("onSlide: " + slideOffset);
                // The collapsed bar fades as the sheet opens, e.g. a slide offset of 0.25 gives an
                // alpha of 0.75 and a fully expanded sheet gives 0.
                playerLayout.setAlpha(1 - slideOffset);
            }

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                String stateName;
                switch (newState) {
                    case BottomSheetBehavior.STATE_DRAGGING:
                        stateName = "STATE_DRAGGING";
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED: {
                        Player p = Player.getInstance();
                        // Expanding the sheet hands over to PlayerActivity only once playback has
                        // started, and finishes the hosting activity when it is a BaseActivity;
                        // before that the sheet just stays expanded.
                        if (p.started) {
                            Intent intent = new Intent(context, PlayerActivity.class);
                            context.startActivity(intent);
                            if (context instanceof BaseActivity) {
                                ((BaseActivity)context).finish();
                            }
                        }
                        stateName = "STATE_EXPANDED";
                        break;
                    }
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        stateName = "STATE_COLLAPSED";
                        break;
                    case BottomSheetBehavior.STATE_HIDDEN:
                        stateName = "STATE_HIDDEN";
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        stateName = "STATE_SETTLING";
                        break;
                    default:
                        stateName = null;
                }
                Log.debug("onStateChanged: " + stateName);
            }
        });

        LayoutInflater.from(context).inflate(R.layout.now_playing, this);
        playerLayout = findViewById(R.id.player_layout);
        albumArtSwitcher = findViewById(R.id.np_album_image);
        artistImageSwitcher = findViewById(R.id.np_small_image);
        artistNameView = findViewById(R.id.np_artist_name);
        songNameView = findViewById(R.id.np_song_name);
        playPauseButton = findViewById(R.id.np_playpause);
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.debug("Play/pause button clicked");
                // Every press goes to resumeOrRetry; the icon is changed later by the player
                // events, not here.
                NowPlayingView.this.player.resumeOrRetry();
            }
        });
        playerLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.debug("Return to player");
                // Tapping the bar expands the sheet, which reaches the STATE_EXPANDED branch of
                // the callback above.
                NowPlayingView.this.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        final Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        fadeIn.setDuration(400);
        final Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        fadeOut.setDuration(400);

        // The first image is shown without a fade; later setImageDrawable calls cross-fade over
        // 400 ms.
        albumArtSwitcher.setAnimateFirstView(false);
        albumArtSwitcher.setInAnimation(fadeIn);
        albumArtSwitcher.setOutAnimation(fadeOut);
        albumArtSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return imageView;
            }
        });
        artistImageSwitcher.setAnimateFirstView(false);
        artistImageSwitcher.setInAnimation(fadeIn);
        artistImageSwitcher.setOutAnimation(fadeOut);
        artistImageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView imageView = new ImageView(context);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(
                        BaseActivity.dpToPx(80), BaseActivity.dpToPx(80)));
                return imageView;
            }
        });
    }

    /**
     * Copies artist name, song name, artist image and album art from the current song into the
     * views, then updates the icon and visibility. Any exception thrown while doing so, including
     * from a song or artist that is null, is logged and leaves the views as they were.
     */
    protected void refreshFromSession() {
        try
        {
            AppSession appSession = AppSession.getInstance();
            Song song = appSession.currentSong;
            if (song != null || appSession.currentStation != null) {
                this.artistNameView.setText(song.Artist.Name);
                this.songNameView.setText(appSession.currentSong.Name);
                // The artist image is only swapped once its bitmap is loaded, so the previous
                // image stays until then; the album art is always replaced.
                if (appSession.currentSong.Artist.isBitmapLoaded()) {
                    this.artistImageSwitcher.setImageDrawable(new BitmapDrawable(this.getResources(), appSession.currentSong.Artist.imageBitmap));
                }
                this.albumArtSwitcher.setImageDrawable(new BitmapDrawable(this.getResources(), appSession.currentSong.Artist.artBitmap));
                this.updatePlayPauseIcon();
                this.setVisibility(Player.getInstance().started ? View.VISIBLE : View.GONE);
            }
        }
        catch (Exception ex) {
            Log.debugWithThrowable("Error updating player", ex);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        Log.debug("onAttachedToWindow");
        super.onAttachedToWindow();
        // The bottom sheet behavior and the padding logic both need a CoordinatorLayout parent and
        // its layout params, so any other placement fails fast with IllegalStateException.
        if (!(getLayoutParams() instanceof CoordinatorLayout.LayoutParams) || !(getParent() instanceof CoordinatorLayout)) {
            throw new IllegalStateException(
                    "ScrollableAppBar must be a direct child of CoordinatorLayout.");
        }
        final CoordinatorLayout parent = (CoordinatorLayout)getParent();
        anchorView = parent.findViewById(anchorViewId);
        // From now on updateContentPadding runs after every layout of the parent.
        parent.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        ViewCompat.setElevation(this, BaseActivity.dpToPx(10));
        // Attach the bottom sheet behavior
        ((CoordinatorLayout.LayoutParams) getLayoutParams()).setBehavior(this.bottomSheet);
        // Registered before the refresh so that events posted from here on reach this view;
        // unregistered in onDetachedFromWindow.
        EventBus.getDefault().register(this);
        this.refreshFromSession();
        this.setVisibility(Player.getInstance().started ? View.VISIBLE : View.GONE);
        this.requestLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.debug("onDetachedFromWindow");
        // Unregistering while detached stops events from updating a view that is no longer on
        // screen.
        EventBus.getDefault().unregister(this);
        if (getParent() instanceof View) {
            ((View)getParent()).getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        final WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this);
        final int insetBottom = insets != null ? insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom : 0;
        // The sheet value is 80dp plus the system bar bottom inset, e.g. 80dp at 3x density = 240px
        // plus a 72px inset = 312px. It is only reassigned when it changes, which avoids extra
        // relayouts from onLayout.
        final int peek = BaseActivity.dpToPx(80) + insetBottom;
        if (this.bottomSheet.getPeekHeight() != peek) {
            this.bottomSheet.setPeekHeight(peek);
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Top and bottom padding are always forced to 0, whatever the caller or a window inset
        // dispatch passes; only horizontal padding is kept.
        super.setPadding(left, 0, right, 0);
    }

    @Override
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        // Same rule for relative padding: start and end are kept, top and bottom become 0.
        super.setPaddingRelative(start, 0, end, 0);
    }

    @Override
    public void setVisibility(int visibility) {
        // The argument is ignored: the view is VISIBLE exactly when the player has started and
        // GONE otherwise, so the explicit setVisibility calls elsewhere all resolve to the same
        // rule.
        super.setVisibility(Player.getInstance().started ? View.VISIBLE : View.GONE);
    }

    /**
     * The pause icon is set when the player is playing; the play icon is then set whenever it is
     * paused or not playing, so a player reporting both playing and paused ends with the play
     * icon.
     */
    private void updatePlayPauseIcon() {
        if (this.player.isPlaying()) {
            Log.debug("Set pause drawable");
            this.playPauseButton.setImageResource(R.drawable.ic_pause);
        }
        if (this.player.isPaused() || (!this.player.isPaused() && !this.player.isPlaying())) {
            Log.debug("Set play drawable");
            this.playPauseButton.setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * Computes the lowest y in parent coordinates that content may reach, then pads the anchor's
     * RecyclerViews so their last items can scroll above that line. It does nothing until an
     * anchor view has been found.
     */
    private void updateContentPadding() {
        if (this.anchorView != null && getParent() instanceof CoordinatorLayout) {
            CoordinatorLayout parent = (CoordinatorLayout) getParent();
            final WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this);
            final int insetBottom = insets != null ? insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom : 0;
            // 0 is View.VISIBLE. When shown, the sheet takes getPeekHeight() from the bottom; when
            // gone, only the bottom inset is subtracted from the parent height.
            final int topLimit = getVisibility() == 0 ? this.bottomSheet.getPeekHeight() : insetBottom;
            // Example: parent height 2000px and peek height 312px give a limit of 1688px.
            this.applyBottomPadding(parent, this.anchorView, parent.getHeight() - topLimit);
        }
    }

    /**
     * Walks the view tree under referenceView and pads each RecyclerView it finds; any other
     * ViewGroup is searched recursively, and plain views are ignored.
     */
    private void applyBottomPadding(CoordinatorLayout parent, View referenceView, int minCoord) {
        if (referenceView instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) referenceView;
            Integer basePadding = paddingByRecyclerView.get(recyclerView);
            if (basePadding == null) {
                basePadding = recyclerView.getPaddingBottom();
                paddingByRecyclerView.put(recyclerView, basePadding);
            }
            Rect rect = new Rect(0, 0, recyclerView.getWidth(), recyclerView.getHeight());
            // Turns the list's own bounds into parent coordinates so its bottom can be compared
            // with minCoord.
            parent.offsetDescendantRectToMyCoords(recyclerView, rect);
            // How far the list reaches below the limit, never negative, e.g. a bottom at 2000px
            // with a limit of 1688px gives 312px, and a stored base of 24px makes the final
            // padding 336px.
            int extraPadding = Math.max(0, rect.bottom - minCoord);
            int finalPadding = basePadding + extraPadding;
            // Padding is only set when it changes, which stops the padding change from starting
            // another layout pass that would call back into this listener without end.
            if (recyclerView.getPaddingBottom() != finalPadding) {
                // With clipping off, items draw into the padded area and stay visible under the
                // sheet while scrolling.
                recyclerView.setClipToPadding(false);
                recyclerView.setPadding(
                        recyclerView.getPaddingLeft(),
                        recyclerView.getPaddingTop(),
                        recyclerView.getPaddingRight(),
                        finalPadding);
            }
        } else if (referenceView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) referenceView;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyBottomPadding(parent, group.getChildAt(i), minCoord);
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PlayerPreparedEvent e) {
        Log.debug("PlayerPreparedEvent");
        this.refreshFromSession();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PlayerPlayingEvent e) {
        Log.debug("PlayerPlayingEvent");
        this.updatePlayPauseIcon();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PlayerPausedEvent e) {
        Log.debug("PlayerPausedEvent");
        this.refreshFromSession();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SongRequestCompletedEvent event) {
        Log.debug("SongRequestCompletedEvent");
        refreshFromSession();
    }
}
