package com.amazon.whisperjoin.provisionableSDK.metrics;

import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.amazon.whisperjoin.metrics.MetricsRecorder;
import com.amazon.whisperjoin.metrics.MetricsRecorderProvider;
import com.amazon.whisperjoin.metrics.WhisperJoinMetricName;
import com.amazon.whisperjoin.metrics.WhisperJoinMetricSourceName;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.CompletableTransformer;

/**
 * Transformer class that profiles a Completable with a metrics recorder.
 * Profiling starts when the Completable is subscribed to.
 * After the Completable terminates, profiling stops with either Success or Failure.
 */
public class MetricsManagerCompletableTransformer implements CompletableTransformer {

    private static final String TAG = MetricsManagerCompletableTransformer.class.getSimpleName();
    private final MetricsRecorder mMetricsRecorder;
    private final WhisperJoinMetricSourceName mSourceName;

    /**
     * Completable transformer to profile Completable metrics.
     *
     * @param metricsRecorderProvider provider to get metricsRecorder for a provisionable
     * @param metricSourceName name of the source to be profiled
     * @param correlationId correlationId of the provisionable
     */
    public MetricsManagerCompletableTransformer(MetricsRecorderProvider metricsRecorderProvider, WhisperJoinMetricSourceName metricSourceName, String correlationId) {
        // The recorder is obtained once, at construction. Every Completable this is applied to,
        // and every resubscription, shares it and the same profiling key.
        this.mMetricsRecorder = metricsRecorderProvider.getMetricsRecorderForProvisionable(metricSourceName, correlationId);
        this.mSourceName = metricSourceName;
    }

    @Override
    public CompletableSource apply(Completable completable) {
        // Profiling starts on each subscription, not when apply is called. A Completable that is
        // never subscribed records nothing.
        return completable.doOnSubscribe(disposable -> {
            WJLog.d(TAG, "Metrics Start Profiling for " + mSourceName.toString());
            mMetricsRecorder.startProfiling(mSourceName.toString());
        }).doOnComplete(() -> {
            WJLog.d(TAG, "Success Metrics - Stop Profiling for " + mSourceName.toString());
            mMetricsRecorder.stopProfiling(WhisperJoinMetricName.SUCCESS, mSourceName.toString());
        }).doOnError(throwable -> {
            WJLog.d(TAG, "Failure Metrics - Stop Profiling for " + mSourceName.toString());
            mMetricsRecorder.stopProfiling(WhisperJoinMetricName.FAILURE, mSourceName.toString());
        });
    }
}
