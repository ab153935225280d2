/*
 * Stand-in for com.db.chart.view.ChartView (WilliamChart 2.x, not served): a chart area that,
 * once shown, draws its grid, axes and labels and lets the subclass draw the data sets between the
 * axis border values (or the data's own range when none are set).
 */
package com.db.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.db.chart.model.LineSet;

import java.util.ArrayList;

public abstract class ChartView extends View {

    public enum GridType {
        FULL, VERTICAL, HORIZONTAL, NONE
    }

    private final ArrayList<LineSet> data = new ArrayList<>();
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean xAxis = true;
    private boolean yAxis = true;
    private AxisController.LabelPosition xLabels = AxisController.LabelPosition.OUTSIDE;
    private AxisController.LabelPosition yLabels = AxisController.LabelPosition.OUTSIDE;
    private GridType gridType = GridType.NONE;
    private int gridRows;
    private int gridColumns;
    private Paint gridPaint;
    private boolean borderValuesSet;
    private float minValue;
    private float maxValue;
    private boolean shown;

    public ChartView(Context context) {
        this(context, null);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        axisPaint.setColor(0xFF000000);
        axisPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        labelPaint.setColor(0xFF000000);
        labelPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public ArrayList<LineSet> getData() {
        return data;
    }

    public void addData(LineSet set) {
        data.add(set);
    }

    public void setXAxis(boolean draw) {
        this.xAxis = draw;
    }

    public void setYAxis(boolean draw) {
        this.yAxis = draw;
    }

    public void setXLabels(AxisController.LabelPosition position) {
        this.xLabels = position;
    }

    public void setYLabels(AxisController.LabelPosition position) {
        this.yLabels = position;
    }

    public void setGrid(GridType type, int rows, int columns, Paint paint) {
        this.gridType = type;
        this.gridRows = rows;
        this.gridColumns = columns;
        this.gridPaint = paint;
    }

    public void setAxisBorderValues(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.borderValuesSet = true;
    }

    public void show() {
        shown = true;
        invalidate();
    }

    public void notifyDataUpdate() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!shown) {
            return;
        }
        float textHeight = labelPaint.getTextSize();
        // INSIDE is treated like OUTSIDE in this stub, reserving room beside and below the axes,
        // whereas the library draws INSIDE labels within the chart area.
        float left = getPaddingLeft() + (yLabels != AxisController.LabelPosition.NONE ? labelPaint.measureText("0000") : 0);
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom() - (xLabels != AxisController.LabelPosition.NONE ? textHeight * 1.5f : 0);
        if (right <= left || bottom <= top) {
            return;
        }

        if (gridPaint != null && gridType != GridType.NONE) {
            if ((gridType == GridType.FULL || gridType == GridType.HORIZONTAL) && gridRows > 0) {
                for (int i = 0; i <= gridRows; i++) {
                    float y = top + (bottom - top) * i / gridRows;
                    canvas.drawLine(left, y, right, y, gridPaint);
                }
            }
            if ((gridType == GridType.FULL || gridType == GridType.VERTICAL) && gridColumns > 0) {
                for (int i = 0; i <= gridColumns; i++) {
                    float x = left + (right - left) * i / gridColumns;
                    canvas.drawLine(x, top, x, bottom, gridPaint);
                }
            }
        }
        if (xAxis) {
            canvas.drawLine(left, bottom, right, bottom, axisPaint);
        }
        if (yAxis) {
            canvas.drawLine(left, top, left, bottom, axisPaint);
        }

        float min = minValue;
        float max = maxValue;
        if (!borderValuesSet) {
            min = Float.MAX_VALUE;
            max = -Float.MAX_VALUE;
            for (LineSet set : data) {
                for (int i = 0; i < set.size(); i++) {
                    min = Math.min(min, set.getValue(i));
                    max = Math.max(max, set.getValue(i));
                }
            }
            if (min > max) {
                return;
            }
        }
        if (max == min) {
            max = min + 1;
        }

        // Only the top and bottom values get a label in this stub, whereas the library labels each
        // step along the axis.
        if (yLabels != AxisController.LabelPosition.NONE) {
            canvas.drawText(String.valueOf((int) max), getPaddingLeft(), top + textHeight, labelPaint);
            canvas.drawText(String.valueOf((int) min), getPaddingLeft(), bottom, labelPaint);
        }
        if (xLabels != AxisController.LabelPosition.NONE && !data.isEmpty()) {
            LineSet first = data.get(0);
            for (int i = 0; i < first.size(); i++) {
                String label = first.getLabel(i);
                float x = pointX(i, first.size(), left, right) - labelPaint.measureText(label) / 2;
                canvas.drawText(label, x, getHeight() - getPaddingBottom() - textHeight * 0.25f, labelPaint);
            }
        }

        for (LineSet set : data) {
            float[] xs = new float[set.size()];
            float[] ys = new float[set.size()];
            for (int i = 0; i < set.size(); i++) {
                xs[i] = pointX(i, set.size(), left, right);
                ys[i] = bottom - (set.getValue(i) - min) / (max - min) * (bottom - top);
            }
            onDrawSet(canvas, set, xs, ys);
        }
    }

    /** Draws one data set through the given screen points. */
    protected abstract void onDrawSet(Canvas canvas, LineSet set, float[] xs, float[] ys);

    private static float pointX(int index, int count, float left, float right) {
        // Points sit in the middle of equal slots, so the first and last keep off the edges.
        return left + (right - left) * (index + 0.5f) / count;
    }
}
