/*
 * Adapts a single fixed card whose text is one Spanned value, with tappable links. The item count
 * is always one. Each bind applies padding and link handling, and sets the text when there is any.
 */
package com.evdelio.android.ui.adapters;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdelio.android.R;
import com.evdelio.android.ui.activities.BaseActivity;
import com.evdelio.android.util.Log;

public class SingleCardRecyclerViewAdapter extends RecyclerView.Adapter<SingleCardRecyclerViewAdapter.ViewHolder> {

    private Spanned text;

    public SingleCardRecyclerViewAdapter(Spanned text) {
        this.text = text;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // Padding is 16dp on all four sides, converted to pixels for the current screen
            // density.
            holder.textView.setPadding(BaseActivity.dpToPx(16), BaseActivity.dpToPx(16),
                    BaseActivity.dpToPx(16), BaseActivity.dpToPx(16));
            holder.textView.setLinksClickable(true);
            // LinkMovementMethod routes touches to link spans in the Spanned text, which is what
            // makes links in the text respond to taps.
            holder.textView.setMovementMethod(LinkMovementMethod.getInstance());

            // A null text leaves whatever text the view already has.
            if(text != null) {
                holder.textView.setText(text);
            }
        } catch (Exception ex) {
            Log.errorWithThrowable("onBindViewHolder", ex);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_single_card, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // The count is fixed at one, so position is always 0.
        return 1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.text);
        }
    }
}
