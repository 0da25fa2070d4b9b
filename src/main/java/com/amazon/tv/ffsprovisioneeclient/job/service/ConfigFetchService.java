/*
 * Runs the remote config fetch. onStartJob skips the job unless Utils.isRegistered reports the
 * device as registered. Otherwise a single background thread creates a ConfigFetcher and calls
 * fetch with a callback. On success, updateConfig writes the fetched values to the default shared
 * preferences; on failure or an exception nothing is stored. Every path that reaches finishJob
 * logs metrics, reports the job done and schedules the next fetch, so the job keeps repeating
 * while the device stays registered.
 */
package com.amazon.tv.ffsprovisioneeclient.job.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.tv.ffsprovisioneeclient.ConfigFetcher;
import com.amazon.tv.ffsprovisioneeclient.FFSClientApplication;
import com.amazon.tv.ffsprovisioneeclient.ToastHandler;
import com.amazon.tv.ffsprovisioneeclient.Utils;
import com.amazon.tv.ffsprovisioneeclient.job.FFSJob;
import com.amazon.tv.ffsprovisioneeclient.job.FFSJobParams;
import com.amazon.tv.ffsprovisioneeclient.job.FFSJobScheduler;
import com.amazon.tv.ffsprovisioneeclient.remoteconfig.Config;
import com.amazon.tv.ffsprovisioneeclientlib.metrics.IMetricsReporter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Job that fetches the remote configuration and reschedules itself when done
 *
 */

public class ConfigFetchService extends JobService {

    private static final String TAG = Utils.getSafeTag(ConfigFetchService.class.getSimpleName());

    private JobParameters mJobParameters;
    private ExecutorService mExecutorService;
    private IMetricsReporter mMetricsReporter;
    private long mJobStartTimeMillis;

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.i(TAG, "Get config job started, jobId = " + params.getJobId());
        mJobParameters = params;
        mMetricsReporter = FFSClientApplication.getInstance().getMetricsReporter();

        if (!Utils.isRegistered(getApplicationContext())) {
            Log.i(TAG, "Device not registered, skipping configuration fetch");
            mMetricsReporter.logCounterMetric(TAG, FFSJob.CONFIG_FETCH_JOB.name() + "job_conditions_not_met");
            // No reschedule happens on this path, so the recurring fetch chain ends here unless
            // the job is scheduled again elsewhere.
            return false;
        }

        mJobStartTimeMillis = System.currentTimeMillis();
        startJobOnNewThread();
        // Returning true keeps the job running until finishJob calls jobFinished.
        return true;
    }

    private void startJobOnNewThread() {
        mExecutorService = getExecutorService();

        final ConfigFetcher.Callback callback = new ConfigFetcher.Callback() {
            @Override
            public void onSuccess(Config config) {
                Log.i(TAG, "Config fetched successfully");

                // A null config is replaced by a default-built Config, so all three preference
                // keys are written on every success.
                if (config != null) {
                    updateConfig(config);
                } else {
                    updateConfig(Config.builder().build());
                }

                // Here true means success, whereas in the other job services true asks for a
                // retry.
                finishJob(true);
            }

            @Override
            public void onFailure() {
                Log.i(TAG, "Config fetch failed");
                finishJob(false);
            }
        };

        final Runnable runnableJob = new Runnable() {
            @Override
            public void run() {
                try {
                    mMetricsReporter.logCounterMetric(TAG, FFSJob.CONFIG_FETCH_JOB.name() + "_job_started");
                    final ConfigFetcher configFetcher = new ConfigFetcher(FFSClientApplication
                            .getInstance().getMetricsReporter());
                    configFetcher.fetch(callback);
                } catch (final Exception exception) {
                    Log.e(TAG, "Exception occurred during config fetch. ", exception);
                    // An exception thrown while creating the fetcher or inside fetch counts as a
                    // failed fetch and still leads to a reschedule.
                    finishJob(false);
                }
            }
        };

        mExecutorService.execute(runnableJob);
        mExecutorService.shutdown();
    }

    /**
     * The job reschedules itself on every outcome with isJobRescheduling true. Any pending copy is
     * replaced, which makes the fetch recurring. The boot-time params are reset first, so the delay
     * comes from Utils.getMinLatency: the synced interval plus jitter.
     */
    private void finishJob(final boolean result) {
        if (result) {
            ToastHandler.getInstance().showToast("Config fetched successfully");
            mMetricsReporter.logCounterMetric(TAG, FFSJob.CONFIG_FETCH_JOB.name() + "_job_succeeded");
        } else {
            ToastHandler.getInstance().showToast("Config fetch failed");
            mMetricsReporter.logCounterMetric(TAG, FFSJob.CONFIG_FETCH_JOB.name() + "_job_failed");
        }
        final long jobDuration = System.currentTimeMillis() - mJobStartTimeMillis;
        mMetricsReporter.logTimerMetric(TAG, FFSJob.CONFIG_FETCH_JOB.name() + "_job_interval", jobDuration);

        // The system is not asked to retry; the next run comes from the manual reschedule below.
        jobFinished(mJobParameters, false);

        // FFSJob constants are shared across the process, so this replacement stays in force for
        // every later schedule of CONFIG_FETCH_JOB, not just this one.
        FFSJob.CONFIG_FETCH_JOB.setJobParams(FFSJobParams.builder().networkType(JobInfo.NETWORK_TYPE_ANY).build());
        final FFSJobScheduler ffsJobScheduler = new FFSJobScheduler();
        ffsJobScheduler.scheduleJob(getApplicationContext(), FFSJob.CONFIG_FETCH_JOB, null, true);
    }

    private void updateConfig(Config config) {
        final SharedPreferences preference =
                FFSClientApplication.getInstance().getDefaultSharedPreferences();
        final SharedPreferences.Editor editor = preference.edit();

        editor.putBoolean("isFFREnabled", config.getFfr().isEnabled());
        editor.putLong("remoteConfigSyncIntervalInSeconds",
                       config.getCommon().getRemoteConfigSyncIntervalInSeconds());
        editor.putLong("remoteConfigSyncJitterIntervalInSeconds",
                       config.getCommon().getRemoteConfigSyncJitterIntervalInSeconds());

        // commit writes synchronously, so the new interval values are stored before finishJob
        // reschedules; its boolean result is not checked.
        editor.commit();
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        Log.e(TAG, "ConfigFetchService stopped");
        // Interrupts the fetch thread, then runs finishJob(false), which still schedules the next
        // fetch.
        mExecutorService.shutdownNow();
        finishJob(false);
        // Return false to drop the job. Job needs to be re-scheduled to run again.
        return false;
    }

    /**
     * Protected factory; each run gets a fresh single-thread executor.
     */
    protected ExecutorService getExecutorService() {
        return Executors.newSingleThreadExecutor();
    }
}
