/*
 * Stand-in for com.db.chart.view.AxisController (WilliamChart 2.x, not served): where an axis
 * draws its labels.
 */
package com.db.chart.view;

public class AxisController {

    public enum LabelPosition {
        NONE, OUTSIDE, INSIDE
    }
}
