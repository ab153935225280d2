/*
 * Stand-in for com.db.chart.model.LineSet (WilliamChart 2.x, not served): the labelled points of
 * one line, with its colour, thickness and whether it is drawn as a smooth curve.
 */
package com.db.chart.model;

import java.util.ArrayList;

public class LineSet {

    private final ArrayList<String> labels = new ArrayList<>();
    private final ArrayList<Float> values = new ArrayList<>();
    private int color = 0xFF000000;
    private boolean smooth;
    private float thickness = 4f;

    public LineSet() {
    }

    public void addPoint(String label, float value) {
        labels.add(label);
        values.add(value);
    }

    /** Replaces the values of the existing points, in order; extra values are ignored. */
    public void updateValues(float[] newValues) {
        // A length mismatch is skipped here, while the library throws IllegalArgumentException
        // when newValues doesn't match the point count.
        for (int i = 0; i < values.size() && i < newValues.length; i++) {
            values.set(i, newValues[i]);
        }
    }

    public int size() {
        return values.size();
    }

    public String getLabel(int index) {
        return labels.get(index);
    }

    public float getValue(int index) {
        return values.get(index);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isSmooth() {
        return smooth;
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    public float getThickness() {
        return thickness;
    }

    public void setThickness(float thickness) {
        this.thickness = thickness;
    }
}
