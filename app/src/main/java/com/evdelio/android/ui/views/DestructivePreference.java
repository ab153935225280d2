/*
 * Binds a preference row as the base class does, then recolours its title with the destructive
 * text colour.
 */
package com.evdelio.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import com.evdelio.android.R;

/**
 * Preference whose title is drawn in a warning colour to signify danger / caution
 */
public class DestructivePreference extends Preference {
    public DestructivePreference(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Runs after the base binding on every bind. A layout with no view of id
        // android.R.id.title is left unchanged.
        TextView title = (TextView)holder.findViewById(android.R.id.title);
        if (title != null) {
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.destructive_text));
        }
    }
}
