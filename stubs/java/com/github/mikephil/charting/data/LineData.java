// Replacement for the MPAndroidChart library, which no registry serves: only the members this
// app calls.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * The data of a line chart: the x-axis labels and the lines.
 */
public class LineData {

    private final List<String> xVals;
    private final List<LineDataSet> dataSets;

    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }
}
