/*
 * Stand-in for the Miveto ad SDK's ASVCustomVideoView (the ad player's video view), which is not in this tree and can't be had: an ad SDK,
 * so it only lets the code that calls it run. No ad server is contacted.
 */
package com.miveto.sdk.videoview;

import android.content.Context;
import android.widget.VideoView;

public class ASVCustomVideoView extends VideoView {
    private int width;
    private int height;

    public ASVCustomVideoView(Context context) {
        super(context);
    }

    /** The size the video takes, whatever the video's own size. */
    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (width > 0 && height > 0) {
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
