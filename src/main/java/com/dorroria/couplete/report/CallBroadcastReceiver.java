/*
 * Records how long phone calls with the partner last and uploads each finished call as a report
 * item. onReceive rereads the partner's number from AppCache on every broadcast, then steps
 * through a small state machine over outgoing-call and phone-state broadcasts. A matching dialed
 * or ringing number marks the call as the partner's, going off-hook starts the clock, and
 * returning to idle computes the duration and sends it with ServerRequestHelper.uploadReportData.
 * isFromPartner decides a match by comparing the last five digits.
 */
package com.dorroria.couplete.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;
import com.dorroria.couplete.models.CoupleteCall;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;

public class CallBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Static so the call state survives between broadcasts; zero means no partner call is being
	 * timed, which the idle branch uses to skip calls.
	 */
	private static long callStarted = 0;
	private static boolean wasRinging = false;
	private static boolean outgoing = false;
	private static boolean partnerCalled = false;
	
	private String partnerPhone = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			try {
				partnerPhone = AppCache.getInstance().getPartner().phoneNum;
				if (partnerPhone != null) {
					// Dashes are stripped so the last-five-digit comparison in isFromPartner sees
					// the same characters on both sides.
					partnerPhone = partnerPhone.replaceAll("-", "");
					
					String action = intent.getAction();
					if (action != null && action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
						String number = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
						if (isFromPartner(number)) {
							partnerCalled = true;
							// An outgoing call never rings, so wasRinging is set here to let the
							// next off-hook state start the timer.
							wasRinging = true;
							outgoing = true;
						} else {
							partnerCalled = false;
						}
					} else if (action != null && action.equals("android.intent.action.PHONE_STATE")) {
						String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
						if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
							wasRinging = true;
							outgoing = false;
							String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
							if (isFromPartner(number)) {
								partnerCalled = true;
							} else {
								partnerCalled = false;
							}
						} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
							// Timing starts only when off-hook follows a ringing or dialed partner
							// call; clearing wasRinging keeps a repeated off-hook broadcast from
							// resetting the start time.
							if (wasRinging) {
								if (partnerCalled) {
									callStarted = System.currentTimeMillis();
									wasRinging = false;
								}
							}
						} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
							// A missed or rejected call goes from ringing straight to idle, leaves
							// callStarted at zero and is dropped here.
							if (callStarted == 0) {
								return;
							}
							
							if (partnerCalled) {
								long duration = System.currentTimeMillis() - callStarted;
								callStarted = 0;
								
								CoupleteCall call = new CoupleteCall();
								
								if (outgoing) {
									call.callFromMe = true;
								} else {
									call.callFromMe = false;
								}
								// Milliseconds become whole seconds, e.g. 65432 ms gives 65.
								call.duration = (int) duration / 1000;
								
								ServerRequestHelper.uploadReportData(0, null, call, new ServerResponseHandler() {
									
									@Override
									public void handleResponse(Object response) {
										
									}
								});
								
								partnerCalled = false;
							}
						}
					}
				}
				
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}
	}
	
	// Numbers match when their last five digits (ignoring dashes) are equal
	private boolean isFromPartner(String num) {
		boolean result = false;
		
		try {
			if (num != null && partnerPhone != null) {
				num = num.replaceAll("-", "");
				
				// A number shorter than five characters makes substring throw; the exception is
				// logged and the method returns false.
				String tmpPhoneNum = num.substring(num.length() - 5, num.length());
				String tmpPartnerphone = partnerPhone.substring(partnerPhone.length() - 5, partnerPhone.length());
				
				if (tmpPhoneNum.equals(tmpPartnerphone)) {
					result = true;
				}
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		
		return result;
	}

}
