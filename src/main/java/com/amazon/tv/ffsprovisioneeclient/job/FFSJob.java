package com.amazon.tv.ffsprovisioneeclient.job;

import android.app.job.JobInfo;

import com.amazon.tv.ffsprovisioneeclient.job.service.ClearNetworkTokenService;
import com.amazon.tv.ffsprovisioneeclient.job.service.ConfigFetchService;
import com.amazon.tv.ffsprovisioneeclient.job.service.StopPasswordSyncService;
import com.amazon.tv.ffsprovisioneeclient.job.service.SyncNetworkTokenService;

/**
 * This enum contains information to schedule all the jobs in the FFS Core.
 * Each FFS job uses a different job service class.
 *
 */

public enum FFSJob {
    /**
     * Job to stop the password sync provisioning session.
     */
    STOP_PASSWORD_SYNC_JOB(1, StopPasswordSyncService.class,
            FFSJobParams.builder().build()),
    /**
     * Job to refresh the network token.
     */
    SYNC_NETWORK_TOKEN_JOB(2, SyncNetworkTokenService.class,
            FFSJobParams.builder().networkType(JobInfo.NETWORK_TYPE_ANY).build()),
    /**
     * Job to clear the associated network token.
     */
    CLEAR_NETWORK_TOKEN_JOB(3, ClearNetworkTokenService.class,
            FFSJobParams.builder().build()),
    /**
     * Job to fetch remote configs.
     */
    CONFIG_FETCH_JOB(4, ConfigFetchService.class,
            FFSJobParams.builder().networkType(JobInfo.NETWORK_TYPE_ANY).build());
    /**
     * jobId is used as the JobScheduler job id, so ids must stay unique across constants.
     * Scheduling a job cancels any pending job with the same id.
     */
    private final int jobId;
    @lombok.NonNull
    private final Class jobServiceClass;
    /**
     * jobParams can be replaced through setJobParams. Because enum constants are process-wide, a
     * change applies to every later scheduling of that job in the process.
     */
    @lombok.NonNull
    private FFSJobParams jobParams;

    /**
     * networkType is passed to JobInfo.setRequiredNetworkType.
     */
    FFSJob(final int jobId, final @lombok.NonNull Class jobServiceClass,
           final @lombok.NonNull FFSJobParams jobParams) {
        this.jobId = jobId;
        this.jobServiceClass = jobServiceClass;
        this.jobParams = jobParams;
    }

    public int getJobId() {
        return jobId;
    }

    @lombok.NonNull
    public Class getJobServiceClass() {
        return jobServiceClass;
    }

    public void setJobParams(final @lombok.NonNull FFSJobParams jobParams) {
        this.jobParams = jobParams;
    }

    @lombok.NonNull
    public FFSJobParams getJobParams() {
        return jobParams;
    }
}
