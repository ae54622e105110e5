/*
 * Groups three snapshot sections; the constructor leaves all three null.
 */
package com.dorroria.couplete.report;

public class ReportSnapshot {

    public ReportSnapshot1 snapshot1;
    public ReportSnapshot2 snapshot2;
    public ReportSnapshot3 snapshot3;

    public ReportSnapshot() {
    }

}
