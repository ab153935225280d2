/*
 * Shows the user's top-pick bands in a grid that grows as the user scrolls, and routes actions on
 * a chosen band back to the hosting activity. The adapter is built over the session user's
 * TopPicks list. Paginate calls onLoadMore near the end of the list, and loadMoreBands then
 * fetches the next page through ApiClient while the loading flag blocks overlapping requests.
 * Tapping a band stores it and opens a bottom sheet whose menu choices act on that stored band.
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

public class TopPicksFragment extends Fragment implements BandCentralBandRecyclerViewAdapter.Listener, BandCentralBottomDialogFragment.ItemClickListener, Paginate.Callbacks
{
    /**
     * Shared singleton session whose user's TopPicks list backs the adapter.
     */
    protected AppSession session;
    protected AutofitRecyclerView recyclerView;
    protected BandCentralBandRecyclerViewAdapter adapter;
    /**
     * Host activity set in onAttach; it stays unset if the context is not a BandCentralActivity,
     * and every menu action and failure dialog goes through it.
     */
    protected BandCentralActivity activity;
    /**
     * Band last tapped; onItemClick acts on it, so it must be set before the bottom sheet reports
     * a choice.
     */
    protected Band band;
    protected Paginate paginate;
    /**
     * Volatile because Paginate reads it through isLoading while the ApiClient callbacks clear it;
     * true from the start of a request until its success or failure.
     */
    private volatile boolean loading;

    public TopPicksFragment()
    {
        this.session = AppSession.getInstance();
    }

    /**
     * Span size for Paginate's loading row: returning the column count makes the spinner row fill
     * the whole width instead of a single cell.
     */
    private int getLoadingThreshold()
    {
        return recyclerView.columnCount;
    }

    @Override
    public void onBandClick(Band band, int position)
    {
        Log.debug("Selected band: " + band.Name);

        this.band = band;
        // Passes this fragment as the item listener so the sheet's choice comes back to
        // onItemClick.
        BandCentralBottomDialogFragment dialogFragment = new BandCentralBottomDialogFragment(band, this);
        dialogFragment.show(getParentFragmentManager(), "bandCentralBottomDialog");
    }

    protected void loadMoreBands()
    {
        // Guards against a second request while one is pending, since Paginate may call onLoadMore
        // again on further scrolling.
        if (loading)
        {
            return;
        }
        loading = true;

        // The count is only logged; it is zero when there is no user or no list yet.
        int topPicksCount = session.user != null && session.user.TopPicks != null ? session.user.TopPicks.size() : 0;

        Log.debug("Requesting more bands (oldItemsCount=" + topPicksCount + ")");
        ApiClient.getInstance().loadTopPicks(new ApiClient.ResponseListener<Bands>()
        {
            @Override
            public void onSuccess(Bands response)
            {
                // The new page goes to the adapter, which updates the visible grid; loading is
                // cleared afterwards so Paginate can ask again.
                adapter.addUniqueBands(response.BandsList);
                loading = false;
            }

            @Override
            public void onFailure(String message, int errorCode)
            {
                // Cleared before the dialog so a later scroll can retry the load.
                loading = false;
                activity.showMessageDialog(message);
            }
        });
    }

    @Override
    public boolean isLoading()
    {
        return loading;
    }

    @Override
    public void onItemClick(String menuItemName)
    {
        // Menu names not matched below are ignored.
        if (menuItemName.equals("tuneIn"))
        {
            activity.tuneIntoBandStation(band);
        }
        else if (menuItemName.equals("becomeFan"))
        {
            activity.becomeFan(band);
        }
        else if (menuItemName.equals("artistProfile"))
        {
            activity.openStationInfo(band);
        }
        else if (menuItemName.equals("share"))
        {
            activity.shareBand(band);
        }
    }

    @Override
    public void onLoadMore()
    {
        loadMoreBands();
    }

    @Override
    public boolean hasLoadedAllItems()
    {
        // End-of-list state is held by ApiClient under "top-picks", so Paginate stops asking once
        // that feed is used up.
        return ApiClient.getInstance().isExhausted("top-picks");
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        attachActivity(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_top_picks, container, false);

        recyclerView = view.findViewById(R.id.band_central_top_picks_recycler_view);
        // Creating an empty list on the user lets the adapter and later loads work on the same
        // session list; with no user, the adapter gets a throwaway empty list.
        if (session.user != null && session.user.TopPicks == null)
        {
            session.user.TopPicks = new ArrayList<>();
        }
        ArrayList<Band> topPicksBands = session.user != null ? session.user.TopPicks : new ArrayList<>();
        adapter = new BandCentralBandRecyclerViewAdapter(topPicksBands, R.layout.fragment_band_central_top_picks_item, this);
        recyclerView.setAdapter(adapter);

        // Paginate starts a load when the last visible item comes within 2 items of the end, and
        // it shows a loading row at the bottom while isLoading is true.
        paginate = Paginate.with(recyclerView, this)
                .setLoadingTriggerThreshold(2)
                .addLoadingListItem(true)
                .setLoadingListItemSpanSizeLookup(this::getLoadingThreshold)
                .build();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // scroll back to the top once items are present, then stop observing
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();

                // Only the first non-empty full refresh triggers the scroll; the observer removes
                // itself so later page loads don't jump the list back to the top.
                if (adapter.getItemCount() > 0)
                {
                    adapter.unregisterAdapterDataObserver(this);
                    // Posted so the scroll runs after the RecyclerView has laid out the new items.
                    recyclerView.post(this::scrollToFirstItem);
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount)
            {
                super.onItemRangeInserted(positionStart, itemCount);

                // Covers the case where the first items arrive as an insertion at position 0
                // rather than as a full change; appends at later positions leave the observer in
                // place.
                if (adapter.getItemCount() > 0 && positionStart == 0)
                {
                    adapter.unregisterAdapterDataObserver(this);
                    recyclerView.post(this::scrollToFirstItemOnRange);
                }
            }

            private void scrollToFirstItem()
            {
                recyclerView.scrollToPosition(0);
            }

            private void scrollToFirstItemOnRange()
            {
                recyclerView.scrollToPosition(0);
            }
        });
    }

    protected void attachActivity(Context context)
    {
        try
        {
            // If the host is of another type the cast fails, the error is logged and activity
            // keeps its previous value.
            activity = (BandCentralActivity)context;
        }
        catch (ClassCastException e)
        {
            Log.errorWithThrowable("Error casting activity reference", e);
        }
    }

    /**
     * This overload only calls through; the real work happens in onAttach(Context).
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }
}
