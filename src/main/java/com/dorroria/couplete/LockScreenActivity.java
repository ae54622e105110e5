package com.dorroria.couplete;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.models.Couple;
import com.dorroria.couplete.models.StateIcon;
import com.dorroria.couplete.models.User;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.LayoutUtil;
import com.dorroria.couplete.util.StateIconCache;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The couple lock screen, started by LockScreenService when the screen goes off. It shows the
 * time, the partner's state icon and the count of days since the couple's start date; the unlock
 * button finishes it. The icon id and the start date from getLockScreenInfo are kept in the
 * lockscreen_* preferences, so the screen has them at once, also offline.
 */
public class LockScreenActivity extends Activity {

    private SharedPreferences pref;
    private TextView timeText;
    private TextView dateText;
    private TextView namesText;
    private TextView ddayText;
    private ImageView stateIcon;

    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showTime();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown over the system keyguard, since it is started as the screen goes off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.lockscreen);

        pref = getSharedPreferences("SOGMAUM", 0);

        timeText = (TextView) findViewById(R.id.lockscreen_time);
        dateText = (TextView) findViewById(R.id.lockscreen_date);
        namesText = (TextView) findViewById(R.id.lockscreen_names);
        ddayText = (TextView) findViewById(R.id.lockscreen_dday);
        stateIcon = (ImageView) findViewById(R.id.lockscreen_state_icon);

        findViewById(R.id.lockscreen_unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String myName = pref.getString("nickname", null);
        String yourName = pref.getString("partner_nickname", null);
        if (myName != null && yourName != null) {
            namesText.setText(myName + " \u2665 " + yourName);
        }

        showInfo();

        ServerRequestHelper.getLockScreenInfo(new ServerResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                JSONObject res = (JSONObject) response;
                // Offline or on an error the stored values stay on screen.
                if (res == null || res.has("error")) return;
                try {
                    SharedPreferences.Editor e = pref.edit();
                    if (!res.isNull("partner")) {
                        User partner = ServerResponseParser.parseUser(res.getJSONObject("partner"));
                        e.putString("lockscreen_icon_id", partner.state_icon);
                    }
                    if (!res.isNull("couple")) {
                        Couple couple = new Couple();
                        ServerResponseParser.parseCouple(couple, res.getJSONObject("couple"));
                        if (couple.started_at != null) {
                            e.putString("lockscreen_started_date", couple.started_at.toString());
                        }
                    }
                    e.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!isFinishing()) {
                    showInfo();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        showTime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(timeTickReceiver);
    }

    /**
     * Only the unlock button leaves the lock screen.
     */
    @Override
    public void onBackPressed() {
    }

    private void showTime() {
        DateTime now = DateTime.now();
        timeText.setText(DateFormat.getTimeFormat(this).format(now.toDate()));
        dateText.setText(DateFormat.getMediumDateFormat(this).format(now.toDate()));
    }

    /**
     * Falls back to the cached partner and couple until getLockScreenInfo has answered once.
     */
    private void showInfo() {
        String iconId = pref.getString("lockscreen_icon_id", AppCache.getInstance().getPartner().state_icon);
        StateIcon icon = StateIconCache.getInstance().getStateIcon(iconId);
        ImageLoader.getInstance().displayImage(icon != null ? icon.iconUrl : null, stateIcon, LayoutUtil.OPTION_EMOJI);

        String startedAt = pref.getString("lockscreen_started_date", null);
        DateTime started = startedAt != null ? new DateTime(startedAt) : AppCache.getInstance().getCouple().started_at;
        if (started != null) {
            // The start day counts as day 1, as on the home cover.
            int count = Days.daysBetween(started.toDateMidnight(), DateTime.now().toDateMidnight()).getDays() + 1;
            ddayText.setText(String.format("%s " + getText(R.string.days_small), count));
        }
    }
}
