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
import com.evdelio.android.core.entities.xml.User;
import com.evdelio.android.service.ApiClient;
import com.evdelio.android.ui.activities.BandCentralActivity;
import com.evdelio.android.ui.adapters.BandCentralBandRecyclerViewAdapter;
import com.evdelio.android.ui.views.AutofitRecyclerView;
import com.evdelio.android.util.Log;
import com.paginate.Paginate;

import java.util.ArrayList;

public class MyBandsFragment extends Fragment implements BandCentralBandRecyclerViewAdapter.Listener, BandCentralBottomDialogFragment.ItemClickListener, Paginate.Callbacks
{
    /**
     * Null when the host is not a BandCentralActivity, since attachActivity only logs a failed
     * cast.
     */
    protected BandCentralActivity centralActivity;

    protected Band selectedBand;
    protected BandCentralBandRecyclerViewAdapter bandAdapter;
    protected AutofitRecyclerView bandList;
    protected AppSession session;
    protected Paginate paginate;

    /**
     * Set before each request and cleared in both callbacks, so at most one load is in flight;
     * Paginate also reads it through isLoading.
     */
    private volatile boolean loading;

    public MyBandsFragment()
    {
        session = AppSession.getInstance();
    }

    /**
     * The loading row's span is the grid's column count, so the row stretches across one full grid
     * line.
     */
    private int getPageSize()
    {
        return bandList.columnCount;
    }

    @Override
    public void onBandClick(Band band, int position)
    {
        Log.debug("Selected band: " + band.Name);
        // Kept so that onItemClick later acts on the band the bottom sheet was opened for.
        selectedBand = band;

        BandCentralBottomDialogFragment fragment = new BandCentralBottomDialogFragment(band, this);
        fragment.show(getParentFragmentManager(), "bandCentralBottomDialog");
    }

    protected void loadMoreBands()
    {
        if (loading)
        {
            return;
        }

        loading = true;

        // Used only for the debug log below; the request itself takes no offset.
        int oldItemsCount = 0;

        User user = session.user;
        if (user != null && user.MyBands != null)
        {
            oldItemsCount = user.MyBands.size();
        }

        Log.debug("Requesting more bands (oldItemsCount=" + oldItemsCount + ")");
        ApiClient.getInstance().loadMyBands(new ApiClient.ResponseListener<Bands>()
        {
            @Override
            public void onFailure(String errorMessage, int statusCode)
            {
                loading = false;

                centralActivity.showMessageDialog(errorMessage);
            }

            @Override
            public void onSuccess(Bands result)
            {
                bandAdapter.addUniqueBands(result.BandsList);
                // Cleared only after the new bands are added, so Paginate cannot start another
                // load before the adapter has grown.
                loading = false;
            }
        });
    }

    @Override
    public boolean isLoading()
    {
        return loading;
    }

    @Override
    public void onItemClick(String tag)
    {
        // Tags come from the bottom sheet; any other tag is ignored.
        if (tag.equals("tuneIn"))
        {
            centralActivity.tuneIntoBandStation(selectedBand);
        }
        else if (tag.equals("artistProfile"))
        {
            centralActivity.openStationInfo(selectedBand);
        }
        else if (tag.equals("share"))
        {
            centralActivity.shareBand(selectedBand);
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
        return ApiClient.getInstance().isExhausted("my-bands");
    }

    @SuppressWarnings("deprecation")
    @Override
    @TargetApi(23)
    public void onAttach(Context context)
    {
        super.onAttach(context);
        attachActivity(context);
    }

    @SuppressWarnings("deprecation")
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
        View rootView = inflater.inflate(R.layout.fragment_my_bands, container, false);

        bandList = rootView.findViewById(R.id.myBands);

        // With no user, the adapter gets an empty list that is stored nowhere and no request is
        // made. With a user but no MyBands, the new list is stored on the user and the first page
        // is requested.
        if (session.user == null || session.user.MyBands == null)
        {
            ArrayList<Band> users = new ArrayList<>();

            if (session.user != null)
            {
                session.user.MyBands = users;
            }

            bandAdapter = new BandCentralBandRecyclerViewAdapter(users, R.layout.view_band_central_band, this);

            if (session.user != null)
            {
                loadMoreBands();
            }
        }
        else
        {
            bandAdapter = new BandCentralBandRecyclerViewAdapter(session.user.MyBands, R.layout.view_band_central_band, this);
        }

        bandList.setAdapter(bandAdapter);
        // A load is triggered when the scroll position comes within 2 items of the end, and a
        // loading row is appended while it runs.
        paginate = Paginate.with(bandList, this)
                .setLoadingTriggerThreshold(2)
                .addLoadingListItem(true)
                .setLoadingListItemSpanSizeLookup(() -> getPageSize())
                .build();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Scrolls the list back to the top once the first items arrive
        bandAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            private void scrollToTop()
            {
                bandList.scrollToPosition(0);
            }

            private void scrollToTopAgain()
            {
                bandList.scrollToPosition(0);
            }

            @Override
            public void onChanged()
            {
                super.onChanged();

                // The observer removes itself after the first non-empty change, so later pages
                // never jump the list back to the top. Posting the scroll lets it run after the
                // change has been processed.
                if (bandAdapter.getItemCount() > 0)
                {
                    bandAdapter.unregisterAdapterDataObserver(this);
                    bandList.post(() -> scrollToTop());
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount)
            {
                super.onItemRangeInserted(positionStart, itemCount);

                // Covers adapters that report the first bands as an insertion at position 0
                // instead of a general change.
                if (bandAdapter.getItemCount() > 0 && positionStart == 0)
                {
                    bandAdapter.unregisterAdapterDataObserver(this);
                    bandList.post(() -> scrollToTopAgain());
                }
            }
        });
    }

    protected void attachActivity(Context context)
    {
        try
        {
            // A failed cast is only logged, which leaves centralActivity null.
            centralActivity = (BandCentralActivity) context;
        }
        catch (ClassCastException ex)
        {
            Log.errorWithThrowable("Error casting activity reference", ex);
        }
    }
}
