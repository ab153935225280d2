/*
 * A bottom sheet behaviour whose drag handling can be switched off. While touchEnabled is false,
 * the intercept, touch and nested-scroll-start callbacks return false without reaching the base
 * class. The sheet then neither takes touch events nor starts nested scrolls.
 */
package com.evdelio.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class NoTouchBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * Starts as true, so the sheet acts like a plain BottomSheetBehavior until
     * setTouchEnabled(false) is called.
     */
    private boolean touchEnabled = true;

    public NoTouchBottomSheetBehavior() {
        super();
    }

    /**
     * This is the constructor used when the behaviour is declared in a layout.
     */
    public NoTouchBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return touchEnabled && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return touchEnabled && super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild,
                                       View target, int axes, int type) {
        return touchEnabled && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }
}
