// Replacement for the MPAndroidChart library, which no registry serves: only the members this
// app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

/**
 * One line of a line chart: its entries and look.
 */
public class LineDataSet {

    private final List<Entry> entries;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private int color = Color.rgb(140, 234, 255);
    private float lineWidth = 1f;

    /**
     * label names the line in a legend, which this chart does not draw.
     */
    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public void setAxisDependency(YAxis.AxisDependency axisDependency) {
        this.axisDependency = axisDependency;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Line width in dp. */
    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * This chart draws no circles at the entries, so the circle settings are not used.
     */
    public void setCircleSize(float circleSize) {
    }

    public void setDrawCircleHole(boolean drawCircleHole) {
    }

    /**
     * The area under the line is filled only when filling is switched on, which this chart does not
     * offer, so the fill colour and alpha are not used.
     */
    public void setFillColor(int color) {
    }

    public void setFillAlpha(int alpha) {
    }

    /**
     * This chart does not highlight values on touch, so the colour is not used.
     */
    public void setHighLightColor(int color) {
    }
}
