/*
 * Spinner drawable made of five vertical bars that pulse in a wave. Each bar stretches its Y scale
 * from 0.4 to full and back, starting 150 ms after the bar before it. onBoundsChange lays the bars
 * out in equal slots across the square clipped from the bounds.
 */
package com.evdelio.android.ui.views;

import android.animation.ValueAnimator;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.animation.SpriteAnimatorBuilder;
import com.github.ybq.android.spinkit.sprite.RectSprite;
import com.github.ybq.android.spinkit.sprite.Sprite;
import com.github.ybq.android.spinkit.sprite.SpriteContainer;

public class SpinKitWave extends SpriteContainer {

    @Override
    public Sprite[] onCreateChild() {
        WaveItem[] waveItems = new WaveItem[5];

        for (int i = 0; i < 5; i++) {
            waveItems[i] = new WaveItem();
            // Delays 0, 150, 300, 450 and 600 ms stagger the bars into a wave.
            waveItems[i].setAnimationDelay(i * 150);
        }
        return waveItems;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        Rect max = clipSquare(bounds);
        // Each slot is a fifth of the square. A bar is 3/5 of a slot wide and starts a fifth of a
        // slot in. Example: a 100 px square gives 20 px slots, with bars 12 px wide at left
        // offsets 4, 24, 44, 64 and 84.
        int width = max.width() / getChildCount();
        int countWidth = max.width() / 5 * 3 / 5;
        for (int index = 0; index < getChildCount(); index++) {
            Sprite sprite = getChildAt((index));
            int left = max.left + width * index + width / 5;
            sprite.setDrawBounds(left,max.top,left + countWidth,max.bottom);
        }
    }


    private class WaveItem extends RectSprite {

        WaveItem() {
            // Bars rest at 40% height between pulses.
            setScaleY(0.4f);
        }

        @Override
        public ValueAnimator onCreateAnimation() {
            // In each 1200 ms cycle a bar reaches full height at 20%, is back to 0.4 by 40%, and
            // holds there for the rest of the cycle.
            float fractions[] = new float[]{0f, 0.2f, 0.4f, 1f};
            return new SpriteAnimatorBuilder(this)
                    .scaleY(fractions, new Float[]{0.4f, 1.0f, 0.4f, 0.4f})
                    .duration(1200)
                    .easeInOut(fractions)
                    .build();
        }
    }
}
