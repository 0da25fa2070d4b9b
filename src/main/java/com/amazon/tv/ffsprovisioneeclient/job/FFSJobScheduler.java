package com.amazon.tv.ffsprovisioneeclient.job;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;

import com.amazon.tv.ffsprovisioneeclient.Utils;

import java.util.List;

/**
 * Class that takes care of scheduling of jobs for ffs core
 *
 */

public class FFSJobScheduler {
    private static final String TAG = Utils.getSafeTag(FFSJobScheduler.class.getSimpleName());

    /**
     * Schedules a job with the attributes passed in the parameters.
     *
     * @param context      the {@link Context} passed from the calling {@link android.app.Service}
     * @param ffsJob       the {@link FFSJob} passed from the calling {@link android.app.Service}
     * @param persistentBundle  optional {@link PersistableBundle} which will be attached to the job
     * @param isJobRescheduling boolean identifier to say whether calling job instance is rescheduling.
     * @return true if the job id is scheduled successfully.
     */
    public boolean scheduleJob(@lombok.NonNull final Context context, @lombok.NonNull final FFSJob ffsJob,
                               final PersistableBundle persistentBundle, final boolean isJobRescheduling) {
        final JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean isJobScheduledSuccessfully = false;
        // Without the system service nothing is scheduled and false is returned.
        if (jobScheduler == null) {
            Log.wtf(TAG, "Job Scheduler Service does not exist");
        } else {
            // A reschedule always replaces the pending job. Otherwise a job already pending with
            // this id is left as it is and still reported as success.
            if (isJobRescheduling || !isJobActive(jobScheduler, ffsJob)) {
                // Drops any pending job with this id so the rebuilt JobInfo, with its latency and
                // extras, is the only one left.
                jobScheduler.cancel(ffsJob.getJobId());
                // A minLatency of 0 means "unset", and Utils.getMinLatency supplies the value. A
                // zero delay therefore can't be requested through the params.
                final long minLatencyInMillisecond = ffsJob.getJobParams().getMinLatency() == 0
                        ? Utils.getMinLatency(ffsJob)
                        : ffsJob.getJobParams().getMinLatency();
                Log.i(TAG, "Scheduling job : " + ffsJob.name() + " with minimum latency :"
                        + minLatencyInMillisecond);
                final int responseCode = jobScheduler.schedule(buildJobInfo(context, ffsJob,
                        persistentBundle, minLatencyInMillisecond));
                if (responseCode == JobScheduler.RESULT_SUCCESS) {
                    isJobScheduledSuccessfully = true;
                }
                Log.i(TAG, "Job : " + ffsJob.name() + " scheduled successfully: "
                        + isJobScheduledSuccessfully);
            } else {
                Log.i(TAG, "Scheduling : " + ffsJob.name() + " skipped as it is already active");
                isJobScheduledSuccessfully = true;
            }
        }
        return isJobScheduledSuccessfully;
    }

    /**
     * Persisted jobs need the RECEIVE_BOOT_COMPLETED permission, or JobInfo building or scheduling
     * fails.
     */
    @lombok.NonNull
    JobInfo buildJobInfo(@lombok.NonNull final Context context, @lombok.NonNull final FFSJob ffsJob,
            final PersistableBundle persistentBundle, final long minLatencyInMillisecond) {
        final FFSJobParams jobParams = ffsJob.getJobParams();
        final JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(ffsJob.getJobId(),
                new ComponentName(context, ffsJob.getJobServiceClass()))
                .setRequiredNetworkType(jobParams.getNetworkType())
                .setMinimumLatency(minLatencyInMillisecond)
                .setPersisted(jobParams.isPersisted());
        // With no bundle the builder's default extras are kept.
        if (persistentBundle != null) {
            jobInfoBuilder.setExtras(persistentBundle);
        }

        return jobInfoBuilder.build();
    }

    /**
     * Matches on job id alone over pending jobs. Any pending job sharing the id counts as active.
     */
    private boolean isJobActive(@lombok.NonNull final JobScheduler jobScheduler,
                                @lombok.NonNull final FFSJob ffsJob) {
        final List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
        for (final JobInfo job : allPendingJobs) {
            if (job.getId() == ffsJob.getJobId()) {
                return true;
            }
        }
        return false;
    }
}
