/*
 * Stops an active provisioning session from a scheduled job. onStartJob rebuilds a NetworkInfo
 * from the job's extras. It goes ahead only if NetworkHelper.shouldStopBeaconInDistressMode agrees
 * and the provisioning controller reports an active session. The stop call then runs on a single
 * background thread. finishJob reports the job done and, on failure, reschedules the same job with
 * the same extras, counting attempts under stop_ffr_retry_count in the default shared preferences;
 * success or passing the limit clears the count.
 */
package com.amazon.tv.ffsprovisioneeclient.job.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.util.Log;

import com.amazon.tv.ffsprovisioneeclient.FFSClientApplication;
import com.amazon.tv.ffsprovisioneeclient.ToastHandler;
import com.amazon.tv.ffsprovisioneeclient.Utils;
import com.amazon.tv.ffsprovisioneeclient.job.FFSJob;
import com.amazon.tv.ffsprovisioneeclient.job.FFSJobScheduler;
import com.amazon.tv.ffsprovisioneeclient.network.NetworkHelper;
import com.amazon.tv.ffsprovisioneeclient.network.NetworkInfo;
import com.amazon.tv.ffsprovisioneeclientlib.metrics.IMetricsReporter;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.IProvisioningController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Job that stops an active provisioning session when the network conditions call for it,
 * rescheduling itself on failure.
 *
 */

public class StopPasswordSyncService extends JobService {

    private static final String TAG = Utils.getSafeTag(StopPasswordSyncService.class.getSimpleName());

    private JobParameters mJobParameters;
    /**
     * Set in onStartJob and reused by the worker thread, so the check and the stop act on the same
     * controller.
     */
    private IProvisioningController mProvisioningController;
    private FFSJobScheduler mFFSJobScheduler = new FFSJobScheduler();
    private ExecutorService mExecutorService;
    private final IMetricsReporter mMetricsReporter = FFSClientApplication.getInstance().getMetricsReporter();
    private long mJobStartTimeMillis;

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.i(TAG, "StopPasswordSyncService started.");
        mJobParameters = params;
        // The extras carry the network details the job was scheduled with; finishJob forwards them
        // again on a retry.
        final PersistableBundle extras = mJobParameters.getExtras();
        final NetworkInfo networkInfo = NetworkHelper.getInstance().buildNetworkInfo(extras);
        final Context ctx = FFSClientApplication.getInstance().getApplicationContext();
        mProvisioningController = FFSClientApplication.getInstance().getProvisioningController();
        if (NetworkHelper.getInstance().shouldStopBeaconInDistressMode(ctx, networkInfo)
                && mProvisioningController.isProvisioningSessionActive()) {
            mJobStartTimeMillis = System.currentTimeMillis();
            startJobOnNewThread();
            return true;
        }
        Log.i(TAG, "Necessary conditions not met, StopPasswordSyncService stopped.");
        mMetricsReporter.logCounterMetric(TAG, FFSJob.STOP_PASSWORD_SYNC_JOB.name()+"job_conditions_not_met");
        // Returning false means nothing runs in the background, so finishJob is never reached and
        // the retry counter stays as it was.
        return false;
    }

    private void startJobOnNewThread() {
        ToastHandler.getInstance().showToast("StopPasswordSyncService started.");
        mExecutorService = getExecutorService();
        final Runnable runnableJob = new Runnable() {
            @Override
            public void run() {
                try {
                    mMetricsReporter.logCounterMetric(TAG, FFSJob.STOP_PASSWORD_SYNC_JOB.name()+"_job_started");
                    mProvisioningController.stopProvisioningSession();
                    // stopProvisioningSession counts as complete once it returns; any exception it
                    // throws goes to the retry path instead.
                    finishJob(false);
                } catch (Exception e) {
                    Log.e(TAG, "Exception occurred during stop password sync. ", e);
                    finishJob(true);
                }
            }
        };
        mExecutorService.execute(runnableJob);
        mExecutorService.shutdown();
    }

    private void finishJob(final boolean needToReschedule) {
        jobFinished(mJobParameters, false);
        final SharedPreferences preference =
                FFSClientApplication.getInstance().getDefaultSharedPreferences();
        if(needToReschedule){
            ToastHandler.getInstance().showToast("Stop provisioning failed");
            mMetricsReporter.logCounterMetric(TAG, FFSJob.STOP_PASSWORD_SYNC_JOB.name()+"_job_failed");
            final int jobAttempt = preference.getInt("stop_ffr_retry_count", 0);
            // Example: failures that read 0 through 5 each reschedule and store the next number. A
            // read of 6 resets the count to 0 and stops, so at most six reschedules follow one
            // another. This early return also skips the duration metric.
            if(jobAttempt > 5){
                Log.i(TAG, "Max retry attempt reached to schedule : "
                        + FFSJob.STOP_PASSWORD_SYNC_JOB.name());
                preference.edit().putInt("stop_ffr_retry_count", 0).apply();
                return;
            } else {
                mFFSJobScheduler.scheduleJob(FFSClientApplication.getInstance().getApplicationContext(),
                        FFSJob.STOP_PASSWORD_SYNC_JOB, mJobParameters.getExtras(), true);
                preference.edit().putInt("stop_ffr_retry_count", jobAttempt+1).apply();
            }
        }else {
            ToastHandler.getInstance().showToast("Stop provisioning success");
            mMetricsReporter.logCounterMetric(TAG, FFSJob.STOP_PASSWORD_SYNC_JOB.name()+"_job_succeeded");
            preference.edit().putInt("stop_ffr_retry_count", 0).apply();
        }

        final long jobDuration = System.currentTimeMillis() - mJobStartTimeMillis;
        mMetricsReporter.logTimerMetric(TAG, FFSJob.STOP_PASSWORD_SYNC_JOB.name()+"_job_interval", jobDuration);
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        Log.e(TAG, "StopPasswordSyncService stopped.");
        // Replaces the stored params with those of the stopped run before finishJob passes them to
        // jobFinished and reads their extras for the retry.
        mJobParameters = params;
        // Interrupts the worker thread; the stop is then counted as a failure and rescheduled,
        // subject to the retry limit.
        mExecutorService.shutdownNow();
        finishJob(true);
        // Return false to drop the job. Job needs to be re-scheduled to run again.
        return false;
    }

    /**
     * Protected factory so that a subclass can supply its own executor.
     */
    protected ExecutorService getExecutorService() {
        return Executors.newSingleThreadExecutor();
    }
}
