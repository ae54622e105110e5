// Replacement for the MPAndroidChart library, which no registry serves: only the members this
// app calls.
package com.github.mikephil.charting.data;

/**
 * One value of a data set, at an index on the x axis.
 */
public class Entry {

    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
