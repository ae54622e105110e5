/*
 * Runs a started service that opens LockScreenActivity each time the screen turns off, while the
 * "settings_locker_onoff" preference is true and no call is ringing or active. Two receivers are
 * registered on creation and share state through the outer class. The phone-state receiver writes
 * callState, and the screen receiver reads it before acting. While the locker is on, startFg keeps
 * the service in the foreground with notification id 2. START_STICKY asks the system to recreate
 * the service after it is killed.
 */
package com.dorroria.couplete.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.dorroria.couplete.LockScreenActivity;
import com.dorroria.couplete.R;
import com.dorroria.couplete.util.Utils;

public class LockScreenService extends Service {
	
	private BroadcastReceiver screenReceiver;
	private SharedPreferences pref;
	public static String bgUrl = null;
	private TelephonyManager tm;
	private BroadcastReceiver phoneStateReceiver;
	private boolean callState = false;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		// Holds the locker switch and both nicknames that startFg shows; mode 0 is private to the
		// app.
		pref = this.getSharedPreferences("SOGMAUM", 0);
		IntentFilter screenOnOffFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenOnOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
		this.screenReceiver = new LockScreenReceiver();
		this.registerReceiver(this.screenReceiver, screenOnOffFilter);
		phoneStateReceiver = new PhoneStateReceiver();
		IntentFilter phoneStateFilter = new IntentFilter("android.intent.action.PHONE_STATE");
		this.registerReceiver(phoneStateReceiver, phoneStateFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The switch is read again on every start command, so turning it on takes effect at the
		// next start; turning it off is handled by the screen receiver, which leaves the
		// foreground on its next broadcast.
		final boolean isLockerOn = pref.getBoolean("settings_locker_onoff", false);
		if (isLockerOn) this.startFg();
		// Registration is repeated only for a restart with a null intent when no screen receiver
		// is set.
		if (intent == null && this.screenReceiver == null) {
			IntentFilter screenOnOffFilter = new IntentFilter(
					Intent.ACTION_SCREEN_ON);
			screenOnOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
			this.screenReceiver = new LockScreenReceiver();
			this.registerReceiver(this.screenReceiver, screenOnOffFilter);
			phoneStateReceiver = new PhoneStateReceiver();
			IntentFilter phoneStateFilter = new IntentFilter("android.intent.action.PHONE_STATE");
			this.registerReceiver(phoneStateReceiver, phoneStateFilter);
		}
		// START_STICKY has the system recreate the service after a kill and call onStartCommand
		// again with a null intent.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The null checks keep unregistering limited to receivers that were created and
		// registered.
		if (this.screenReceiver != null)
			unregisterReceiver(this.screenReceiver);
		if (this.phoneStateReceiver != null)
			unregisterReceiver(this.phoneStateReceiver);
	}
	
	private class LockScreenReceiver extends BroadcastReceiver {
		
		private boolean screenOff = false;
		private boolean isLockerOn = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			// The preference is read on every broadcast, so a change applies without restarting
			// the service; when it is off, or callState is true, the service leaves the foreground
			// and removes its notification.
			isLockerOn = pref.getBoolean("settings_locker_onoff", false);
			if (isLockerOn && callState == false) {
				// Both screen-on and screen-off events refresh the foreground notification with
				// the current nicknames.
				startFg();
				String action = intent.getAction();
				if (action != null && action.equals(Intent.ACTION_SCREEN_OFF)) {
                    screenOff = true;
					Intent ci = new Intent(context, LockScreenActivity.class);
		            // Sending the PendingIntent starts the activity; a failure is reported through
		            // Utils.LOG_REMOTE and printed instead of being thrown out of the receiver.
		            PendingIntent pi = PendingIntent.getActivity(context, 0, ci, 0);
		            try {
						pi.send();
					} catch (Exception e) {
						Utils.LOG_REMOTE(e);
						e.printStackTrace();
					}
                } else if (action != null && action.equals(Intent.ACTION_SCREEN_ON)) {
                    screenOff = false;
                }
			} else stopForeground(true);
		}
	}
	
	private class PhoneStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Ringing and off-hook both set callState true and idle sets it false; other
				// states leave it unchanged, and an exception such as a missing "state" extra is
				// caught and printed.
				if(intent.getAction().equals("android.intent.action.PHONE_STATE")){
					String state = intent.getStringExtra("state");
					if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
						callState = true;
					else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
						callState = true;
					else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
						callState = false;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void startFg() {
		final String myName = pref.getString("nickname", null);
		final String yourName = pref.getString("partner_nickname", null);
		// On API 18 and above a full notification is built at minimum priority; older versions get
		// an empty Notification.
		if (Build.VERSION.SDK_INT >= 18) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.noti_locker_icon)
					.setAutoCancel(true).setPriority(Notification.PRIORITY_MIN);
			if (myName != null && yourName != null) {
				// With nicknames "A" and "B" stored, the title reads "A ♥ B"; if either is
				// missing, the generic lock-screen title is used instead.
				builder.setContentTitle(myName + " \u2665 " + yourName);
				builder.setContentText(getText(R.string.lockscreen_in_use));
			} else {
				builder.setContentTitle(getText(R.string.lockscreen));
				builder.setContentText(getText(R.string.lockscreen_in_use));
			}
			
			Intent pit = new Intent(this, LockScreenActivity.class);
			// FLAG_UPDATE_CURRENT reuses the existing PendingIntent for LockScreenActivity and
			// updates its data, so repeated calls do not pile up new ones.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, pit, PendingIntent.FLAG_UPDATE_CURRENT);
		
			// Calling startForeground again with the same id 2 replaces the notification that is
			// shown rather than adding a second one.
			startForeground(2, builder.setContentIntent(pendingIntent).build());
		} else {
			startForeground(2, new Notification());
		}
	}
}
