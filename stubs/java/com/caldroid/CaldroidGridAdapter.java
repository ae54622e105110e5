// Replacement for the Caldroid calendar library (a copy renamed to com.caldroid and moved to
// Joda-Time), which no registry serves under this name: only the members this app calls.
package com.caldroid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Adapter of one month's date grid. The grid starts on the Sunday on or before the 1st of the
 * month and holds whole weeks: always six of them when the fragment fits all months to the same
 * height, otherwise only the weeks the month needs. Every date is the start of its day in the
 * default time zone, the same form getToday() returns, so the two compare with equals(). Subclasses
 * draw the cells in getView().
 */
public abstract class CaldroidGridAdapter extends BaseAdapter {

    protected Context context;
    protected int month;
    protected int year;
    protected HashMap<String, Object> caldroidData;
    protected HashMap<String, Object> extraData;

    protected List<DateTime> datetimeList;

    // Dates outside minDateTime..maxDateTime, or in disableDates, are drawn disabled, and dates in
    // selectedDates are drawn selected. This app never sets any of them, so they stay null.
    protected DateTime minDateTime;
    protected DateTime maxDateTime;
    protected List<DateTime> disableDates;
    protected List<DateTime> selectedDates;

    public CaldroidGridAdapter(Context context, int month, int year, HashMap<String, Object> caldroidData,
                               HashMap<String, Object> extraData) {
        this.context = context;
        this.month = month;
        this.year = year;
        this.caldroidData = caldroidData;
        this.extraData = extraData;

        Object sixWeeks = caldroidData != null ? caldroidData.get(CaldroidFragment.SIX_WEEKS_IN_CALENDAR) : null;
        datetimeList = buildMonth(month, year, sixWeeks == null || (Boolean) sixWeeks);
    }

    private static List<DateTime> buildMonth(int month, int year, boolean sixWeeks) {
        LocalDate first = new LocalDate(year, month, 1);
        // Joda numbers Monday 1 to Sunday 7, so Sunday leads with no days of the previous month.
        int leading = first.getDayOfWeek() % DateTimeConstants.DAYS_PER_WEEK;
        int days = sixWeeks ? 6 * DateTimeConstants.DAYS_PER_WEEK
                : (leading + first.dayOfMonth().getMaximumValue() + 6) / 7 * 7;

        List<DateTime> list = new ArrayList<>(days);
        LocalDate date = first.minusDays(leading);
        for (int i = 0; i < days; i++) {
            list.add(date.toDateTimeAtStartOfDay());
            date = date.plusDays(1);
        }
        return list;
    }

    /**
     * Today, at the start of the day in the default time zone.
     */
    public DateTime getToday() {
        return LocalDate.now().toDateTimeAtStartOfDay();
    }

    @Override
    public int getCount() {
        return datetimeList.size();
    }

    @Override
    public Object getItem(int position) {
        return datetimeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
