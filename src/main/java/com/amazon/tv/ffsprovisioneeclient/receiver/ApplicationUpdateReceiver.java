/*
 * On app replacement or boot, schedules two jobs in a fixed order: the network token sync job,
 * then the config fetch job with parameters for any network type and an initial delay. scheduleJob
 * gates each job by its type. The sync job is skipped when the network helper reports that no sync
 * is needed, the config job is always scheduled, and any other job is logged and not scheduled.
 */
package com.amazon.tv.ffsprovisioneeclient.receiver;

import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.tv.ffsprovisioneeclient.Utils;
import com.amazon.tv.ffsprovisioneeclient.constant.Constants;
import com.amazon.tv.ffsprovisioneeclient.job.FFSJob;
import com.amazon.tv.ffsprovisioneeclient.job.FFSJobParams;
import com.amazon.tv.ffsprovisioneeclient.job.FFSJobScheduler;
import com.amazon.tv.ffsprovisioneeclient.network.NetworkHelper;

/**
 * Broadcast receiver class for receiving events related to package replaced and boot completed
 */
public class ApplicationUpdateReceiver extends BroadcastReceiver {
  private static final String TAG = Utils.getSafeTag(ApplicationUpdateReceiver.class.getSimpleName());

  private FFSJobScheduler mFFSJobScheduler;

  public ApplicationUpdateReceiver() {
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
      // Both actions fall through to the same steps, so an update and a reboot schedule identical
      // work.
      case Intent.ACTION_MY_PACKAGE_REPLACED:
      case Intent.ACTION_BOOT_COMPLETED:
        Log.i(TAG, "App update receiver started");

        scheduleJob(context, FFSJob.SYNC_NETWORK_TOKEN_JOB);

        // FFSJob constants are single shared instances. The params set here stay on
        // CONFIG_FETCH_JOB until ConfigFetchService resets them when it reschedules.
        final FFSJob configJob = FFSJob.CONFIG_FETCH_JOB;
        // Set before the scheduleJob call below, so the job instance handed to the scheduler
        // already carries these params.
        configJob.setJobParams(
            FFSJobParams.builder()
                .networkType(JobInfo.NETWORK_TYPE_ANY)
                .minLatency(Constants.CONFIG_FETCH_JOB_INITIAL_LATENCY)
                .build());
        scheduleJob(context, configJob);
        break;
      default:
        Log.e(TAG, "Unhandled intent received. Returning...");
    }
  }

  /* package private */
  void scheduleJob(Context context, FFSJob job) {
    switch (job) {
      case SYNC_NETWORK_TOKEN_JOB:
        // Returning here skips only this job; onReceive still goes on to schedule the config
        // fetch.
        if (!NetworkHelper.getInstance().shouldSyncNetworkToken(context)) {
          return;
        }
        mFFSJobScheduler.scheduleJob(context, job, null, false);
        break;
      case CONFIG_FETCH_JOB:
        mFFSJobScheduler.scheduleJob(context, job, null, false);
        break;
      default:
        Log.e(TAG, "Invalid job to schedule " + job.name());
        break;
    }
  }
}
