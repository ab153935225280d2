/*
 * Draws a grey track arc, an accent arc as long as the current step, a grey disc with a pointer at
 * that same angle, and the label below, and it maps a touch point to the nearest step. onDraw and
 * onTouchEvent each work out the same square and centre from padding and text height. A layout
 * change in one must be copied to the other. progress is the state both share; setLabel also sets
 * the content description.
 */
package com.evdelio.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evdelio.android.R;

/**
 * Rotary knob with 20 steps (progress 0..19) over a 270 degree arc, and a label under it. Turning
 * it by touch reports each new step to the listener; setProgress does not.
 */
public class RotaryKnob extends View {

    public interface OnProgressChangedListener {
        void onProgressChanged(int progress);
    }

    /**
     * Highest step: the 270 degree sweep is split into 19 gaps, about 14.2 degrees each.
     */
    private static final int MAX_PROGRESS = 19;
    /**
     * Canvas angles start pointing right and grow clockwise, so 135 is lower left and the arc ends
     * at 45, lower right, leaving a 90 degree gap at the bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int progress;
    private String label = "";
    private OnProgressChangedListener listener;

    public RotaryKnob(Context context) {
        this(context, null);
    }

    public RotaryKnob(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke and text sizes in dp and sp become pixels here; text uses scaledDensity so it
        // follows the user's font scale.
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(0x40808080);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(4 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.accent));
        knobPaint.setColor(0xFF9E9E9E);
        textPaint.setColor(0xFF808080);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setLabel(String label) {
        this.label = label != null ? label : "";
        setContentDescription(this.label);
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamped into range: -3 becomes 0 and 25 becomes 19.
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Room kept under the dial for the label, one and a half text heights.
        float textSpace = textPaint.getTextSize() * 1.5f;
        // The dial is a square whose side is the smaller of the padded width and the padded height
        // less the label room; with no room nothing is drawn.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom() - textSpace);
        if (size <= 0) {
            return;
        }
        // The radius is pulled in by a full stroke width so the round-capped stroke stays inside
        // the square.
        float inset = trackPaint.getStrokeWidth();
        // Centred across the padded width but placed at the top, so any spare height falls below
        // the label.
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + size / 2f;
        float radius = size / 2f - inset;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        // Float division: progress 10 gives 270 * 10 / 19, about 142.1 degrees.
        float angle = SWEEP_ANGLE * progress / MAX_PROGRESS;
        canvas.drawArc(arcBounds, START_ANGLE, angle, false, progressPaint);

        float knobRadius = radius * 0.7f;
        canvas.drawCircle(cx, cy, knobRadius, knobPaint);
        // The pointer runs from 30% of the disc radius out to its edge, at the angle where the
        // progress arc ends.
        double radians = Math.toRadians(START_ANGLE + angle);
        canvas.drawLine(cx + (float) Math.cos(radians) * knobRadius * 0.3f,
                cy + (float) Math.sin(radians) * knobRadius * 0.3f,
                cx + (float) Math.cos(radians) * knobRadius,
                cy + (float) Math.sin(radians) * knobRadius,
                progressPaint);

        // Baseline 1.2 text heights under the square, within the 1.5 reserved.
        canvas.drawText(label, cx, getPaddingTop() + size + textPaint.getTextSize() * 1.2f, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the drag over once the knob is touched.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through
            case MotionEvent.ACTION_MOVE:
                // Same geometry as onDraw; if the two differ, touches map to the wrong steps.
                float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                        getHeight() - getPaddingTop() - getPaddingBottom() - textPaint.getTextSize() * 1.5f);
                float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
                float cy = getPaddingTop() + size / 2f;
                // atan2 gives an angle in -180..180 measured clockwise from the right on screen,
                // the same convention as Canvas.
                float angle = (float) Math.toDegrees(Math.atan2(event.getY() - cy, event.getX() - cx));
                // Angle from the arc start, wrapped into 0..360 by the double modulo; a touch
                // straight up (-90) gives (-225 % 360 + 360) % 360 = 135.
                float fromStart = ((angle - START_ANGLE) % 360f + 360f) % 360f;
                if (fromStart > SWEEP_ANGLE) {
                    // In the gap at the bottom: the nearer end of the arc.
                    fromStart = fromStart > SWEEP_ANGLE + (360f - SWEEP_ANGLE) / 2f ? 0f : SWEEP_ANGLE;
                }
                // Example: 135 degrees gives round(135 / 270 * 19) = round(9.5) = 10.
                int newProgress = Math.round(fromStart / SWEEP_ANGLE * MAX_PROGRESS);
                // The listener fires only when the step actually changes, not on every move event.
                if (newProgress != progress) {
                    progress = newProgress;
                    invalidate();
                    if (listener != null) {
                        listener.onProgressChanged(progress);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Lifting the finger counts as a click, so click listeners and accessibility
                // actions run.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
