/*
 * Passes every broadcast it receives, with its context and intent unchanged, to a new Google
 * Analytics CampaignTrackingReceiver, and adds no handling of its own.
 */
package com.dorroria.couplete.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class ReferrerReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // forward the install referrer to Google Analytics
    new CampaignTrackingReceiver().onReceive(context, intent);

  }

}
