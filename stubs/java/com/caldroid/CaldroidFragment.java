// Replacement for the Caldroid calendar library (a copy renamed to com.caldroid and moved to
// Joda-Time), which no registry serves under this name: only the members this app calls.
package com.caldroid;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

/**
 * A month calendar: a title with arrows to the previous and next month, a weekday header starting
 * on Sunday, and a grid of dates filled by getNewDatesGridAdapter(month, year). The views are built
 * in code. Tapping a date calls the listener's onSelectDate; showing a month, whether by an arrow
 * or because the view was created, calls its onChangeMonth.
 */
public abstract class CaldroidFragment extends Fragment {

    /** Cell backgrounds and text colour for disabled and selected dates; -1 means the adapter's default. */
    public static int disabledBackgroundDrawable = -1;
    public static int selectedBackgroundDrawable = -1;
    public static int selectedTextColor = Color.BLACK;

    static final String SIX_WEEKS_IN_CALENDAR = "sixWeeksInCalendar";
    private static final String MONTH = "month";
    private static final String YEAR = "year";

    /** The month shown, 1-12, and its year. */
    protected int month;
    protected int year;

    /** Passed untouched to every grid adapter. */
    protected HashMap<String, Object> extraData = new HashMap<>();

    private boolean fitAllMonths = true;
    private CaldroidListener caldroidListener;

    private TextView monthTitleTextView;
    private GridView dateGridView;
    private CaldroidGridAdapter dateGridAdapter;

    public CaldroidFragment() {
        LocalDate today = LocalDate.now();
        month = today.getMonthOfYear();
        year = today.getYear();
    }

    /**
     * The calendar settings every grid adapter receives.
     */
    public HashMap<String, Object> getCaldroidData() {
        HashMap<String, Object> caldroidData = new HashMap<>();
        caldroidData.put(SIX_WEEKS_IN_CALENDAR, fitAllMonths);
        return caldroidData;
    }

    public HashMap<String, Object> getExtraData() {
        return extraData;
    }

    public TextView getMonthTitleTextView() {
        return monthTitleTextView;
    }

    /**
     * The shown month and the grid setting, to be saved with the fragment's state; onCreate reads
     * them back.
     */
    public Bundle getSavedStates() {
        Bundle bundle = new Bundle();
        bundle.putInt(MONTH, month);
        bundle.putInt(YEAR, year);
        bundle.putBoolean(SIX_WEEKS_IN_CALENDAR, fitAllMonths);
        return bundle;
    }

    public void setCaldroidListener(CaldroidListener caldroidListener) {
        this.caldroidListener = caldroidListener;
    }

    /**
     * true gives every month six weeks, so all months have the same height; false gives each month
     * only the weeks it needs.
     */
    public void setFitAllMonths(boolean fitAllMonths) {
        this.fitAllMonths = fitAllMonths;
        refreshView();
    }

    /**
     * Builds a new grid adapter for the shown month and updates the title. Does nothing before the
     * view exists.
     */
    public void refreshView() {
        if (dateGridView == null) return;

        long firstDay = new LocalDate(year, month, 1).toDateTimeAtStartOfDay().getMillis();
        monthTitleTextView.setText(DateUtils.formatDateTime(dateGridView.getContext(), firstDay,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));

        dateGridAdapter = getNewDatesGridAdapter(month, year);
        dateGridView.setAdapter(dateGridAdapter);
    }

    /**
     * The adapter of the date grid for this month (1-12) of this year.
     */
    public abstract CaldroidGridAdapter getNewDatesGridAdapter(int month, int year);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(MONTH)) {
            month = savedInstanceState.getInt(MONTH);
            year = savedInstanceState.getInt(YEAR);
            fitAllMonths = savedInstanceState.getBoolean(SIX_WEEKS_IN_CALENDAR, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        int padding = dp(context, 8);

        LinearLayout calendar = new LinearLayout(context);
        calendar.setOrientation(LinearLayout.VERTICAL);

        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView previous = arrow(context, "<", padding);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(new LocalDate(year, month, 1).minusMonths(1));
            }
        });
        TextView next = arrow(context, ">", padding);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(new LocalDate(year, month, 1).plusMonths(1));
            }
        });

        monthTitleTextView = new TextView(context);
        monthTitleTextView.setGravity(Gravity.CENTER);
        monthTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        monthTitleTextView.setPadding(padding, padding, padding, padding);

        titleRow.addView(previous, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleRow.addView(monthTitleTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        titleRow.addView(next, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        calendar.addView(titleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout weekdayRow = new LinearLayout(context);
        weekdayRow.setOrientation(LinearLayout.HORIZONTAL);
        // 2012-01-01 was a Sunday.
        LocalDate day = new LocalDate(2012, 1, 1);
        for (int i = 0; i < DateTimeConstants.DAYS_PER_WEEK; i++) {
            TextView weekday = new TextView(context);
            weekday.setGravity(Gravity.CENTER);
            weekday.setText(day.plusDays(i).dayOfWeek().getAsShortText(Locale.getDefault()));
            weekdayRow.addView(weekday, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        calendar.addView(weekdayRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dateGridView = new FullHeightGridView(context);
        dateGridView.setNumColumns(DateTimeConstants.DAYS_PER_WEEK);
        dateGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        dateGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (caldroidListener != null) {
                    caldroidListener.onSelectDate(dateGridAdapter.datetimeList.get(position).toDate(), view);
                }
            }
        });
        calendar.addView(dateGridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        refreshView();
        return calendar;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new view shows its month for the first time, which the listener learns as a change.
        if (caldroidListener != null) {
            caldroidListener.onChangeMonth(month, year);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        monthTitleTextView = null;
        dateGridView = null;
        dateGridAdapter = null;
    }

    private void showMonth(LocalDate firstDay) {
        month = firstDay.getMonthOfYear();
        year = firstDay.getYear();
        refreshView();
        if (caldroidListener != null) {
            caldroidListener.onChangeMonth(month, year);
        }
    }

    private static TextView arrow(Context context, String text, int padding) {
        TextView arrow = new TextView(context);
        arrow.setText(text);
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        arrow.setGravity(Gravity.CENTER);
        arrow.setPadding(padding * 2, padding, padding * 2, padding);
        arrow.setClickable(true);
        return arrow;
    }

    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A grid that takes the height of all its rows when its own height is not fixed, so the whole
     * month shows inside a scrolling or wrapping parent.
     */
    private static class FullHeightGridView extends GridView {

        FullHeightGridView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
