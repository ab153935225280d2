/*
 * Stand-in for com.github.ybq.android.spinkit.animation.SpriteAnimatorBuilder (Android-SpinKit
 * 1.4.0, not served): builds an endlessly repeating animator of a sprite's vertical scale from
 * key frames, eased in and out between the given fractions.
 */
package com.github.ybq.android.spinkit.animation;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.animation.PathInterpolator;

import com.github.ybq.android.spinkit.sprite.Sprite;

import java.util.ArrayList;
import java.util.List;

public class SpriteAnimatorBuilder {

    private final Sprite sprite;
    private final List<PropertyValuesHolder> holders = new ArrayList<>();
    private long duration = 2000;
    private TimeInterpolator interpolator;

    public SpriteAnimatorBuilder(Sprite sprite) {
        this.sprite = sprite;
    }

    /**
     * Vertical scale is the only property this stub can animate; the library's builder also takes
     * scale, alpha, rotation and translation key frames.
     */
    public SpriteAnimatorBuilder scaleY(float[] fractions, Float... scaleY) {
        Keyframe[] keyframes = new Keyframe[fractions.length];
        for (int i = 0; i < fractions.length; i++) {
            keyframes[i] = Keyframe.ofFloat(fractions[i], scaleY[i]);
        }
        holders.add(PropertyValuesHolder.ofKeyframe(Sprite.SCALE_Y, keyframes));
        return this;
    }

    public SpriteAnimatorBuilder duration(long duration) {
        this.duration = duration;
        return this;
    }

    /** Eases in and out within each span between consecutive fractions. */
    public SpriteAnimatorBuilder easeInOut(final float... fractions) {
        final TimeInterpolator ease = new PathInterpolator(0.42f, 0f, 0.58f, 1f);
        interpolator = input -> {
            for (int i = 0; i + 1 < fractions.length; i++) {
                float start = fractions[i];
                float span = fractions[i + 1] - start;
                if (input >= start && input <= fractions[i + 1] && span > 0) {
                    return start + ease.getInterpolation((input - start) / span) * span;
                }
            }
            return ease.getInterpolation(input);
        };
        return this;
    }

    public ObjectAnimator build() {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(sprite, holders.toArray(new PropertyValuesHolder[0]));
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        return animator;
    }
}
