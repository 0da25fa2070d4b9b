/*
 * Turns account added and removed broadcasts into scheduled jobs. An added account schedules the
 * network token sync job only when the current profile is primary, while a removed account
 * schedules the clear job with no profile check. Both paths go through one scheduler created with
 * the receiver, and a null intent, a null action or any other action is logged and dropped.
 */
package com.amazon.tv.ffsprovisioneeclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.tv.ffsprovisioneeclient.Utils;
import com.amazon.tv.ffsprovisioneeclient.job.FFSJob;
import com.amazon.tv.ffsprovisioneeclient.job.FFSJobScheduler;

/**
 * Broadcast receiver class for receiving account added and account removed events.
 */
public final class AccountChangeReceiver extends BroadcastReceiver {
  private static final String TAG = Utils.getSafeTag(AccountChangeReceiver.class.getSimpleName());

  /**
   * Created once in the constructor; every job this receiver schedules goes through this instance.
   */
  private FFSJobScheduler mFFSJobScheduler;

  public AccountChangeReceiver() {
    mFFSJobScheduler = new FFSJobScheduler();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) {
      Log.e(TAG, "Received null intent");
      return;
    }

    final String action = intent.getAction();

    if (action == null) {
      Log.e(TAG, "Intent action is null");
      return;
    }

    switch (action) {
      case "com.amazon.dcp.sso.action.account.added":
        Log.i(TAG, "Received account added intent");
        // Only the added branch is gated, so a removed account clears the token whatever the
        // profile.
        if (!isProfilePrimary()) {
          Log.i(TAG, "Current user is NOT a primary profile. Ignoring event");
          return;
        }
        scheduleJob(context, FFSJob.SYNC_NETWORK_TOKEN_JOB);
        break;
      case "com.amazon.dcp.sso.action.account.removed":
        Log.i(TAG, "Received account removed intent");
        scheduleJob(context, FFSJob.CLEAR_NETWORK_TOKEN_JOB);
        break;
      default:
        Log.e(TAG, "Unhandled intent received. Returning...");
    }
  }

  /*package private */
  void scheduleJob(Context context, FFSJob job) {
    // Passes no extra data bundle and false for the last flag; onReceive reaches the scheduler
    // only through this method.
    mFFSJobScheduler.scheduleJob(context, job, null, false);
  }

  /* package private */
  boolean isProfilePrimary() {
    return  Utils.isProfilePrimary();
  }
}
