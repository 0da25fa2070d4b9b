/*
 * Stand-in for the telemetry library com.amazon.whisperjoin.metrics (a metrics service that cannot
 * be had here): writes each counter, timer and profile of one program and source to the log.
 */
package com.amazon.whisperjoin.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetricsRecorder {
    private static final String TAG = "Metrics";

    private final String mProgram;
    private final String mSource;
    /** Start times (elapsed realtime, ms) of the running timers and profiles, by name. */
    private final Map<String, Long> mStarts = new ConcurrentHashMap<>();

    MetricsRecorder(final String program, final String source) {
        mProgram = program;
        mSource = source;
    }

    public void incrementCounter(final String name) {
        log("counter=" + name + " value=1");
    }

    public void startTimer(final String name) {
        mStarts.put(name, SystemClock.elapsedRealtime());
    }

    /**
     * Logs the time since startTimer; a timer that was not started is ignored.
     */
    public void stopTimer(final String name) {
        final Long start = mStarts.remove(name);
        if (start != null) {
            log("timer=" + name + " ms=" + (SystemClock.elapsedRealtime() - start));
        }
    }

    public void startProfiling(final String name) {
        startTimer(name);
    }

    /**
     * Logs the profile's outcome and the time since startProfiling; a profile that was not
     * started is ignored.
     */
    public void stopProfiling(final WhisperJoinMetricName result, final String name) {
        final Long start = mStarts.remove(name);
        if (start != null) {
            log("profile=" + name + " result=" + result + " ms=" + (SystemClock.elapsedRealtime() - start));
        }
    }

    /**
     * Ends the recorder: timers and profiles still running are dropped.
     */
    public void close() {
        mStarts.clear();
    }

    private void log(final String metric) {
        Log.i(TAG, "program=" + mProgram + " source=" + mSource + " " + metric);
    }
}
