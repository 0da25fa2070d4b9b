package com.amazon.tv.ffsprovisioneeclient.constant;

import java.util.concurrent.TimeUnit;

/**
 * Shared timing constants. 12 hours is 43,200,000 milliseconds.
 */
public final class Constants {
    /** Initial latency of the config fetch job */
    public static final long CONFIG_FETCH_JOB_INITIAL_LATENCY = TimeUnit.HOURS.toMillis(12);
}
