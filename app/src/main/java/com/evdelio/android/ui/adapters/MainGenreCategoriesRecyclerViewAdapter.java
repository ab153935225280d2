/*
 * Binds each GenreCategory to a card showing its name, which is also used as the accessibility
 * description. Card colours cycle through a resource array, but night mode replaces them with one
 * disabled colour. Clicks reach the listener only when it implements the nested Listener
 * interface.
 */
package com.evdelio.android.ui.adapters;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.evdelio.android.R;
import com.evdelio.android.core.JangoApplication;
import com.evdelio.android.core.entities.xml.GenreCategory;

import java.util.ArrayList;

/**
 * Recycler view adapter that shows genre categories as colored cards.
 */
public class MainGenreCategoriesRecyclerViewAdapter extends BaseRecyclerViewAdapter<GenreCategory> {
    /**
     * Loaded once in the constructor from R.array.category_colors. An entry that cannot be read as
     * a colour becomes 0.
     */
    private int[] colors;

    public interface Listener extends BaseListener {
        void onCategoryClicked(GenreCategory category, int selectedIndex);
    }

    public MainGenreCategoriesRecyclerViewAdapter(ArrayList<GenreCategory> items, int layoutId, BaseListener listener){
        super(items, layoutId, listener);

        this.loadColors();
    }

    private void loadColors(){
        Resources resources = JangoApplication.getInstance().getApplicationContext().getResources();
        TypedArray ar = resources.obtainTypedArray(R.array.category_colors);
        colors = new int[ar.length()];
        for(int i = 0; i < ar.length(); i++){
            colors[i] = ar.getColor(i, 0);
        }
        // The TypedArray must be recycled after use, so the colours are copied into the int array
        // first.
        ar.recycle();
    }

    @Override
    void bindView(View view, GenreCategory item, int position, BaseViewHolder viewHolder){
        TextView lbl = view.findViewById(R.id.lblCategoryName);
        CardView card = view.findViewById(R.id.card);

        lbl.setText(item.Name);
        card.setContentDescription(item.Name);
        lbl.setContentDescription(item.Name);

        // Example: with 4 colours, position 6 uses index 2 and position 3 uses index 3.
        int color = this.colors[position % this.colors.length];

        int nightModeFlags = card.getContext().getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        // Only UI_MODE_NIGHT_YES changes the colour; the other two cases keep the cycled colour.
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                color = ContextCompat.getColor(card.getContext(), R.color.colorDisabled);
                break;

            case Configuration.UI_MODE_NIGHT_NO:
                break;

            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                break;
        }

        card.setCardBackgroundColor(color);

        // Recycled views keep the first listener attached. The lambda reads viewHolder.item and
        // getLayoutPosition at click time, so it reports the current binding.
        if(!view.hasOnClickListeners()) {
            view.setOnClickListener(v -> {
                // The constructor accepts any BaseListener. A listener that is not a Listener
                // receives no category clicks.
                if (this.listener != null && this.listener instanceof Listener) {
                    ((Listener) this.listener).onCategoryClicked(viewHolder.item, viewHolder.getLayoutPosition());
                }
            });
        }
    }

}
