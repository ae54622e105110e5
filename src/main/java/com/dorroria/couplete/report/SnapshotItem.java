/*
 * Pairs a title and id with a two-slot value array, old at index 0 and current at index 1.
 */
package com.dorroria.couplete.report;

public class SnapshotItem {
    public String title;
    public int[] value; // 0 index : old, 1 index : current
    public String id;

    public SnapshotItem() {
        value = new int[2];
    }
}
