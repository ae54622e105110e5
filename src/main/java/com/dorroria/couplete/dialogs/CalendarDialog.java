/*
 * Shows one schedule entry: its title, a date or date range, a time, time range or all-day label,
 * and an icon chosen from the entry's owner and the user's gender. Delete asks the server to
 * remove the entry and reports success through NotificationHandler. Edit opens ScheduleAddActivity
 * with the entry and an edit flag. Both buttons close the dialog at once, and both are hidden for
 * holidays, substitute holidays and anniversaries.
 */
package com.dorroria.couplete.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorroria.couplete.BaseActivity;
import com.dorroria.couplete.R;
import com.dorroria.couplete.ScheduleAddActivity;
import com.dorroria.couplete.models.Schedule;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Utils;

import org.json.JSONObject;

public class CalendarDialog extends Dialog {
    Context ctx;

    public CalendarDialog(Context context, final Schedule sc) {
        super(context, R.style.SogmaumTheme_Dialog);
        ctx = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_calendar);

        ImageView icon = (ImageView) findViewById(R.id.popup_calendar_icon);
        TextView title = (TextView) findViewById(R.id.popup_calendar_title);
        TextView date = (TextView) findViewById(R.id.popup_calendar_date);
        TextView time = (TextView) findViewById(R.id.popup_calendar_time);
        Button delete = (Button) findViewById(R.id.popup_calendar_btn_delete);
        Button edit = (Button) findViewById(R.id.popup_calendar_btn_edit);
        LinearLayout btnLayout = (LinearLayout) findViewById(R.id.popup_calendar_btn_layout);
        // Gender comes from the cached user, then from the stored preference, then defaults to
        // "male"; any value other than "male" takes the female branch below.
        String gender = AppCache.getInstance().getUser().gender;
        if(gender==null){
            gender = ctx.getSharedPreferences("SOGMAUM", 0).getString("gender", "male");
        }
        // holidays and anniversaries cannot be edited or deleted here
        if (sc.isHoliday || sc.isSubHoliday ||  sc.isAnniversary)  {
            btnLayout.setVisibility(View.GONE);
        }

        // Only TYPE_ME and TYPE_PARTNER set an icon, so other types keep the layout's image; the
        // partner's icon is the opposite of the user's gender.
        switch (sc.type) {

            case Schedule.TYPE_ME:
                if(gender.equals("male")) icon.setImageResource(R.drawable.ic_cal_popup_event_m);
                else icon.setImageResource(R.drawable.ic_cal_popup_event_f);
                break;
            case Schedule.TYPE_PARTNER:
                if(gender.equals("male")) icon.setImageResource(R.drawable.ic_cal_popup_event_f);
                else icon.setImageResource(R.drawable.ic_cal_popup_event_m);
                break;
        }
        boolean isAllDay = false;

        // All-day test: adding one minute to the end must land on the start's time of day. For
        // example, 00:00 to 23:59 becomes 00:00 to 00:00 after the added minute, which matches.
        if(sc.dateFrom.getHourOfDay()==sc.dateTo.plusMinutes(1).getHourOfDay() &&
                sc.dateFrom.getMinuteOfDay() == sc.dateTo.plusMinutes(1).getMinuteOfDay() ){
            isAllDay=true;
        }

        // Second all-day case: a start at 23:59 whose end has the same time of day.
        if(sc.dateFrom.getMinuteOfDay()==sc.dateTo.getMinuteOfDay() && sc.dateFrom.getHourOfDay()==23 && sc.dateFrom.getMinuteOfHour()==59){
            isAllDay=true;
        }
        title.setText(sc.title);

        // Only day of year is compared, not the year; the weekday uses the locale's short name.
        if (sc.dateFrom.getDayOfYear() == sc.dateTo.getDayOfYear()) {
            date.setText(sc.dateFrom.toString("MM.dd ")
                    +  sc.dateFrom.dayOfWeek().getAsShortText().toString());
        } else {
            date.setText(sc.dateFrom.toString("MM.dd ") + sc.dateFrom.dayOfWeek().getAsShortText().toString() + " ~ "
                    + sc.dateTo.toString("MM.dd ") + sc.dateTo.dayOfWeek().getAsShortText().toString());

        }
        if (isAllDay)
            time.setText(ctx.getText(R.string.allday));
        else if (sc.dateFrom.equals(sc.dateTo))
            time.setText(Utils.get12hoursString(sc.dateFrom));
        else
            time.setText(Utils.get12hoursString(sc.dateFrom) + " ~ "
                    + Utils.get12hoursString(sc.dateTo));

        delete.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is dismissed below without waiting for this reply; the toast and
                // removal notice appear only when Utils.checkError finds no error.
                ServerRequestHelper.deleteSchedule(sc.id, new ServerResponseHandler() {

                    @Override
                    public void handleResponse(Object response) {
                        JSONObject res = (JSONObject) response;
                        if (!Utils.checkError(ctx, res)) {
                            Toast.makeText(ctx,
                                    "<" + sc.title + "> " + ctx.getText(R.string.remove_schedule_done),
                                    Toast.LENGTH_SHORT).show();
                            NotificationHandler.callOnScheduleRemoved(sc);
                        }

                    }
                });

                dismiss();
            }
        });

        edit.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(ctx, ScheduleAddActivity.class);
                it.putExtra("Schedule", sc);
                it.putExtra("is_edit", true);
                ctx.startActivity(it);
                ((BaseActivity) ctx).overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);

                dismiss();
            }
        });
    }


}
