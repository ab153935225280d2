/*
 * Draws a translucent white diagonal band that sweeps across the view while it is visible.
 * onSizeChanged builds a gradient shader scaled to the view. A repeating linear ValueAnimator
 * moves progress from 0 to 1 every 1500 ms, and onDraw shifts the shader by a cosine-eased offset
 * taken from that progress. Visibility changes start and stop the animator, and detaching from the
 * window stops it too.
 */
package com.evdelio.android.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ShimmerView extends View {

    @NonNull
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @NonNull
    private final Matrix matrix = new Matrix();

    /**
     * Side of the gradient square: 0.45 of the view's longer side, set in onSizeChanged.
     */
    private float gradientSize;
    /**
     * Current cycle fraction in [0,1], written by the animator callback and read by onDraw.
     */
    private float progress;

    /**
     * Non-null exactly while the shimmer runs, so it doubles as the started flag.
     */
    @Nullable
    private ValueAnimator animator;

    public ShimmerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateProgress(@NonNull ValueAnimator valueAnimator) {
        // invalidate schedules onDraw, which repositions the band for the new progress.
        progress = (float) valueAnimator.getAnimatedValue();
        invalidate();
    }

    private void startAnimation() {
        // Stops repeated visibility callbacks from stacking a second animator.
        if (animator != null) {
            return;
        }

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1500);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(this::updateProgress);
        animator.start();
    }

    private void stopAnimation() {
        if (animator == null) {
            return;
        }

        animator.cancel();
        animator = null;

        // Resetting progress makes the next start sweep from the left again.
        progress = 0f;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // the sweep runs during the first 1100 ms of each 1500 ms cycle, then pauses
        final float localProgress = 0.73333335f;
        // The shader exists only after the first size change, so nothing is drawn before layout.
        if (paint.getShader() == null || progress > localProgress) {
            return;
        }

        // The offset eases from -2*gradientSize to width+height as progress goes from 0 to
        // localProgress. Example: a 100x100 view has gradientSize 45. At progress 0.3667 the
        // cosine factor is 0.5, so the translation is -90 + 290*0.5 = 55.
        float translation = -2 * gradientSize + (getWidth() + getHeight() - (-2 * gradientSize)) * (float) (0.5 - Math.cos(progress / localProgress * Math.PI) / 2);
        matrix.setTranslate(translation, 0);
        paint.getShader().setLocalMatrix(matrix);

        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Example: a 400x200 view gives a 180 px gradient square.
        gradientSize = 0.45f * Math.max(w, h);

        int transparent = Color.argb(0, 255, 255, 255);
        // Alpha 89 of 255 gives a band peak of roughly 35% white.
        int opaque = Color.argb(89, 255, 255, 255);

        // The gradient runs corner to corner of the gradientSize square: transparent, then opaque,
        // then transparent. CLAMP keeps everything outside the band transparent, so only the band
        // shows.
        paint.setShader(new LinearGradient(0, 0, gradientSize, gradientSize, new int[] { transparent, opaque, transparent }, new float[] { 0f, 0.5f, 1f }, Shader.TileMode.CLAMP));
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);

        // Aggregated visibility also covers hidden ancestors, so the animation pauses whenever the
        // view cannot be seen.
        if (isVisible) {
            startAnimation();
        }
        else {
            stopAnimation();
        }
    }
}
