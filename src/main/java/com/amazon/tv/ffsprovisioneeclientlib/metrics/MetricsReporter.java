/*
 * Reports counter and timer metrics through the platform metrics factory without doing the work on
 * the caller's thread. A single shared instance checks its arguments on the calling thread. It
 * then queues a task on one background thread, and that task builds a MetricEvent keyed by the
 * app's package name and the given source. The task adds one counter or timer under a cleaned
 * name, appends an AppVersionCode data point and records the event. The static instance, the
 * executor and the cached version code are shared by every caller, and queued tasks run one at a
 * time in submission order.
 */
package com.amazon.tv.ffsprovisioneeclientlib.metrics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.DataPoint;
import com.amazon.client.metrics.DataPointType;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsException;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.tv.ffsprovisioneeclientlib.Utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import lombok.NonNull;

/**
 * Reports metrics to the metrics service. The method calls in this class are asynchronous and thread safe so they can be called from
 * any thread.
 */
@SuppressWarnings("LineLength")
public final class MetricsReporter implements IMetricsReporter {
    private final static String TAG = Utils.getSafeTag(MetricsReporter.class.getSimpleName());
    /**
     * One worker thread means metric tasks never overlap, so the cached version code and
     * MetricsUtil's shared buffer are touched by one task at a time.
     */
    private final static Executor EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
    @SuppressLint("StaticFieldLeak") //The application context is retrieved
    private static volatile IMetricsReporter sInstance;
    /**
     * Zero means the version code has not been read yet. It is only read and written inside queued
     * tasks, which all run on the single executor thread.
     */
    private static int sAppVersionCode;
    private final Context appContext;

    private MetricsReporter(@NonNull final Context appContext) {
        if (appContext == null) {
            throw new NullPointerException("context");
        }

        // Keeps the application context rather than the caller's context, so the long-lived
        // singleton does not hold on to an Activity or Service.
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * Creates an instance of the metrics logger or retrieves the already created static instance.
     *
     * @param appContext Application context
     * @return MetricsReporter instance
     */
    public static IMetricsReporter getInstance(@NonNull final Context appContext) {
        if (appContext == null) {
            throw new NullPointerException("context");
        }

        // After the first successful call, the context passed to later calls is checked for null
        // but otherwise ignored.
        if (sInstance == null) { //This check prevents creation of thread synchronization object on every call
            synchronized (MetricsReporter.class) {
                if (sInstance == null) {
                    sInstance = new MetricsReporter(appContext);
                }
            }
        }

        return sInstance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void logCounterMetric(@NonNull final String source, @NonNull final String counterName) {
        // Null checks run before queuing, so a bad argument throws to the caller at once instead
        // of failing later on the executor thread.
        if (source == null) {
            throw new NullPointerException("source");
        }

        if (counterName == null) {
            throw new NullPointerException("counterName");
        }

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The factory is looked up inside the task, so that call and the event building
                // never run on the caller's thread.
                final MetricsFactory metricsFactory = AndroidMetricsFactoryImpl.getInstance(appContext);
                final MetricEvent metricEvent = metricsFactory.createMetricEvent(appContext.getPackageName(), source);
                // The counter is added with a value of 1.0. MetricsUtil keeps at most the first 64
                // characters and drops anything outside '@'-'Z', 'a'-'z', '-'-':' and '_', so
                // "Wifi Failed!" becomes "WifiFailed".
                metricEvent.addCounter(MetricsUtil.cleanStringForMetricName(counterName), 1.0);
                deliverMetricToService(appContext, metricsFactory, metricEvent);
            }
        };

        EXECUTOR_SERVICE.execute(runnable);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void logTimerMetric(@NonNull final String source, @NonNull final String timerName, final long timeMillis) {
        if (source == null) {
            throw new NullPointerException("source");
        }

        if (timerName == null) {
            throw new NullPointerException("timerName");
        }

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final MetricsFactory metricsFactory = AndroidMetricsFactoryImpl.getInstance(appContext);
                final MetricEvent metricEvent = metricsFactory.createMetricEvent(appContext.getPackageName(), source);
                // The elapsed time is passed through unchanged. Only the timer name is cleaned, in
                // the same way as counter names.
                metricEvent.addTimer(MetricsUtil.cleanStringForMetricName(timerName), timeMillis);
                deliverMetricToService(appContext, metricsFactory, metricEvent);
            }
        };

        EXECUTOR_SERVICE.execute(runnable);
    }

    /**
     * Shared final step for both metric kinds, run on the executor thread: it tags the event with
     * the app version and records it.
     */
    private static void deliverMetricToService(@NonNull final Context appContext, @NonNull final MetricsFactory metricsFactory,
                                               @NonNull final MetricEvent metric) {
        if (appContext == null) {
            throw new NullPointerException("context");
        }

        if (metricsFactory == null) {
            throw new NullPointerException("metricsFactory");
        }

        if (metric == null) {
            throw new NullPointerException("metric");
        }

        final String appVersionCodeKey = "AppVersionCode";
        try {
            final int versionCode = getVersionCode(appContext);
            // Adds a DV data point whose value is the version code as text, for example "1234",
            // with a count of 1.
            metric.addDataPoint(new DataPoint(appVersionCodeKey, String.valueOf(versionCode), 1, DataPointType.DV));
        } catch (final MetricsException e) {
            // A failure to add the version tag is only logged, and the event is still recorded
            // below without it.
            Log.e(TAG, "Failed to add metric DataPoint", e);
        }

        metricsFactory.record(metric);
    }

    private static int getVersionCode(@NonNull final Context appContext) {
        if (appContext == null) {
            throw new NullPointerException("context");
        }

        // Serves the cached value after the first lookup, so the package manager is queried only
        // once while the version code is non-zero.
        if (sAppVersionCode != 0) {
            return sAppVersionCode;
        }

        try {
            final PackageManager packageManager = appContext.getPackageManager();
            // Looks up this app's own package with no extra flags. The versionCode field is all
            // that is used.
            final PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
            sAppVersionCode = packageInfo.versionCode;
            return sAppVersionCode;
        } catch (final NameNotFoundException e) { // This means we're trying to grab a version code from our
            // own package, this cannot happen
            throw new RuntimeException(e);
        }
    }
}
