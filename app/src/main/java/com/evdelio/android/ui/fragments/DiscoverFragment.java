/*
 * Shows a grid of bands for one genre, lets the user change genre through a single-choice dialog,
 * and lets the user act on a band through a bottom sheet. Band lists are kept in the session
 * user's AirplayBands map under the one-based genre number as a string, so each genre's list stays
 * there while the user switches genres, and the adapter is pointed at the list for the current
 * genre. Paginate calls onLoadMore as the grid nears its end, and loadMoreBands then asks
 * ApiClient for the next batch. The loading flag makes sure only one request runs at a time.
 * onCreateView must run before any callback, because it sets up the genres, genreIndex, the
 * adapter and the recycler view that the other methods rely on.
 */
package com.evdelio.android.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evdelio.android.R;
import com.evdelio.android.core.entities.AppSession;
import com.evdelio.android.core.entities.xml.Band;
import com.evdelio.android.core.entities.xml.Bands;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.ui.activities.BandCentralActivity;
import com.evdelio.android.ui.adapters.BandCentralBandRecyclerViewAdapter;
import com.evdelio.android.ui.views.AutofitRecyclerView;
import com.evdelio.android.util.Log;
import com.paginate.Paginate;

import java.util.ArrayList;
import java.util.HashMap;

public class DiscoverFragment
        extends Fragment
        implements
        BandCentralBandRecyclerViewAdapter.Listener,
        BandCentralBottomDialogFragment.ItemClickListener,
        Paginate.Callbacks,
        SingleChoiceListDialogFragment.SingleChoiceListDialogListener
{
    /**
     * Shared session singleton; when its user is null, no bands are requested.
     */
    protected AppSession session = AppSession.getInstance();
    /**
     * Set by attachActivity; the bottom-sheet actions and the failure dialog go through it.
     */
    protected BandCentralActivity activity;
    /**
     * Zero-based index into genres; the request key and the session map use genreIndex+1, so the
     * default 10 (Pop) becomes key "11".
     */
    protected int genreIndex;
    protected String[] genres;
    protected AppCompatButton genreButton;
    /**
     * Band last clicked, kept so onItemClick can act on it after the bottom sheet reports a
     * choice.
     */
    protected Band selectedBand;
    protected AutofitRecyclerView recyclerView;
    protected BandCentralBandRecyclerViewAdapter adapter;
    protected Paginate paginate;
    /**
     * True while a discover request is in flight; Paginate reads it through isLoading, and
     * loadMoreBands uses it to drop overlapping calls.
     */
    private volatile boolean loading;

    /**
     * Used as the span size of Paginate's loading row, so that row fills a whole line of the grid.
     */
    private int getColumnCount()
    {
        return recyclerView.columnCount;
    }

    /**
     * The "genreDialog" tag is what onItemSelected checks to know the selection came from this
     * picker.
     */
    private void showGenreDialog()
    {
        SingleChoiceListDialogFragment dialog = SingleChoiceListDialogFragment
                .createWithItemArray(getString(R.string.select_genre), 0, genres, this);
        dialog.show(getParentFragmentManager(), "genreDialog");
    }

    private void onGenreClick(View v)
    {
        showGenreDialog();
    }

    /**
     * Remembers the band and opens the bottom sheet with this fragment as its listener, so the
     * chosen action comes back to onItemClick.
     */
    @Override
    public void onBandClick(Band band, int position)
    {
        Log.debug("Selected band: "+band.Name);

        selectedBand = band;

        BandCentralBottomDialogFragment dialog = new BandCentralBottomDialogFragment(band, this);
        dialog.show(getParentFragmentManager(), "bandCentralBottomDialog");
    }

    /**
     * If the context is not a BandCentralActivity, the cast fails, the error is logged and
     * activity keeps its previous value.
     */
    protected void attachActivity(Context context)
    {
        try
        {
            activity = (BandCentralActivity) context;
        }
        catch(ClassCastException e)
        {
            Log.errorWithThrowable("Error casting activity reference", e);
        }
    }

    /**
     * Requests the next batch for the current genre; it returns without a request when one is
     * already running or no user is logged in. The key is captured at call time, so the callback
     * can tell whether the genre changed while it waited.
     */
    protected void loadMoreBands()
    {
        if(loading) return;

        if(session.user == null) return;

        // Creates the map lazily so the get and put calls below and in the callback never hit a
        // null map.
        if(session.user.AirplayBands == null) session.user.AirplayBands = new HashMap<String,ArrayList<Band>>();

        // Set before the request goes out, so a second Paginate trigger during the request stops
        // at the first check.
        loading = true;

        // Request the next batch of bands
        final String key = String.valueOf(genreIndex+1);
        String msg = "Requesting more bands (oldItemsCount=";
        int oldItemsCount;
        // oldItemsCount is only used in the log message.
        if(session.user.AirplayBands.get(key) == null) oldItemsCount = 0; else oldItemsCount = session.user.AirplayBands.get(key).size();
        msg = msg+oldItemsCount+")";
        Log.debug(msg);
        ApiClient.getInstance().discoverBands(key, new ApiClient.ResponseListener<Bands>()
        {

            @Override
            public void onSuccess(Bands bands)
            {
                // A null answer or null list changes no list but still clears the loading flag
                // below.
                if(bands != null && bands.BandsList != null)
                {
                    // Makes sure the session holds a list for this key. Bands for the genre shown
                    // go through the adapter, which drops duplicates; a late answer for another
                    // genre goes to that genre's list.
                    if(session.user.AirplayBands.get(key) == null) session.user.AirplayBands.put(key, new ArrayList<Band>());
                    if(key.equals(String.valueOf(genreIndex+1))) adapter.addUniqueBands(bands.BandsList);
                    else session.user.AirplayBands.get(key).addAll(bands.BandsList);
                }

                // Cleared before the check below so the follow-up call passes its guard. Example:
                // the request for "11" is running and the user picks genre index 2; the load for
                // "3" returns early, then "11" answers while the adapter shows the empty "3" list,
                // so "3" is requested here.
                loading = false;
                // A genre picked while this request ran could not load its first page then.
                if(!key.equals(String.valueOf(genreIndex+1)) && adapter.getItemCount() == 0) loadMoreBands();
            }

            @Override
            public void onFailure(String errorMessage, int errorCode)
            {
                // Clearing the flag lets a later onLoadMore start a new request after an error.
                loading = false;

                activity.showMessageDialog(errorMessage);
            }

        });
    }

    /**
     * Paginate does not call onLoadMore while this returns true.
     */
    @Override
    public boolean isLoading()
    {
        return loading;
    }

    // Handles an action picked in the band bottom sheet
    @Override
    public void onItemClick(String itemId)
    {
        // Ids are matched by exact string and an unknown id does nothing; every action uses
        // selectedBand from onBandClick.
        if(itemId.equals("tuneIn"))
        {
            activity.tuneIntoBandStation(selectedBand);
        }
        else if(itemId.equals("becomeFan"))
        {
            activity.becomeFan(selectedBand);
        }
        else if(itemId.equals("artistProfile"))
        {
            activity.openStationInfo(selectedBand);
        }
        else if(itemId.equals("share"))
        {
            activity.shareBand(selectedBand);
        }
    }

    @Override
    public void onLoadMore()
    {
        loadMoreBands();
    }

    /**
     * Asks ApiClient whether the key for the current genre, e.g. "discover-11" for Pop, is
     * exhausted; once it is, Paginate stops calling onLoadMore.
     */
    @Override
    public boolean hasLoadedAllItems()
    {
        return ApiClient.getInstance().isExhausted("discover-"+(genreIndex+1));
    }

    /**
     * The activity reference is captured only here; the Activity overload below only calls super.
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        attachActivity(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View v = inflater.inflate(R.layout.bandcentral_discover, container, false);

        // Setup genre selector button
        // - Handle genre selection here

        genres = new String[] {
                "Classical", "Folk", "R&B", "Hip Hop/Rap", "Blues", "Latin", "Country",
                "Rock", "Reggae", "Jazz", "Pop", "Christian/Gospel", "World",
                "Metal", "Soul", "Alternative/Alt. Rock", "Dance/Electronica"
        };
        genreIndex = 10; // genres[genreIndex] can be used to get genre name from String array

        genreButton = v.findViewById(R.id.genre_button);
        // The button opens the genre picker, and its label tracks genres[genreIndex].
        genreButton.setOnClickListener(this::onGenreClick);
        genreButton.setText(genres[genreIndex]);

        // Setup discover bands recycler view

        recyclerView = v.findViewById(R.id.band_central_bands_list);

        // Makes sure the map exists before looking up the list for the default genre.
        if(session.user != null && session.user.AirplayBands == null)
        {
            session.user.AirplayBands = new HashMap<String, ArrayList<Band>>();
        }

        ArrayList<Band> items = null;
        if(session.user != null && session.user.AirplayBands != null)
        {
            items = session.user.AirplayBands.get(String.valueOf(genreIndex+1));
        }
        // When this genre has no stored list, a new empty one is put in the session under the same
        // key so later fetches find an entry.
        if(items == null)
        {
            items = new ArrayList<Band>();

            // Associate items with session
            if(session.user != null && session.user.AirplayBands != null)
            {
                session.user.AirplayBands.put(String.valueOf(genreIndex+1), items);
            }
        }

        adapter = new BandCentralBandRecyclerViewAdapter(items, R.layout.bandcentral_bands_list_item1, this);
        recyclerView.setAdapter(adapter);

        // Only an empty list triggers the first request; a list kept in the session is shown as it
        // is.
        if(session.user != null && items.size() == 0)
        {
            loadMoreBands();
        }

        // Paginate calls onLoadMore when the grid scrolls within 2 items of its end, and adds a
        // loading row sized by getColumnCount.
        paginate = Paginate
                .with(recyclerView, this)
                .setLoadingTriggerThreshold(2)
                .addLoadingListItem(true)
                .setLoadingListItemSpanSizeLookup(this::getColumnCount)
                .build();

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Scroll to top on new bands added
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            private void scrollToTop()
            {
                recyclerView.scrollToPosition(0);
            }

            private void scrollToTopOnInsert()
            {
                recyclerView.scrollToPosition(0);
            }

            @Override
            public void onChanged()
            {
                super.onChanged();
                if(adapter.getItemCount() > 0)
                {
                    adapter.unregisterAdapterDataObserver(this);
                    // Posted so the scroll runs after the recycler view has laid out the new
                    // items.
                    recyclerView.post(() -> scrollToTop());
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount)
            {
                super.onItemRangeInserted(positionStart, itemCount);
                if(adapter.getItemCount() > 0)
                {
                    // Inserts at a later position, as when a page is appended, leave the observer
                    // registered and the scroll position unchanged.
                    if(positionStart == 0)
                    {
                        adapter.unregisterAdapterDataObserver(this);
                        recyclerView.post(() -> scrollToTopOnInsert());
                    }
                }
            }
        });
    }

    /**
     * Called when an item has been selected in the list dialog.
     *
     * @param dialog        The current instance of SingleChoiceListDialogFragment.
     * @param selectedIndex The selected index.
     */
    @Override
    public void onItemSelected(SingleChoiceListDialogFragment dialog, int selectedIndex)
    {
        Log.debug("Item selected: "+selectedIndex);

        // Only results from the genre picker are handled; other dialog tags are ignored.
        if(dialog.getTag().equals("genreDialog"))
        {
            // Switch genre
            genreIndex = selectedIndex;
            genreButton.setText(genres[selectedIndex]);

            // Display selected bands list
            final String key = String.valueOf(genreIndex+1);
            if(session.user != null)
            {
                if(session.user.AirplayBands == null) session.user.AirplayBands = new HashMap<String,ArrayList<Band>>();

                // A genre not seen before gets an empty list, so the adapter has a list to show
                // and the size check below starts its first fetch.
                if(session.user.AirplayBands.get(key) == null)
                {
                    session.user.AirplayBands.put(key, new ArrayList<Band>());
                }

                ArrayList<Band> items = session.user.AirplayBands.get(key);

                if(items != null)
                {
                    // Switches the adapter to the stored list for this genre. If a request is
                    // still running, the load below returns early and the running request's
                    // onSuccess starts it afterwards.
                    adapter.setItems(items);

                    if(items.size() == 0)
                    {
                        loadMoreBands();
                    }
                }
            }
        }
    }
}
