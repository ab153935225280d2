/*
 * Shows the current station's artist and song variety settings and lets the user change either one
 * through a single-choice dialog. Once the service is bound, onServiceStarted reads the station,
 * turns each stored value into its display label through the parallel mdcValues and mdcEntries
 * arrays, and fills a two-row list. Tapping a row opens showVarietyDialog for that row's type.
 * Picking an item updates mdcArtist or mdcSong, the station object and the row label, then
 * setMusicDiscovery sends both values to the service in a background task. The code expects the
 * artist row at index 0 and the song row at index 1.
 */
package com.evdelio.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdelio.android.R;
import com.evdelio.android.entities.Station;
import com.evdelio.android.util.IAsyncTaskRunnable;
import com.evdelio.android.util.Log;

import java.util.ArrayList;

public class FinetuneVarietyActivity extends ServiceClientActivity
{
    private TextView stationName;
    /**
     * The item click listener is attached only after this is loaded, so the dialog's click handler
     * never runs with it null.
     */
    private Station currentStation;
    private ListView optionList;

    private ArrayList<OptionItem> options;
    private OptionItemAdapter optionAdapter;
    
    /**
     * Raw setting values as the service stores them, not display labels; setMusicDiscovery sends
     * these two fields.
     */
    private String mdcArtist;
	private String mdcSong;
	
	/**
	 * Parallel arrays from resources: mdcEntries[i] is the label shown for the value mdcValues[i],
	 * so both must share the same order and length.
	 */
	String[] mdcEntries;
	String[] mdcValues;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.finetune_variety);
        
        stationName = (TextView) findViewById(R.id.station_name);
        optionList = (ListView) findViewById(R.id.option_list);
    }
    
    @Override
    public void onServiceStarted()
    {
        super.onServiceStarted();

        // load station info
        try
        {
            currentStation = jangoService.GetCurrentStation();
        }
        catch (Exception ex)
        {
            Log.e("FinetuneVarietyActivity.onCreate(): Error setting station name", ex);
            // On failure the list stays empty and gets no click listener, so no setting can be
            // changed.
            return;
        } 

        // Reached only when GetCurrentStation did not throw.
        stationName.setText(currentStation.Name);
        
        mdcArtist = currentStation.mdcArtist;
		mdcSong = currentStation.mdcSong;
		
		mdcEntries = getResources().getStringArray(R.array.music_discovery_entries);
		mdcValues = getResources().getStringArray(R.array.music_discovery_values);

        options = new ArrayList<OptionItem>();
        // getMdcIndex falls back to index 1 for unknown values, so the entries and values arrays
        // must line up and hold at least two items.
        options.add(new OptionItem(getString(R.string.artist_variety), mdcEntries[getMdcIndex(mdcArtist)], OptionType.ARTIST_VARIETY));
        options.add(new OptionItem(getString(R.string.song_variety), mdcEntries[getMdcIndex(mdcSong)], OptionType.SONG_VARIETY));

        optionAdapter = new OptionItemAdapter(this, R.layout.preference_list_item, R.drawable.preference_list_icon, options);
        optionList.setAdapter(optionAdapter);
        
        // Row position maps straight into options; for example, tapping row 1 opens the song
        // dialog.
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id)
			{
			    showVarietyDialog(options.get(position).optionType);
			}
        });
    }

	/**
	 * Returns the position of mdcValue in mdcValues, ignoring case; a null or unmatched value
	 * gives 1, e.g. "x" against three values returns 1.
	 */
	protected int getMdcIndex(String mdcValue)
    {
		for (int i = 0; i < mdcValues.length; i++)
	    {
	        // The first match wins, so a value listed twice always maps to its earlier position.
	        if (mdcValues[i].equalsIgnoreCase(mdcValue))
	        {
	            return i;
	        }
	    }
	    return 1;
    }

    protected void showVarietyDialog(final OptionType optionType)
    {
    	// For the items built in onServiceStarted, one of the two cases always matches, so title
    	// is set to a real string before the builder uses it.
    	int title = 0;
    	String mdcSetting = null;
    	
    	switch (optionType)
    	{
	    	case ARTIST_VARIETY:
	    		mdcSetting = mdcArtist;
	    		title = R.string.artist_variety;
	    		break;
	    	case SONG_VARIETY:
	    		mdcSetting = mdcSong;
	    		title = R.string.song_variety;
	    		break;
    	}
    	
        try
        {
            // The preselected item is the current value's index, so a value not found in mdcValues
            // preselects item 1. The dialog's items come from the same entries resource, so a
            // chosen position indexes straight into mdcValues and mdcEntries.
            new AlertDialog.Builder(FinetuneVarietyActivity.this)
                    .setTitle(title)
                    .setSingleChoiceItems(R.array.music_discovery_entries,
                    		getMdcIndex(mdcSetting),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int item)
                            {
                            	switch (optionType)
                            	{
                            		case ARTIST_VARIETY:
                            			// Updates both the local copy and the station object so
                            			// the dialog and list reflect the new choice.
                            			mdcArtist = currentStation.mdcArtist = mdcValues[item];
                            			// Index 0 is the artist row and index 1 the song row,
                            			// matching the order they were added in onServiceStarted.
                            			options.get(0).currentSetting = mdcEntries[item];
                            			break;
                            		case SONG_VARIETY:
                            			mdcSong = currentStation.mdcSong = mdcValues[item];
                            			options.get(1).currentSetting = mdcEntries[item];
                            			break;
                            	}
                            	
                                // Refreshes the rows so the description shows the new label before
                                // the request goes out.
                                optionAdapter.notifyDataSetChanged();
                                dialog.dismiss();
                                // Both settings are always sent together, so the unchanged one is
                                // resent with its current value.
                                setMusicDiscovery();
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
        }
        catch (Exception ex)
        {
            Log.e("FinetuneVarietyActivity.showVarietyDialog(): Unable to show retry dialog", ex);
        }
    }
    
    public void setMusicDiscovery()
    {
    	// Each call replaces backgroundTask with a new task. Because run reads the mdc fields when
    	// it executes, it sends whatever values are current at that moment.
    	backgroundTask = new BackgroundTask(new IAsyncTaskRunnable()
        {
            @Override
            public int run()
            {
                int errorCode = 0;
                
                try
                {
                    jangoService.setMusicDiscovery(mdcArtist, mdcSong);
                }
                catch (RemoteException ex)
                {
                    Log.e("FinetuneVarietyActivity.setMusicDiscovery().run()", ex);
                    // 30 marks a failed update; onPostExecute ignores it.
                    errorCode = 30;
                }
                
                return errorCode;
            }
            
            @Override
            public void onPreExecute() {}

            @Override
            public void onPostExecute(int errorCode) {}
        });
    	backgroundTask.setActivity(this);
    	backgroundTask.execute();
    }
    
    /**
     * One row of the settings list: a title, the label of the current value, and the type that
     * selects which setting the dialog edits.
     */
    private class OptionItem
    {
        public String name;
        public String currentSetting;
        public OptionType optionType;
        
        public OptionItem(String name, String currentSetting, OptionType optionType)
        {
            this.name = name;
            this.currentSetting = currentSetting;
            this.optionType = optionType;
        }
    }
    
    private class OptionItemAdapter extends ArrayAdapter<OptionItem>
    {
        private ArrayList<OptionItem> items;
        /**
         * layoutId is inflated for each new row view, and iconResourceId is set on every bound
         * row's icon.
         */
        private int layoutId;
        private int iconResourceId;

        public OptionItemAdapter(Context context, int layoutId, int iconResourceId, ArrayList<OptionItem> items)
        {
            // Passing R.id.item_name as the text view resource is unused here because getView
            // inflates layoutId itself.
            super(context, R.id.item_name, items);
            this.items = items;
            this.layoutId = layoutId;
            this.iconResourceId = iconResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            OptionItem c = null;

            try
            {
                if (v == null)
                {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(layoutId, null);
                }

                // A position past the end leaves c null, so the view is returned without being
                // rebound.
                if (position < items.size())
                {
                    c = items.get(position);
                }

                if (c != null)
                {
                    TextView itemName = (TextView) v.findViewById(R.id.option_name);
                    TextView itemDescription = (TextView) v.findViewById(R.id.option_description);
                    ImageView icon = (ImageView) v.findViewById(R.id.icon);
                    
                    // Each view is optional, so layouts without a description or icon still bind.
                    if (itemName != null)
                    {
                        itemName.setText(c.name);
                    }
                    if (itemDescription != null)
                    {
                        // The current label is passed as the format argument of the
                        // current_setting string resource.
                        itemDescription.setText(getString(R.string.current_setting, c.currentSetting));
                    }
                    if (icon != null)
                    {
                    	icon.setImageResource(iconResourceId);
                    }
                }
            }
            catch (Exception ex)
            {
                // A binding failure is logged and the view is returned as is, so an error in one
                // row does not stop the list.
                Log.e("FinetuneVarietyActivity.OptionItemAdapter.getView(): items.size(): " + items.size() + "  position: " + position, ex);
            }

            return v;
        }
    }
}
