/*
 * Stand-in for com.github.florent37.materialviewpager.MaterialViewPager (MaterialViewPager 1.2.3,
 * not served): a ViewPager under a header that holds a toolbar, the header image and colour given
 * by the listener's HeaderDesign for the current page, any child views declared in XML (the logo
 * area) and a tab strip. Registered page content (MaterialViewPagerHelper) starts below the header
 * and slides it up as it scrolls, leaving the toolbar and the tab strip.
 */
package com.github.florent37.materialviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.github.florent37.materialviewpager.header.HeaderDesign;

public class MaterialViewPager extends FrameLayout {

    static final int HEADER_HEIGHT_DP = 200;
    private static final int TAB_STRIP_HEIGHT_DP = 48;

    public interface Listener {
        HeaderDesign getHeaderDesign(int page);
    }

    private final ViewPager viewPager;
    private final FrameLayout header;
    private final ImageView headerImage;
    private final FrameLayout logoContainer;
    private final Toolbar toolbar;
    private final PagerSlidingTabStrip pagerTitleStrip;
    private Listener listener;

    public MaterialViewPager(Context context) {
        this(context, null);
    }

    public MaterialViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attributes go only to FrameLayout: none of the library's viewpager_ attributes, such as
     * header height or logo layout, are read, so the header is always HEADER_HEIGHT_DP high.
     */
    public MaterialViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        header = new FrameLayout(context);
        headerImage = new ImageView(context);
        headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        header.addView(headerImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The logo area lies between the toolbar and the tab strip.
        logoContainer = new FrameLayout(context);
        LayoutParams logoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        logoParams.topMargin = actionBarSize(context);
        logoParams.bottomMargin = dp(TAB_STRIP_HEIGHT_DP);
        header.addView(logoContainer, logoParams);
        toolbar = new Toolbar(context);
        header.addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, actionBarSize(context), Gravity.TOP));
        pagerTitleStrip = new PagerSlidingTabStrip(context);
        header.addView(pagerTitleStrip, new LayoutParams(LayoutParams.MATCH_PARENT, dp(TAB_STRIP_HEIGHT_DP), Gravity.BOTTOM));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, dp(HEADER_HEIGHT_DP), Gravity.TOP));

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                notifyHeaderChanged();
            }
        });

        MaterialViewPagerHelper.attach(context, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children declared in XML are shown in the header's logo area, with their own layout
        // parameters (centred vertically unless they set a gravity).
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child == viewPager || child == header) {
                continue;
            }
            removeViewAt(i);
            if (child.getLayoutParams() instanceof LayoutParams && ((LayoutParams) child.getLayoutParams()).gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
                ((LayoutParams) child.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
            }
            logoContainer.addView(child, 0);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public PagerSlidingTabStrip getPagerTitleStrip() {
        return pagerTitleStrip;
    }

    public void setMaterialViewPagerListener(Listener listener) {
        this.listener = listener;
        notifyHeaderChanged();
    }

    /** Shows the header design the listener gives for the current page. */
    public void notifyHeaderChanged() {
        if (listener == null) {
            return;
        }
        HeaderDesign design = listener.getHeaderDesign(viewPager.getCurrentItem());
        if (design == null) {
            return;
        }
        if (design.getColorRes() != 0) {
            header.setBackgroundColor(ContextCompat.getColor(getContext(), design.getColorRes()));
        }
        headerImage.setImageDrawable(design.getDrawable());
    }

    /** Space that registered content leaves above itself for the header. */
    int getContentOffset() {
        return dp(HEADER_HEIGHT_DP + 10);
    }

    /**
     * Slides the header up by the content's scroll offset, at most until only the toolbar and the
     * tab strip show; the toolbar stays in place and the image fades out.
     */
    void onContentScrolled(int scrollY) {
        int maxShift = Math.max(0, header.getHeight() - toolbar.getHeight() - pagerTitleStrip.getHeight());
        int shift = Math.max(0, Math.min(scrollY, maxShift));
        header.setTranslationY(-shift);
        toolbar.setTranslationY(shift);
        logoContainer.setAlpha(maxShift == 0 ? 1f : 1f - (float) shift / maxShift);
        headerImage.setAlpha(maxShift == 0 ? 1f : 1f - (float) shift / maxShift);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static int actionBarSize(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return Math.round(56 * context.getResources().getDisplayMetrics().density);
    }
}
