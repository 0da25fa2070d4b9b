/*
 * Runs the clear-network-token job. onStartJob goes ahead only if
 * NetworkHelper.shouldClearNetworkToken holds, then hands the work to a single background thread.
 * That thread registers a listener on the provisioning controller and asks it to clear the sync
 * token. The listener's success or failure callback, an exception in the worker, and onStopJob
 * each end in finishJob. finishJob unregisters the listener and reports the job finished. On
 * failure it reschedules through FFSJobScheduler and counts attempts under
 * clear_network_retry_count in the default shared preferences, a count that outlives the process.
 */
package com.amazon.tv.ffsprovisioneeclient.job.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.tv.ffsprovisioneeclient.FFSClientApplication;
import com.amazon.tv.ffsprovisioneeclient.ToastHandler;
import com.amazon.tv.ffsprovisioneeclient.Utils;
import com.amazon.tv.ffsprovisioneeclient.job.FFSJob;
import com.amazon.tv.ffsprovisioneeclient.job.FFSJobScheduler;
import com.amazon.tv.ffsprovisioneeclient.network.NetworkHelper;
import com.amazon.tv.ffsprovisioneeclientlib.metrics.IMetricsReporter;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.IProvisioningController;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.ProvisioningUpdateListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Job that clears the associated 'network token', rescheduling itself on failure.
 *
 */

public class ClearNetworkTokenService extends JobService {
    private static final String TAG = Utils.getSafeTag(ClearNetworkTokenService.class.getSimpleName());

    private JobParameters mJobParameters;
    private ExecutorService mExecutorService;
    /**
     * Set only once the work actually starts; finishJob subtracts it to log the job duration.
     */
    private long mJobStartTimeMillis;
    /**
     * Routes the controller's asynchronous result into finishJob: success ends with no retry,
     * failure asks for a reschedule.
     */
    private final ProvisioningUpdateListener mProvisioningUpdateListener = new ProvisioningUpdateListener() {
        @Override
        public void onClearNetworkTokenSuccess() {
            super.onClearNetworkTokenSuccess();
            finishJob(false);
        }

        @Override
        public void onClearNetworkTokenFailed() {
            super.onClearNetworkTokenFailed();
            finishJob(true);
        }
    };

    private FFSJobScheduler mFFSJobScheduler = new FFSJobScheduler();
    private final IMetricsReporter mMetricsReporter = FFSClientApplication.getInstance().getMetricsReporter();

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.i(TAG, "ClearNetworkTokenService started.");
        mJobParameters = params;
        final Context ctx = FFSClientApplication.getInstance().getApplicationContext();
        if (!NetworkHelper.getInstance().shouldClearNetworkToken(ctx)) {
            Log.i(TAG, "Necessary conditions not met, ClearNetworkTokenService stopped.");
            mMetricsReporter.logCounterMetric(TAG, FFSJob.CLEAR_NETWORK_TOKEN_JOB.name()+"job_conditions_not_met");
            // Returning false tells the system nothing is pending, so jobFinished and finishJob
            // are not reached on this path.
            return false;
        }
        mJobStartTimeMillis = System.currentTimeMillis();
        startJobOnNewThread();
        // Returning true keeps the job alive until finishJob calls jobFinished from the callback
        // or the worker thread.
        return true;
    }

    private void startJobOnNewThread() {
        ToastHandler.getInstance().showToast("ClearNetworkTokenService started.");
        mExecutorService = getExecutorService();
        final IProvisioningController provisioningController =
                FFSClientApplication.getInstance().getProvisioningController();
        final Runnable runnableJob = new Runnable() {
            @Override
            public void run() {
                try {
                    mMetricsReporter.logCounterMetric(TAG, FFSJob.CLEAR_NETWORK_TOKEN_JOB.name()+"_job_started");
                    // The listener is registered before the clear request so that a result
                    // delivered at once is not missed.
                    provisioningController.registerProvisioningUpdateListener(mProvisioningUpdateListener);
                    provisioningController.clearNetworkSyncToken();
                } catch (final Exception exception) {
                    Log.e(TAG, "Exception occurred during clear network token. ", exception);
                    finishJob(true);
                }
            }
        };
        mExecutorService.execute(runnableJob);
        // shutdown still lets the queued task run; it only stops the executor from taking more,
        // and the thread ends afterwards.
        mExecutorService.shutdown();
    }

    private void finishJob(final boolean needToReschedule) {
        FFSClientApplication.getInstance().getProvisioningController()
            .unregisterProvisioningUpdateListener(mProvisioningUpdateListener);
        // The retry flag is false because retries are done by hand below, not by the system's
        // backoff.
        jobFinished(mJobParameters, false);
        final SharedPreferences preference =
                FFSClientApplication.getInstance().getDefaultSharedPreferences();
        if (needToReschedule) {
            ToastHandler.getInstance().showToast("Clear network token failed");
            mMetricsReporter.logCounterMetric(TAG, FFSJob.CLEAR_NETWORK_TOKEN_JOB.name()+"_job_failed");
            final int jobAttempt = preference.getInt("clear_network_retry_count", 0);
            // Example: the first failure reads 0, reschedules and stores 1, and each later failure
            // does the same up to a read of 5, which stores 6. The next failure reads 6, which is
            // above 5, so the count goes back to 0 and nothing is scheduled. That allows at most
            // six reschedules in a row. This early return also skips the duration metric.
            if (jobAttempt > 5) {
                Log.i(TAG, "Max retry attempt reached to schedule : "
                        + FFSJob.CLEAR_NETWORK_TOKEN_JOB.name());
                preference.edit().putInt("clear_network_retry_count", 0).apply();
                return;
            } else {
                // isJobRescheduling true makes FFSJobScheduler cancel any pending job with this id
                // and schedule it again.
                mFFSJobScheduler.scheduleJob(FFSClientApplication.getInstance().getApplicationContext(),
                        FFSJob.CLEAR_NETWORK_TOKEN_JOB, null, true);
                preference.edit().putInt("clear_network_retry_count", jobAttempt + 1).apply();
            }
        } else {
            ToastHandler.getInstance().showToast("Clear network token success");
            mMetricsReporter.logCounterMetric(TAG, FFSJob.CLEAR_NETWORK_TOKEN_JOB.name()+"_job_succeeded");
            preference.edit().putInt("clear_network_retry_count", 0).apply();
        }

        final long jobDuration = System.currentTimeMillis() - mJobStartTimeMillis;
        mMetricsReporter.logTimerMetric(TAG, FFSJob.CLEAR_NETWORK_TOKEN_JOB.name()+"_job_interval", jobDuration);
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        Log.e(TAG, "ClearNetworkTokenService stopped.");
        // Interrupts the worker thread; the stop is then handled as a failure, so it uses up a
        // retry attempt.
        mExecutorService.shutdownNow();
        finishJob(true);
        // Return false to drop the job. Job needs to be re-scheduled to run again.
        return false;
    }

    protected ExecutorService getExecutorService() {
        return Executors.newSingleThreadExecutor();
    }
}
