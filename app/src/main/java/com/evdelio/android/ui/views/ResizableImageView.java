/*
 * Sizes the view to its drawable's aspect ratio. Whichever measure-spec size is smaller, width or
 * height, is kept, and the other side is scaled from the drawable's intrinsic proportions. Without
 * a drawable, normal ImageView measuring applies.
 */
package com.evdelio.android.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the intrinsic image to determine the image's width and height
        Drawable image = getDrawable();

        if (image != null) {
            int intrinsicHeight = image.getIntrinsicHeight();
            int intrinsicWidth = image.getIntrinsicWidth();

            int width, height;
            // Only the spec sizes are compared; modes are ignored. Example: specs 300 wide by 800
            // tall keep width 300, and a 200x100 drawable gives height 300*100/200 = 150. Equal
            // sizes take the else branch and keep the height.
            if (MeasureSpec.getSize(widthMeasureSpec) < MeasureSpec.getSize(heightMeasureSpec)) {
                width = MeasureSpec.getSize(widthMeasureSpec);
                // Drawables without an intrinsic size report -1, as color drawables do. They fall
                // back to a square, which also avoids dividing by zero.
                if (intrinsicHeight > 0 && intrinsicWidth > 0) {
                    height = width * intrinsicHeight / intrinsicWidth;
                }
                else {
                    height = width;
                }
            }
            else {
                height = MeasureSpec.getSize(heightMeasureSpec);
                if (intrinsicHeight > 0 && intrinsicWidth > 0){
                    width = height * intrinsicWidth / intrinsicHeight;
                }
                else {
                    width = height;
                }
            }

            setMeasuredDimension(width, height);
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
