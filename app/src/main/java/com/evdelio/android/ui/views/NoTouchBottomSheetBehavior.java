package com.evdelio.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class NoTouchBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    private boolean touchEnabled = true;

    public NoTouchBottomSheetBehavior() {
        super();
    }

    public NoTouchBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // When touch is disabled every intercept is refused, so the sheet cannot be dragged;
        // programmatic state changes are not affected by this check.
        return touchEnabled && super.onInterceptTouchEvent(parent, child, event);
    }

    /**
     * Takes effect on the next touch event.
     */
    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }
}
