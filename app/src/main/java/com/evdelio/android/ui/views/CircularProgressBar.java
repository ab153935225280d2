/*
 * Draws progress as a clockwise arc from twelve o'clock, optionally with the number in the middle.
 * setProgress turns a progress value into a sweep angle and animates currentSweep toward it,
 * redrawing on each frame. onDraw then reads the current size and paints from that sweep with one
 * shared Paint.
 */
package com.evdelio.android.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class CircularProgressBar extends View {

    private Paint paint;

    private int progressColor;
    private int textColor;

    // widths & dimens
    private int progressWidth;
    private int viewWidth, viewHeight;

    // sweep angle of a full progress, and the maximum progress
    private float progressSweep = 360f;
    private int maxProgress;

    // animation duration in ms
    private int animationDuration;

    /**
     * The angle in degrees that is drawn now. It holds the animated value rather than the
     * requested progress, so the text shows intermediate numbers during an animation.
     */
    private float currentSweep;

    private boolean roundCap;
    private boolean showText;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }

    static void setSweep(CircularProgressBar bar, float value) {
        bar.currentSweep = value;
    }

    private int angleToProgress(float angle) {
        // Maps degrees back to progress and truncates: with maxProgress 100, a sweep of 179.9
        // gives 49.97 and shows 49.
        return (int)(angle * maxProgress / progressSweep);
    }
    private float progressToAngle(int progress) {
        // With maxProgress 100, progress 25 becomes 25 * 3.6 = 90 degrees, a quarter circle.
        return progress * (progressSweep / maxProgress);
    }

    private void drawProgressArc(Canvas canvas) {
        int smallest = Math.min(viewWidth, viewHeight);
        float strokeBounds = progressWidth / 2.0f;
        // Insets by half the stroke so the whole stroke stays inside the square of the smaller
        // side, anchored at the top-left corner.
        RectF progressRect = new RectF(strokeBounds, strokeBounds, smallest - strokeBounds, smallest - strokeBounds);

        // draw the arc
        paint.setColor(progressColor);
        paint.setStrokeWidth(progressWidth);
        paint.setAntiAlias(true);
        // Every stroke property is set again on each draw because drawProgressText changes the
        // same Paint afterwards.
        paint.setStrokeCap(roundCap ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(progressRect, -90, currentSweep, false, paint);
    }

    private void drawProgressText(Canvas canvas) {
        float textSize = Math.min(viewWidth, viewHeight) / 3.0f;

        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(0);
        paint.setColor(textColor);

        // center the text into the canvas
        float textHeight = paint.descent() + paint.ascent();
        // ascent is negative, so subtracting half of descent + ascent moves the baseline down and
        // centres the glyphs. For example, ascent -30 and descent 8 put the baseline 11 px below
        // the middle.
        int textBaseline = (int) (canvas.getHeight() / 2 - textHeight / 2.0f);
        canvas.drawText(String.valueOf(angleToProgress(currentSweep)), (canvas.getWidth()) / 2, textBaseline, paint);
    }

    private void updateSize() {
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        updateSize();

        drawProgressArc(canvas);

        if (showText) {
            drawProgressText(canvas);
        }
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(int progress) {
        // Starts from the sweep that is drawn now, so a call made during an animation continues
        // from the arc as shown.
        ValueAnimator progressAnimator = ValueAnimator.ofFloat(currentSweep, progressToAngle(progress));
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.setDuration(animationDuration);
        progressAnimator.addUpdateListener(animation -> {
            setSweep(this, (Float) animation.getAnimatedValue());
            invalidate();
        });
        progressAnimator.start();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    public void setProgressWidth(int progressWidth) {
        this.progressWidth = progressWidth;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }
}
