/*
 * Lists IListItem entries, showing each row's name beside one shared icon. One row can show an
 * animated loading icon and message in place of its item. Callers set isLoading, loadingPosition
 * and loadingMessageId, which are volatile so values written on one thread are seen by the thread
 * building rows.
 */
package com.evdelio.android.util;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdelio.android.R;
import com.evdelio.android.entities.IListItem;

import java.util.ArrayList;

public class ItemAdapter extends ArrayAdapter<IListItem> {

	private int layoutId;
	private int iconResourceId;
    private ArrayList<IListItem> items;
    public volatile boolean isLoading = false;
    /**
     * Read only while isLoading is true.
     */
    public volatile int loadingPosition = 0;
    public volatile int loadingMessageId = R.string.loading;
    
    public ItemAdapter(Context context, int layoutTextViewResourceId, int iconResourceId, ArrayList<IListItem> items) {
            // getView is overridden and inflates layoutId itself, so rows are not built from the
            // id passed to the superclass here.
            super(context, R.id.item_name, items);
            this.items = items;
            this.layoutId = layoutTextViewResourceId;
            this.iconResourceId = iconResourceId; 
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
	    View v = convertView;
		try 
		{
		    IListItem item = null;
		    if (v == null) {
		        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // A recycled row is reused; otherwise layoutId is inflated with no parent.
		        v = vi.inflate(layoutId, null);
		    }
		    // A position past the end leaves item null, so neither branch below binds the row, and
		    // a recycled view keeps its old content.
		    if (position < items.size())
		    	item = items.get(position);
		    
		    TextView itemName = (TextView)v.findViewById(R.id.item_name);
		    ImageView icon = (ImageView)v.findViewById(R.id.icon);
		    // The loading row takes priority over item content. The cast needs R.drawable.loading
		    // to be an animation drawable; otherwise the exception is caught below.
		    if (isLoading && position == loadingPosition)
		    {
		    	itemName.setText(loadingMessageId);
		    	icon.setImageResource(R.drawable.loading);
		    	AnimationDrawable loadAnimation = (AnimationDrawable) icon.getDrawable();
		    	loadAnimation.start();
		    }
		    else if (item != null)
		    {
			    // The null checks let a layout omit either view; the loading branch has no such
			    // checks, so a missing view there throws and is caught.
			    if (itemName != null)
			    {
				    itemName.setText(item.getName());
				}
				if (icon != null)
				{
				    icon.setImageResource(iconResourceId);
				}
		    }
		} catch (Exception ex) {
			// The exception is logged with the list size and position, and the partly bound view
			// is still returned.
			Log.e("ItemAdapter.getView(): items.size(): " + items.size() + "  position: " + position, ex);
		}
		return v;
    }
}
