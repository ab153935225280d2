/*
 * Stand-in for com.github.ybq.android.spinkit.SpinKitView (Android-SpinKit 1.4.0, not served):
 * a ProgressBar that shows a Sprite as its indeterminate drawable, coloured white unless the
 * sprite has its own colour. The ProgressBar starts and stops the sprite as it is shown and hidden.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class SpinKitView extends ProgressBar {

    private static final int DEFAULT_COLOR = Color.WHITE;

    public SpinKitView(Context context) {
        this(context, null);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    /**
     * Unlike the library, no SpinKit_Style or SpinKit_Color attribute is read, so nothing shows
     * until a sprite is set.
     */
    public SpinKitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
    }

    @Override
    public void setIndeterminateDrawable(Drawable d) {
        if (d instanceof Sprite && ((Sprite) d).getColor() == 0) {
            ((Sprite) d).setColor(DEFAULT_COLOR);
        }
        super.setIndeterminateDrawable(d);
    }
}
