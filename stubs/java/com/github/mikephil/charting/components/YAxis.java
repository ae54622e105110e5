// Replacement for the MPAndroidChart library, which no registry serves: only the members this
// app calls.
package com.github.mikephil.charting.components;

/**
 * A chart's value axis. A chart has one on each side, and each data set is scaled against one of
 * them.
 */
public class YAxis {

    public enum AxisDependency {
        LEFT, RIGHT
    }
}
