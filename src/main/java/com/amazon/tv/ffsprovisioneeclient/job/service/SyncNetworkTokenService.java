package com.amazon.tv.ffsprovisioneeclient.job.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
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
 * This class will be scheduled by the {@link com.amazon.tv.ffsprovisioneeclient.job.FFSJobScheduler} to sync network token.
 */
public class SyncNetworkTokenService extends JobService {
    private static final String TAG = Utils.getSafeTag(SyncNetworkTokenService.class.getSimpleName());

    /**
     * Fetched from the application singleton, so the application must exist before the framework
     * constructs this service.
     */
    private final IMetricsReporter mMetricsReporter;
    private JobParameters mJobParameters;
    private ExecutorService mExecutorService;
    private FFSJobScheduler mFFSJobScheduler;
    private long mJobStartTimeMillis;

    /**
     * Success ends the job and resets the retry count. Failure ends the job and counts toward the
     * retry limit in finishJob.
     */
    private final ProvisioningUpdateListener mProvisioningUpdateListener = new ProvisioningUpdateListener() {
        @Override
        public void onSyncNetworkTokenSuccess() {
            super.onSyncNetworkTokenSuccess();
            finishJob(false);
        }

        @Override
        public void onSyncNetworkTokenFailed() {
            super.onSyncNetworkTokenFailed();
            finishJob(true);
        }
    };

    public SyncNetworkTokenService() {
        mFFSJobScheduler = new FFSJobScheduler();
        mMetricsReporter = FFSClientApplication.getInstance().getMetricsReporter();
    }

    /**
     * Called by the framework to trigger the execution of the Job managed by the JobService. The Job is rejected
     * if the necessary conditions are NOT met.
     * If a Job is started, a new thread is dispatched to start the Job using {@link #startJobOnNewThread()}
     *
     * @return false if no work will be done, true otherwise
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.i(TAG, "SyncNetworkTokenService started.");
        // Kept so finishJob can pass it to jobFinished when the listener calls back later.
        mJobParameters = params;

        // Returning false here tells the framework no work is pending. Nothing is rescheduled and
        // the retry count is left unchanged.
        if (!NetworkHelper.getInstance().shouldSyncNetworkToken(FFSClientApplication.getInstance().getApplicationContext())) {
            Log.i(TAG, "Necessary conditions not met, SyncNetworkTokenService stopped.");
            mMetricsReporter.logCounterMetric(TAG, FFSJob.SYNC_NETWORK_TOKEN_JOB.name() + "job_conditions_not_met");
            return false;
        }

        //record job trigger time
        mJobStartTimeMillis = System.currentTimeMillis();

        // Returning true keeps the job alive until finishJob calls jobFinished.
        startJobOnNewThread();
        return true;
    }

    /**
     * Starts the Sync Network Token Job on a new Thread. The thread registers a
     * Provisioning Update Listener and requests generation of the network sync token.
     */
    private void startJobOnNewThread() {
        ToastHandler.getInstance().showToast("SyncNetworkTokenService started.");
        mExecutorService = getExecutorService();

        Runnable r = new Runnable() {
            public void run() {
                try {
                    mMetricsReporter.logCounterMetric(TAG, FFSJob.SYNC_NETWORK_TOKEN_JOB.name() + "_job_started");
                    IProvisioningController provisioningController = FFSClientApplication.getInstance().getProvisioningController();
                    // Registered before the request so the result callback cannot arrive with no
                    // listener attached.
                    provisioningController.registerProvisioningUpdateListener(mProvisioningUpdateListener);
                    provisioningController.generateNetworkSyncToken();
                } catch (Exception ex) {
                    Log.e(TAG, "Exception occurred during sync network token. ", ex);
                    // Any exception from the controller counts as a failed run and goes through
                    // the same retry path.
                    finishJob(true);
                }
            }
        };
        mExecutorService.execute(r);
        // shutdown still lets the task already submitted run, and it lets the worker thread exit
        // after that task.
        mExecutorService.shutdown();
    }

    /**
     * Finishes the Job. It unregisters the provisioning update listener,
     * handles the success or failure of sync network token job and reschedules the job in case of failure.
     */
    private void finishJob(final boolean syncTokenJobFailed) {
        FFSClientApplication.getInstance().getProvisioningController().unregisterProvisioningUpdateListener(mProvisioningUpdateListener);

        // needsReschedule is false because retries are scheduled explicitly below, not through
        // framework backoff.
        jobFinished(mJobParameters, false);
        SharedPreferences preference = FFSClientApplication.getInstance().getDefaultSharedPreferences();
        if (syncTokenJobFailed) {
            ToastHandler.getInstance().showToast("Sync network token failed");
            mMetricsReporter.logCounterMetric(TAG, FFSJob.SYNC_NETWORK_TOKEN_JOB.name() + "_job_failed");

            // With the count starting at 0, failures at counts 0 to 5 each reschedule, so there
            // are six retries. The next failure resets the count to 0 and stops.
            int retryCount = preference.getInt("sync_token_retry_count", 0);
            if (retryCount > 5) {
                Log.i(TAG, "Max retry attempt reached to schedule : " + FFSJob.SYNC_NETWORK_TOKEN_JOB.name());
                preference.edit().putInt("sync_token_retry_count", 0).apply();
                return;
            }
            mFFSJobScheduler.scheduleJob(FFSClientApplication.getInstance().getApplicationContext(), FFSJob.SYNC_NETWORK_TOKEN_JOB, null, true);

            preference.edit().putInt("sync_token_retry_count", retryCount + 1).apply();
        } else {
            ToastHandler.getInstance().showToast("Sync network token success");
            mMetricsReporter.logCounterMetric(TAG, FFSJob.SYNC_NETWORK_TOKEN_JOB.name() + "_job_succeeded");

            // Success clears the counter, so the next failure gets the full set of retries again.
            preference.edit().putInt("sync_token_retry_count", 0).apply();
        }

        //record job duration
        long jobDuration = System.currentTimeMillis() - mJobStartTimeMillis;
        mMetricsReporter.logTimerMetric(TAG, FFSJob.SYNC_NETWORK_TOKEN_JOB.name() + "_job_interval", jobDuration);
    }


    /**
     * Called by the framework if the Job is cancelled before being finished.
     * Stops the executor and finishes the Job as failed.
     *
     * @param params The parameters used to configure/identify the job.
     * @return true if the job should be re-scheduled based on the retry criteria specified when the job was
     * created, false to drop the job. Regardless of the value returned, your job must stop executing.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        Log.e(TAG, "SyncNetworkTokenService stopped.");
        // shutdownNow interrupts the worker. The stop is then treated as a failure, so retry is
        // handled by finishJob and false is returned.
        mExecutorService.shutdownNow();
        finishJob(true);
        return false;
    }

    /**
     * Returns the Executor Service that is used for starting the Job
     *
     * @return Single threaded Executor Service
     */
    protected ExecutorService getExecutorService() {
        return Executors.newSingleThreadExecutor();
    }
}
