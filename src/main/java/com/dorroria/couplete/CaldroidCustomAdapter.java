/*
 * Custom Caldroid grid adapter that draws one day cell per position in place of the library's cell
 * rendering. Each call sets text colour and background from month membership, disabled and
 * selected state, today and weekday. For dates in the shown month it then reads ScheduleCache for
 * an event dot and CalendarCache for menstrual and intercourse icons. The cycle length comes from
 * the settings_menses_period preference, default 28, and decides where the expected-period and
 * ovulation icons land.
 */
package com.dorroria.couplete;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldroid.CaldroidFragment;
import com.caldroid.CaldroidGridAdapter;
import com.dorroria.couplete.models.CalendarData;
import com.dorroria.couplete.models.Schedule;
import com.dorroria.couplete.util.CalendarCache;
import com.dorroria.couplete.util.ScheduleCache;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class CaldroidCustomAdapter extends CaldroidGridAdapter {
    /**
     * Loaded once per adapter from the bundled font asset and applied to every date label.
     */
    private Typeface typeface;
    private SharedPreferences pref;
    public CaldroidCustomAdapter(Context context, int month, int year, HashMap<String, Object> caldroidData, HashMap<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);
        pref = context.getSharedPreferences("SOGMAUM", 0);
        this.typeface = Typeface.createFromAsset(context.getAssets(), "banda_regular.otf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // For reuse
        View cellView = convertView;

        // Inflate cell layout
        if (convertView == null) {
            cellView = inflater.inflate(R.layout.calendar_cell, null);
        }

        TextView dateText = (TextView) cellView.findViewById(R.id.cell_dateText);
        dateText.setTypeface(typeface);
        // Only a freshly inflated label still has the layout's default colours, so they are saved
        // as a tag keyed by the label's own id; recycled cells restore from it below instead of
        // keeping a colour from an earlier date.
        if (convertView == null) {
            dateText.setTag(R.id.cell_dateText, dateText.getTextColors());
        }
        DateTime dateTime = this.datetimeList.get(position);
        Resources resources = context.getResources();

        // Days from neighbouring months that fill out the grid are greyed; in-month days get the
        // saved default colours back.
        if (dateTime.getMonthOfYear() != month) {
            dateText.setTextColor(resources.getColor(R.color.caldroid_disabled_text_color));
        } else {
            dateText.setTextColor((ColorStateList) dateText.getTag(R.id.cell_dateText));
        }

        boolean shouldResetDisabledView = false;
        boolean shouldResetSelectedView = false;

        // Customize for disabled dates and date outside min/max dates
        if ((minDateTime != null && dateTime.isBefore(minDateTime))
                || (maxDateTime != null && dateTime.isAfter(maxDateTime))
                || (disableDates != null && disableDates.indexOf(dateTime) != -1)) {

            dateText.setTextColor(resources.getColor(R.color.caldroid_disabled_text_color));
            // -1 means no custom drawable was set on CaldroidFragment, so the local disable_cell
            // background is used.
            if (CaldroidFragment.disabledBackgroundDrawable == -1) {
                cellView.setBackgroundResource(R.drawable.disable_cell);
            } else {
                cellView.setBackgroundResource(CaldroidFragment.disabledBackgroundDrawable);
            }

            // Today keeps a marker even when disabled: the red-bordered grey background replaces
            // the disabled one.
            if (dateTime.equals(getToday())) {
                cellView.setBackgroundResource(R.drawable.red_border_gray_bg);
            }

        } else {
            shouldResetDisabledView = true;
        }

        // Customize for selected dates
        if (selectedDates != null && selectedDates.indexOf(dateTime) != -1) {
            if (CaldroidFragment.selectedBackgroundDrawable != -1) {
                cellView.setBackgroundResource(CaldroidFragment.selectedBackgroundDrawable);
            } else {
                cellView.setBackgroundColor(resources
                        .getColor(R.color.caldroid_sky_blue));
            }

            // This colour can still be replaced below, by the weekend colour for a Saturday or
            // Sunday of this month or by the holiday colour.
            dateText.setTextColor(CaldroidFragment.selectedTextColor);

        } else {
            shouldResetSelectedView = true;
        }

        // Neither disabled nor selected: default background
        if (shouldResetDisabledView && shouldResetSelectedView) {
            if(dateTime.equals(getToday())) {
                cellView.setBackgroundResource(R.drawable.red_border);
            } else {
                cellView.setBackgroundResource(R.drawable.cell_bg);
            }
        }

        // Weekend colors for dates in the current month
        if (dateTime.getMonthOfYear() == month) {
            // Joda numbers days 1 (Monday) to 7 (Sunday). Only the text colour changes here, so a
            // selected Saturday keeps its selected background but shows the Saturday colour.
            int dayOfWeek = dateTime.getDayOfWeek();
            if (dayOfWeek == DateTimeConstants.SATURDAY) {
                dateText.setTextColor(resources.getColor(R.color.calendarSaturday));
            } else if (dayOfWeek == DateTimeConstants.SUNDAY) {
                dateText.setTextColor(resources.getColor(R.color.calendarSunday));
            }
        }

        dateText.setText("" + dateTime.getDayOfMonth());

        // Display event indicator
        if (dateTime.getMonthOfYear() == month) {
            ScheduleCache sc = ScheduleCache.getInstance();
            CalendarCache cc = CalendarCache.getInstance();
            // Schedules for this date; null and an empty list both hide the dot.
            ArrayList<Schedule> extra = sc.getData(dateTime);
            if (extra != null) {
                if (extra.size() > 0) {
                    // The dot is hidden only when there is no schedule or the single entry is a
                    // holiday. A holiday alone hides it, a holiday plus another entry shows it,
                    // and any two entries show it even if both are holidays. A holiday anywhere in
                    // the list also switches the number to the Sunday colour.
                    boolean holidayExist = false;
                    for (int i = 0; i < extra.size(); i++) {
                        Schedule s = extra.get(i);
                        if (s.isHoliday) {
                            holidayExist = true;
                            dateText.setTextColor(resources.getColor(R.color.calendarSunday));
                            break;
                        }
                    }
                    //holiday only 가 아닌 경우에만 점 보이게 함.
                    if (!holidayExist
                            || (holidayExist && extra.size() > 1)
                            ) {
                        ImageView iv = (ImageView) cellView.findViewById(R.id.cell_active);
                        iv.setVisibility(View.VISIBLE);
                    } else {
                        ImageView iv = (ImageView) cellView.findViewById(R.id.cell_active);
                        iv.setVisibility(View.INVISIBLE);
                    }
                } else {
                    ImageView iv = (ImageView) cellView.findViewById(R.id.cell_active);
                    iv.setVisibility(View.INVISIBLE);
                }
            } else {
                ImageView iv = (ImageView) cellView.findViewById(R.id.cell_active);
                iv.setVisibility(View.INVISIBLE);
            }

            ImageView imv = (ImageView) cellView.findViewById(R.id.cell_background);
            ImageView icv = (ImageView) cellView.findViewById(R.id.cell_intercourse);
            // Both icon views start hidden on every call, since a recycled cell may still show
            // icons from another date; each check below can only turn them on.
            imv.setVisibility(View.GONE);
            icv.setVisibility(View.GONE);

            //첫째는 생리 시점
            int period = pref.getInt("settings_menses_period", 28);
            // A date gets the due icon when menses was recorded exactly one period earlier; with
            // 28, a run on days 1 to 5 marks days 29 to 33.
            CalendarData cdExpected = cc.getData(dateTime.minusDays(period));
            if (cdExpected != null) {
                if (cdExpected.menseExist) {
                    imv.setImageResource(R.drawable.ic_menses_due);
                    imv.setVisibility(View.VISIBLE);
                }
            }

            //둘째는 배란 시점 : 생리시작일로부터 period - i 일에 배란이 있다고 가정
            for (int i = 17; i > 10; i--) {
                // i runs from 17 down to 11, looking back period - i days. A hit needs menses on
                // that day and none on the day before, which means the first day of a run. With
                // period 28, the ovulation icon covers the days 11 to 17 after a run starts.
                CalendarData cdOvuation = cc.getData(dateTime.minusDays(period - i));
                CalendarData cdOvuationBefore = cc.getData(dateTime.minusDays(period - (i - 1)));

                // null means there is no cache entry at all; an entry without menses, such as
                // intercourse only, doesn't block the match either.
                if ((cdOvuationBefore == null || !cdOvuationBefore.menseExist) && cdOvuation != null) {
                    if (cdOvuation.menseExist) {
                        imv.setImageResource(R.drawable.ic_menses_ovu);
                        imv.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

            //실제 생리가 있는 경우
            CalendarData cd = cc.getData(dateTime);
            // The three menses checks run in order due, ovulation, recorded, and each hit replaces
            // the image, so recorded menses wins over ovulation, which wins over due.
            if (cd != null) {
                if (cd.menseExist) {
                    imv.setImageResource(R.drawable.ic_menses_ing);
                    imv.setVisibility(View.VISIBLE);
                }
                // The icon needs sexExist; condomUsed only picks which of the two images is shown.
                if (cd.sexExist && cd.condomUsed) {
                    icv.setVisibility(View.VISIBLE);
                    icv.setImageResource(R.drawable.ic_sched_sex_active);
                } else if (cd.sexExist && !cd.condomUsed) {
                    icv.setVisibility(View.VISIBLE);
                    icv.setImageResource(R.drawable.ic_sched_sex_nocd);
                }
            }
        } else {
            // As in the in-month branch, the dot is set INVISIBLE, keeping its space in the
            // layout, while the two icon views are set GONE.
            cellView.findViewById(R.id.cell_active).setVisibility(View.INVISIBLE);
            cellView.findViewById(R.id.cell_background).setVisibility(View.GONE);
            cellView.findViewById(R.id.cell_intercourse).setVisibility(View.GONE);
        }
        return cellView;
    }
}
