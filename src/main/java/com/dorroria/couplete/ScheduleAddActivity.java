/*
 * Lets the user create a new schedule or edit an existing one, then sends it to the server.
 * onCreate takes a Schedule and an edit flag from the launching Intent. wireWidgets then fills the
 * form and attaches listeners that write each pick straight into that shared Schedule object,
 * adjusting or rejecting picks that would put the end before the start. The confirm menu item
 * reads the title and, for all-day schedules, sets the range to 00:00 through 23:59. It then calls
 * either the edit or the create request, and on success returns to BaseActivity, calls the
 * schedule-added notification hook and finishes.
 */
package com.dorroria.couplete;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.dorroria.couplete.dialogs.CustomTimePickerDialog;
import com.dorroria.couplete.dialogs.LoadingDialog;
import com.dorroria.couplete.models.Schedule;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Utils;

import info.hoang8f.android.segmented.SegmentedGroup;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class ScheduleAddActivity extends AppCompatActivity {
    /**
     * Read from the Intent in onCreate. It decides both whether wireWidgets prefills the form and
     * whether confirm calls editSchedule or setSchedule.
     */
    private boolean isEdit = false;
    /**
     * Formats the text shown on the two date buttons, both at setup and after each date pick.
     */
    private DateTimeFormatter dateTimeFormatter = Utils.getSemiLongDateTimeFormatter();
    /**
     * Set to this activity in onCreate and used by the anonymous listeners and server callbacks
     * for dialogs, toasts and Intents.
     */
    private Context ctx;
    /**
     * The single object every widget listener edits in place and that confirm sends to the server.
     * It is never replaced after onCreate, only its fields are.
     */
    private Schedule schedule;

    private SegmentedGroup shareRadio;
    private EditText titleEdit;
    private Button startDateButton;
    private Button startTimeButton;
    private Button endDateButton;
    private Button endTimeButton;
    private CheckBox allDayCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_add);
        initToolbar();

        ctx = this;

        // The static access token or S3 client can be null here, and then both are restored: the
        // token from private preferences and the client by re-initialising it.
        if(
                ServerRequestHelper.accessToken == null
                        || BaseApplication.awsS3client == null) {
            ServerRequestHelper.accessToken = getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE).getString("token", null);
            Utils.AWS_initS3Client();
        }

        Intent it = getIntent();
        // Must be read before wireWidgets, which dereferences schedule and isEdit immediately.
        schedule = it.getParcelableExtra("Schedule");
        isEdit = it.getBooleanExtra("is_edit", false);

        wireWidgets();
    }
    private void initToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getText(R.string.schedule_add));
        // A failure while installing the toolbar as the action bar is reported to Crashlytics
        // instead of ending onCreate.
        try{
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch(Exception e){
            Crashlytics.logException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the action_confirm item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.confirm, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ones this switch does not handle.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_confirm:
                // The title is taken only at confirm time, not as the user types. An empty title
                // shows an error toast and sends nothing.
                schedule.title = titleEdit.getText().toString();

                if(schedule.title.isEmpty()) {
                    Toast.makeText(ctx, getText(R.string.schedule_error_title), Toast.LENGTH_LONG).show();
                } else {
                    final LoadingDialog pd = new LoadingDialog(ctx);
                    pd.setMessage(getText(R.string.schedule_adding));
                    pd.show();

                    // Logs the start before the all-day adjustment below changes it.
                    Utils.LOG("DEBUG_SMU_HOME", schedule.dateFrom.toString());

                    // Only now are all-day times forced. Ticking the box earlier just hides the
                    // time buttons. For example, a start of 14:30 becomes 00:30's hour-and-minute
                    // reset to 00:00 on the same day, and the end becomes 23:59 on its own day.
                    // wireWidgets uses this 23:59 end to recognise all-day schedules when editing.
                    if(allDayCheck.isChecked()) {
                        schedule.dateFrom = schedule.dateFrom.withHourOfDay(0).withMinuteOfHour(0);
                        schedule.dateTo = schedule.dateTo.withHourOfDay(23).withMinuteOfHour(59);
                    }
                    if(isEdit) {
                        // Both callbacks dismiss the loading dialog whether or not
                        // Utils.checkError reports an error. On error the form stays open so the
                        // user can retry.
                        ServerRequestHelper.editSchedule(schedule, new ServerResponseHandler() {
                            @Override
                            public void handleResponse(Object response) {
                                JSONObject res = (JSONObject) response;

                                if (Utils.checkError(ctx, res)) {
                                    pd.dismiss();
                                } else {
                                    pd.dismiss();

                                    Intent it = new Intent(ctx, BaseActivity.class);
                                    startActivity(it);
                                    overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);

                                    Toast.makeText(ctx, "<" + schedule.title + "> " + getText(R.string.schedule_edited), Toast.LENGTH_SHORT).show();
                                    NotificationHandler.callOnScheduleAdded(schedule);
                                    finish();
                                }
                            }
                        });
                    } else {
                        ServerRequestHelper.setSchedule(schedule, new ServerResponseHandler() {
                            @Override
                            public void handleResponse(Object response) {
                                JSONObject res = (JSONObject) response;

                                if (Utils.checkError(ctx, res)) {
                                    pd.dismiss();
                                } else {
                                    pd.dismiss();

                                    Intent it = new Intent(ctx, BaseActivity.class);
                                    startActivity(it);
                                    overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);

                                    Toast.makeText(ctx, "<" + schedule.title + "> " + getText(R.string.schedule_added), Toast.LENGTH_SHORT).show();
                                    NotificationHandler.callOnScheduleAdded(schedule);
                                    finish();
                                }
                            }
                        });
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Binds the views, prefills them from schedule, and installs listeners for share type, dates,
     * times and all-day. Its order matters: the edit prefill runs before the listeners are
     * attached, so those programmatic changes do not trigger them.
     */
    private void wireWidgets() {
        shareRadio = (SegmentedGroup) findViewById(R.id.schedule_share_radio);
        titleEdit = (EditText) findViewById(R.id.schedule_add_title);
        startDateButton = (Button) findViewById(R.id.schedule_add_start);
        startTimeButton = (Button) findViewById(R.id.schedule_add_start_time);
        endDateButton = (Button) findViewById(R.id.schedule_add_end);
        endTimeButton = (Button) findViewById(R.id.schedule_add_end_time);
        allDayCheck = (CheckBox) findViewById(R.id.schedule_add_checkbox_allday);

        // 라디오 그룹 테마색
        shareRadio.setTintColor(getResources().getColor(R.color.theme));

        // 수정 사항인 경우 기존 정보 불러오기
        if(isEdit) {
            titleEdit.setText(schedule.title);
            // Any type other than TYPE_COUPLE shows the personal button. Because the listener is
            // attached later, this check does not rewrite schedule.type.
            if(schedule.type == Schedule.TYPE_COUPLE) {
                shareRadio.check(R.id.schedule_add_share_couple);
            } else {
                shareRadio.check(R.id.schedule_add_share_personal);
            }

            // 모든 날 일정은 23:59 에 끝나도록 저장됨
            if(schedule.dateTo.getHourOfDay() == 23
                    && schedule.dateTo.getMinuteOfHour() == 59) {
                allDayCheck.setChecked(true);
            } else {
                startTimeButton.setText(Utils.get12hoursString(schedule.dateFrom));
                endTimeButton.setText(Utils.get12hoursString(schedule.dateTo));
            }
        }

        // 라디오 버튼 선택 시 타입 변경
        shareRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every id other than the couple button maps to TYPE_ME.
                if(checkedId == R.id.schedule_add_share_couple) {
                    schedule.type = Schedule.TYPE_COUPLE;
                } else {
                    schedule.type = Schedule.TYPE_ME;
                }
            }
        });

        ////////////////////////////////////////////////////////////////////일정 시작 날짜 버튼
        startDateButton.setText(schedule.dateFrom.toString(dateTimeFormatter));
        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dpd = new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // The picker's month is zero-based, so one is added. The picked
                                // day keeps the previously chosen time of day.
                                DateTime dt = schedule.dateFrom.withDate(year, monthOfYear + 1, dayOfMonth);
                                // Picking a start date also moves the end to the same day, keeping
                                // the end's chosen time of day unless that falls before the start,
                                // so the end never stays before a new start.
                                schedule.dateTo = schedule.dateTo.withDate(year, monthOfYear + 1, dayOfMonth);
                                // Example: start on the 5th at 10:00, end on the 3rd at 09:00,
                                // pick the 7th. The end first becomes the 7th at 09:00, which is
                                // before the 7th at 10:00, so the end is set equal to the new
                                // start. The end time text is refreshed only while the time
                                // buttons are visible.
                                if(schedule.dateTo.isBefore(dt)) {
                                    schedule.dateTo = dt;
                                    if(!allDayCheck.isChecked()) endTimeButton.setText(Utils.get12hoursString(schedule.dateTo));
                                }
                                endDateButton.setText(schedule.dateTo.toString(dateTimeFormatter));
                                // The start is assigned last, after dt has been compared with the
                                // end.
                                schedule.dateFrom = dt;
                                startDateButton.setText(schedule.dateFrom.toString(dateTimeFormatter));
                            }
                        },
                        Integer.valueOf(schedule.dateFrom.toString("yyyy")).intValue(),
                        Integer.valueOf(schedule.dateFrom.toString("MM")).intValue() - 1,
                        Integer.valueOf(schedule.dateFrom.toString("dd")).intValue()
                );
                dpd.getDatePicker().setCalendarViewShown(false);
                dpd.show();
            }
        });

        /////////////////////////////////////////////////////////////// 일정 끝 날짜 버튼
        endDateButton.setText(schedule.dateTo.toString(dateTimeFormatter));
        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dpd = new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Keeps the end's time of day and changes only its date. A result
                                // before the start is rejected with a toast and leaves dateTo and
                                // the button unchanged. The comparison includes time, so the same
                                // day is accepted when the end time is not earlier.
                                DateTime dt = schedule.dateTo.withDate(year, monthOfYear + 1, dayOfMonth);
                                if (dt.isBefore(schedule.dateFrom)) {
                                    Toast.makeText(ctx, getText(R.string.schedule_error_end_day), Toast.LENGTH_SHORT).show();
                                } else {
                                    schedule.dateTo = dt;
                                    endDateButton.setText(schedule.dateTo.toString(dateTimeFormatter));
                                }
                            }
                        },
                        Integer.valueOf(schedule.dateFrom.toString("yyyy")).intValue(),
                        Integer.valueOf(schedule.dateFrom.toString("MM")).intValue() - 1,
                        Integer.valueOf(schedule.dateFrom.toString("dd")).intValue()
                );
                dpd.getDatePicker().setCalendarViewShown(false);
                dpd.show();
            }
        });

        /////////////////////////////////////////////////// 일정 시작 시간 버튼
        if(!isEdit) {
            // New schedules have their minutes cleared on both ends. Edited schedules keep their
            // stored minutes.
            schedule.dateFrom = schedule.dateFrom.withMinuteOfHour(0);
            schedule.dateTo = schedule.dateTo.withMinuteOfHour(0);
        }

        startTimeButton.setText(isEdit ? Utils.get12hoursString(schedule.dateFrom) : Utils.get12hoursStringRound(schedule.dateFrom));
        startTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CustomTimePickerDialog tpd = new CustomTimePickerDialog(ctx, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker arg0, int hourOfDay, int minute) {
                        // Only hour and minute change; the date stays. If the new start passes the
                        // end, the end is moved to equal it. Example: end 10:00 and start picked
                        // as 11:15 give both start and end 11:15 on the start's date.
                        schedule.dateFrom = schedule.dateFrom.withHourOfDay(hourOfDay).withMinuteOfHour(minute);
                        startTimeButton.setText(Utils.get12hoursString(schedule.dateFrom));
                        if(schedule.dateFrom.isAfter(schedule.dateTo)) {
                            schedule.dateTo = schedule.dateFrom;
                            endTimeButton.setText(Utils.get12hoursString(schedule.dateTo));
                        }
                    }
                }, schedule.dateFrom.getHourOfDay(), 0, false);
                tpd.show();
            }
        });

        /////////////////////////////////////////////////// 일정 끝 시간 버튼
        endTimeButton.setText(isEdit ? Utils.get12hoursString(schedule.dateTo) : Utils.get12hoursStringRound(schedule.dateTo));
        endTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CustomTimePickerDialog tpd = new CustomTimePickerDialog(ctx, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker arg0, int hourOfDay, int minute) {
                        // This mirrors the start-time handler: an end earlier than the start pulls
                        // the start back to equal it. The comparison is on full date-times, so an
                        // earlier clock time on a later day is kept.
                        schedule.dateTo = schedule.dateTo.withHourOfDay(hourOfDay).withMinuteOfHour(minute);
                        endTimeButton.setText(Utils.get12hoursString(schedule.dateTo));
                        if(schedule.dateTo.isBefore(schedule.dateFrom)) {
                            schedule.dateFrom = schedule.dateTo;
                            startTimeButton.setText(Utils.get12hoursString(schedule.dateFrom));
                        }
                    }
                }, schedule.dateTo.getHourOfDay(), 0, false);
                tpd.show();
            }
        });

        /////////////////////////////////////////////////// 모든 날 체크박스

        allDayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    startTimeButton.setText("");
                    startTimeButton.setEnabled(false);
                    endTimeButton.setText("");
                    endTimeButton.setEnabled(false);
                } else {
                    startTimeButton.setText(Utils.get12hoursString(schedule.dateFrom));
                    startTimeButton.setEnabled(true);
                    endTimeButton.setText(Utils.get12hoursString(schedule.dateTo));
                    endTimeButton.setEnabled(true);
                }
            }
        });

        // 수정하는 일정이 모든 날 일정이면 시간 버튼 비활성화
        if(allDayCheck.isChecked()) {
            startTimeButton.setText("");
            startTimeButton.setEnabled(false);
            endTimeButton.setText("");
            endTimeButton.setEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Stamps the last unlock time in AppCache. The activity then starts BaseActivity with
        // home_refresh false and the same slide-out animation used after a successful save.
        AppCache.getInstance().setLastUnlockTime(DateTime.now());

        Intent it = new Intent(ctx, BaseActivity.class);
        it.putExtra("home_refresh", false);
        startActivity(it);
        overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
