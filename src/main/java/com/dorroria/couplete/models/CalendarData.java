/*
 * Plain per-day record of a date with flags for sex, condom use and menstruation.
 */
package com.dorroria.couplete.models;

import org.joda.time.DateTime;

public class CalendarData {
    public DateTime date;
    public boolean sexExist = false;
    public boolean condomUsed = false;
    public boolean menseExist = false;
}
