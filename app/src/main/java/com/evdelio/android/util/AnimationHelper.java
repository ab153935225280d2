/*
 * Static helpers that hide or show a view with a circular-reveal clip centered at one of five
 * origin codes. Both helpers compute the circle center from the origin. They take the larger view
 * side, halved for the center origin, as the full radius. Each runs an accelerate-decelerate
 * animator between zero and that radius. Hiding shrinks the circle and sets the view INVISIBLE
 * when it ends; showing makes the view VISIBLE and then grows the circle.
 */
package com.evdelio.android.util;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;

public class AnimationHelper {

    /**
     * createCircularReveal needs API 21. The optional listener receives every callback, and the
     * view becomes INVISIBLE after the listener's onAnimationEnd. Animator also calls
     * onAnimationEnd after a cancel, so a cancelled hide still leaves the view invisible.
     */
    @TargetApi(21)
    public static void circularHide(final View trayView, int origin, final Animator.AnimatorListener listener) {
        // get the center for the clipping circle
        int cx = 0;
        int cy = 0;

        switch (origin)
        {
            case ANIMATION_ORIGIN_LEFT:
            {
                cx = trayView.getLeft();
                cy = trayView.getTop();
            }
            break;

            case ANIMATION_ORIGIN_RIGHT:
            {
                cx = trayView.getLeft() + trayView.getMeasuredWidth();
                cy = trayView.getTop();
            }
            break;

                    case ANIMATION_ORIGIN_BOTTOM_LEFT:
                    {
                        cx = trayView.getLeft();
                        cy = trayView.getTop() + trayView.getMeasuredHeight();
                    }
                    break;

                    case ANIMATION_ORIGIN_BOTTOM_RIGHT:
                    {
                        cx = trayView.getLeft() + trayView.getMeasuredWidth();
                        cy = trayView.getTop() + trayView.getMeasuredHeight();
                    }
                    break;

            // Any origin value outside 0 to 4 falls through into the center case.
            default:
            case ANIMATION_ORIGIN_CENTER:
            {
                cx = trayView.getMeasuredWidth() / 2;
                cy = trayView.getMeasuredHeight() / 2;
            }
            break;
        }

        // get the start radius for the clipping circle
        int divisor = 1;
        // The center origin halves the radius. Example: a 400x300 view gives radius 200 from the
        // center and 400 from any corner. Integer division happens before the float conversion.
        if (origin == ANIMATION_ORIGIN_CENTER)
            divisor = 2;

        float startRadius = Math.max(trayView.getWidth(), trayView.getHeight()) / divisor;


        // create the clipping circle as an animator
        Animator anim = ViewAnimationUtils.createCircularReveal(trayView, cx, cy, startRadius, 0);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());

        // The wrapper forwards each callback to the optional caller listener so that hiding the
        // view can be appended after the end callback.
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator)
            {
                if (listener != null)
                    listener.onAnimationCancel(animator);
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                if (listener != null)
                    listener.onAnimationEnd(animator);

                // make the view invisible once the animation ends
                trayView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
                if (listener != null)
                    listener.onAnimationRepeat(animator);
            }

            @Override
            public void onAnimationStart(Animator animator)
            {
                if (listener != null)
                    listener.onAnimationStart(animator);
            }
        });

        // finally start the configured animation
        anim.start();
    }


    /**
     * Uses the same center and radius rules as circularHide, but grows the circle from radius 0
     * outward. The caller's listener is attached directly when it is not null.
     */
    @TargetApi(21)
    public static void circularShow(final View trayView, int origin, android.animation.Animator.AnimatorListener listener) {
        // get the center for the clipping circle
        int cx = 0;
        int cy = 0;

        switch (origin)
        {
            case ANIMATION_ORIGIN_LEFT:
            {
                cx = trayView.getLeft();
                cy = trayView.getTop();
            }
            break;

            case ANIMATION_ORIGIN_RIGHT:
            {
                cx = trayView.getLeft() + trayView.getMeasuredWidth();
                cy = trayView.getTop();
            }
            break;

            case ANIMATION_ORIGIN_BOTTOM_LEFT:
            {
                cx = trayView.getLeft();
                cy = trayView.getTop() + trayView.getMeasuredHeight();
            }
            break;

            case ANIMATION_ORIGIN_BOTTOM_RIGHT:
            {
                cx = trayView.getLeft() + trayView.getMeasuredWidth();
                cy = trayView.getTop() + trayView.getMeasuredHeight();
            }
            break;

            default:
            case ANIMATION_ORIGIN_CENTER:
            {
                cx = trayView.getMeasuredWidth() / 2;
                cy = trayView.getMeasuredHeight() / 2;
            }
            break;
        }

        // get the final radius for the clipping circle
        int divisor = 1;
        if (origin == ANIMATION_ORIGIN_CENTER)
            divisor = 2;

        float smallRadius = 0;
        float bigRadius = Math.max(trayView.getWidth(), trayView.getHeight()) / divisor;

        // create the clipping circle as an animator
        android.animation.Animator anim = android.view.ViewAnimationUtils.createCircularReveal(trayView, cx, cy, smallRadius, bigRadius);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        if (listener != null) {
            anim.addListener(listener);
        }

        // make the view visible at the start of the animation
        trayView.setVisibility(View.VISIBLE);

        // finally start the configured animation
        anim.start();
    }

    /**
     * Origin codes for the origin parameter. They are private, so callers pass the raw values 0 to
     * 4.
     */
    private static final int ANIMATION_ORIGIN_CENTER = 0;
    private static final int ANIMATION_ORIGIN_LEFT = 1;
    private static final int ANIMATION_ORIGIN_RIGHT = 2;
    private static final int ANIMATION_ORIGIN_BOTTOM_LEFT = 3;
    private static final int ANIMATION_ORIGIN_BOTTOM_RIGHT = 4;

}
