/*
 * Stand-in for com.github.florent37.materialviewpager.header.HeaderDesign (MaterialViewPager
 * 1.2.3, not served): the colour and image a MaterialViewPager header shows for a page.
 */
package com.github.florent37.materialviewpager.header;

import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;

public class HeaderDesign {

    private final int colorRes;
    private final Drawable drawable;

    private HeaderDesign(int colorRes, Drawable drawable) {
        this.colorRes = colorRes;
        this.drawable = drawable;
    }

    /**
     * The only factory here; the library also builds designs from plain colours and image URLs.
     */
    public static HeaderDesign fromColorResAndDrawable(@ColorRes int colorRes, Drawable drawable) {
        return new HeaderDesign(colorRes, drawable);
    }

    public int getColorRes() {
        return colorRes;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
