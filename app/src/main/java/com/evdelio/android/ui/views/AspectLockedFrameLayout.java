package com.evdelio.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AspectLockedFrameLayout extends FrameLayout {

    public interface AspectRatioSource {
        int getHeight();
        int getWidth();
    }

    private static class ViewAspectRatioSource implements AspectRatioSource {

        private View view;

        ViewAspectRatioSource(View view) {
            this.view = view;
        }

        @Override
        public int getHeight() {
            return view.getHeight();
        }

        @Override
        public int getWidth() {
            return view.getWidth();
        }
    }

    private double aspectRatio = 1.0;
    private AspectRatioSource aspectRatioSource = null;

    /**
     * @param context the context
     * @param attrs the attribute set
     */
    public AspectLockedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A stored ratio of 0.0 means "derive from the source"; setAspectRatio never stores 0, so
        // this only happens after a source is set, until a ratio is set again.
        double aspectRatio = this.aspectRatio;
        // The height check avoids dividing by zero while the source view has not been laid out
        // yet.
        if (aspectRatio == 0.0 && aspectRatioSource != null && aspectRatioSource.getHeight() > 0) {
            aspectRatio = (double)aspectRatioSource.getWidth() / aspectRatioSource.getHeight();
        }
        // With no usable ratio the layout measures as a plain FrameLayout.
        if (aspectRatio == 0.0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Padding is removed first so the ratio applies to the content area, then added back when
        // the exact specs are built.
        int width = MeasureSpec.getSize(widthMeasureSpec) - (getPaddingLeft() + getPaddingRight());
        int height = MeasureSpec.getSize(heightMeasureSpec) - (getPaddingTop() + getPaddingBottom());
        // The box is shrunk on whichever side is too long: at ratio 2.0 with 500x200 available,
        // desired width is 400, so width becomes 400.
        if (height > 0) {
            double desiredWidth = height * aspectRatio;
            if (width > desiredWidth)
                width = (int)(desiredWidth + 0.5);
            else
                height = (int)(width / aspectRatio + 0.5);
        }
        else {
            // An unbounded or zero height is derived from width alone, e.g. width 300 at ratio 1.5
            // gives height 200.
            height = (int)(width / aspectRatio + 0.5);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width + (getPaddingLeft() + getPaddingRight()), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height + (getPaddingTop() + getPaddingBottom()), MeasureSpec.EXACTLY));
    }

    /**
     * @param aspectRatio the desired aspectRatio of child views
     */
    public void setAspectRatio(double aspectRatio) {
        // Zero and negative ratios are rejected, so 0.0 can never be stored through this setter.
        if (aspectRatio <= 0) {
            throw new IllegalArgumentException("aspect ratio must be positive");
        }
        // Layout is requested only on a real change.
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    /**
     * @param viewToDeriveAspectRatio the view to lock aspect ratio to
     */
    public void setAspectRatioSource(View viewToDeriveAspectRatio) {
        // The source is read only during measurement and does not request a new layout by itself.
        aspectRatioSource = new ViewAspectRatioSource(viewToDeriveAspectRatio);
        aspectRatio = 0.0;
    }

    /**
     * @param aspectRatioSource the source of height and width of the image
     */
    public void setAspectRatioSource(AspectRatioSource aspectRatioSource) {
        this.aspectRatioSource = aspectRatioSource;
        this.aspectRatio = 0.0;
    }
}
