// Replacement for the Caldroid calendar library (a copy renamed to com.caldroid and moved to
// Joda-Time), which no registry serves under this name: only the members this app calls.
package com.caldroid;

import android.view.View;

import java.util.Date;

/**
 * Receives the calendar's events. Callers override the methods they need.
 */
public abstract class CaldroidListener {

    /**
     * A date cell was tapped. date is the start of that day; view is the tapped cell.
     */
    public abstract void onSelectDate(Date date, View view);

    /**
     * The calendar now shows this month (1-12) of this year.
     */
    public void onChangeMonth(int month, int year) {
    }
}
