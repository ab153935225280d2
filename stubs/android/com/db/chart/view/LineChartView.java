/*
 * Stand-in for com.db.chart.view.LineChartView (WilliamChart 2.x, not served): draws each line set
 * as a line, or a smooth curve, through its points.
 */
package com.db.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.db.chart.model.LineSet;

/**
 * Only the stroke is drawn here; the library's view also draws a set's dots, fill, gradient and
 * dash when the set asks for them.
 */
public class LineChartView extends ChartView {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDrawSet(Canvas canvas, LineSet set, float[] xs, float[] ys) {
        if (xs.length == 0) {
            return;
        }
        path.reset();
        path.moveTo(xs[0], ys[0]);
        for (int i = 1; i < xs.length; i++) {
            if (set.isSmooth()) {
                // Horizontal tangents at each point, meeting halfway between the two.
                float midX = (xs[i - 1] + xs[i]) / 2;
                path.cubicTo(midX, ys[i - 1], midX, ys[i], xs[i], ys[i]);
            } else {
                path.lineTo(xs[i], ys[i]);
            }
        }
        linePaint.setColor(set.getColor());
        linePaint.setStrokeWidth(set.getThickness());
        canvas.drawPath(path, linePaint);
    }
}
