package com.amazon.tv.ffsprovisioneeclient.job;

import android.app.job.JobInfo;

/**
 * A data class containing the job parameters needed for scheduling the job
 */
@lombok.Builder
@lombok.Getter
public final class FFSJobParams {
    /**
     * Defaults mean no network requirement, persistence across reboot, and a latency of 0.
     * FFSJobScheduler reads a latency of 0 as "unset".
     */
    @lombok.Builder.Default
    private final int networkType = JobInfo.NETWORK_TYPE_NONE;
    @lombok.Builder.Default
    private final boolean isPersisted = true;
    @lombok.Builder.Default
    private final long minLatency = 0;
}
