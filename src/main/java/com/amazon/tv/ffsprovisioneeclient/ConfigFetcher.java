/*
 * Fetches the remote configuration through a RemoteConfigClient and hands it to a Callback as a
 * Config parsed from JSON with Gson. fetch stores the callback and runs fetchInternal, which
 * starts a sync and then blocks the calling thread for up to 30 seconds on a latch that the sync
 * callbacks release. After that it either parses the config or goes to retrySync, which waits half
 * a second and calls fetchInternal again. After two retries it reports a network or server failure
 * based on the last status code. notifyFailure and mResultNotified keep failure reporting to a
 * single callback, and each reported failure also logs a counter metric.
 */
package com.amazon.tv.ffsprovisioneeclient;

import android.util.Log;

import com.amazon.tv.ffsprovisioneeclient.remoteconfig.Config;
import com.amazon.tv.ffsprovisioneeclientlib.metrics.IMetricsReporter;
import com.amazon.tv.remoteconfig.RemoteConfigClient;
import com.amazon.tv.remoteconfig.RemoteConfigSyncCallback;
import com.amazon.tv.remoteconfig.network.HTTPStatusCode;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ConfigFetcher {
    private static final String TAG = Utils.getSafeTag(ConfigFetcher.class.getSimpleName());
    /**
     * The duration of time within which a response to the configuration fetch call should be
     * received from Marina.
     */
    private static final long CONFIG_FETCH_TIMEOUT_IN_MS = TimeUnit.SECONDS.toMillis(30);
    private final IMetricsReporter mMetricsReporter;
    private final RemoteConfigClient mRemoteConfigClient;
    private Callback mCallback;
    /**
     * Incremented in retrySync on each failed attempt. With the limit of 2 there, the first fetch
     * on an instance makes at most three sync attempts.
     */
    private int mRetryCount = 0;
    /**
     * This is the value of disposition of a remote configuration sync request. It is used to
     * determine whether a failure is due to networking issue or if the server is not responding.
     */
    private HTTPStatusCode mHttpStatusCode = HTTPStatusCode.INTERNAL_SERVER_ERROR;
    /**
     * A Boolean flag to indicate if a remote configuration sync succeed. This is set to true when
     * the method {@link RemoteConfigSyncCallback#onRemoteConfigSyncSuccess()} is called.
     */
    private boolean mIsConfigFetchSuccess;
    /**
     * A Boolean field to indicate if the result notification to the caller is already done or not.
     */
    private boolean mResultNotified;

    public interface Callback {
        void onSuccess(Config receivedConfig);

        void onFailure();
    }

    /**
     * Needs FFSClientApplication.onCreate to have run, because the client comes from the
     * application singleton.
     */
    public ConfigFetcher(IMetricsReporter metricsReporter) {
        mMetricsReporter = metricsReporter;
        mRemoteConfigClient = FFSClientApplication.getInstance().getRemoteConfigClient();
    }

    /**
     * Blocks until the outcome is reported. Both callback methods run on this calling thread,
     * because the sync callbacks only record state and release the latch.
     */
    public void fetch(Callback callback) {
        Log.i(TAG, "Fetch configuration from Marina");
        mCallback = callback;
        fetchInternal();
    }

    private void fetchInternal() {
        // Captured before the sync starts so that either sync callback can log the elapsed time as
        // the config_sync_interval timer metric.
        final long startTime = System.currentTimeMillis();

        // Holds one count, released by whichever sync callback runs. A countDown happens-before
        // the await returns, so the callback thread's writes to mHttpStatusCode and
        // mIsConfigFetchSuccess are visible below.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        RemoteConfigSyncCallback connectionCallback = new RemoteConfigSyncCallback() {
            @Override
            public void onRemoteConfigSyncSuccess() {
                Log.i(TAG, "Remote configuration sync successful");
                mHttpStatusCode = HTTPStatusCode.SUCCESS;
                mIsConfigFetchSuccess = true;
                mMetricsReporter.logTimerMetric(TAG, "config_sync_interval",
                        System.currentTimeMillis() - startTime);
                countDownLatch.countDown();
            }

            @Override
            public void onRemoteConfigSyncFailure(HTTPStatusCode httpStatusCode) {
                Log.e(TAG, "Remote configuration sync failed. error code = " + httpStatusCode);
                mHttpStatusCode = httpStatusCode;
                mIsConfigFetchSuccess = false;
                mMetricsReporter.logTimerMetric(TAG, "config_sync_interval",
                        System.currentTimeMillis() - startTime);
                countDownLatch.countDown();
            }
        };
        mRemoteConfigClient.syncConfig(connectionCallback);

        try {
            // A timeout or an interruption reports INTERNAL_ERROR at once and skips retrySync.
            // Only a failure reported by the sync is retried.
            if (!countDownLatch.await(CONFIG_FETCH_TIMEOUT_IN_MS, TimeUnit.MILLISECONDS)) {
                Log.i(TAG, "Timeout occurred while fetching configuration");
                notifyFailure(NetworkCallFailure.INTERNAL_ERROR);
                return;
            }
        } catch (InterruptedException e) {
            Log.i(TAG, "Exception occurred while waiting for config fetch", e);
            notifyFailure(NetworkCallFailure.INTERNAL_ERROR);
            return;
        }

        // The config is parsed only after a successful sync. A failed sync, or a result that was
        // already notified, goes to retrySync with the last recorded status.
        if (mIsConfigFetchSuccess && !mResultNotified) {
            String configurationAsString = null;
            try {
                configurationAsString = mRemoteConfigClient.getConfigAsString();
                Log.i(TAG, "Config = " + configurationAsString);

                final Gson gson = new Gson();
                Config configurationAsPojo = gson.fromJson(configurationAsString, Config.class);
                // onSuccess is called before mResultNotified is set. A JsonSyntaxException from
                // Gson reports INTERNAL_ERROR instead and is not retried.
                mCallback.onSuccess(configurationAsPojo);
                mResultNotified = true;
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "JSON syntax exception occurred.", e);
                notifyFailure(NetworkCallFailure.INTERNAL_ERROR);
            }
        } else {
            retrySync(mHttpStatusCode);
        }
    }

    /**
     * mRetryCount++ < 2 compares the old value. At 0 and 1 it retries, logging "1 out of 2" and "2
     * out of 2". At 2 it falls through, so the third consecutive failure is final. IO_ERROR and
     * NETWORK_ERROR map to NETWORK_ERROR, and any other code, including the initial
     * INTERNAL_SERVER_ERROR, maps to SERVER_ERROR.
     */
    private void retrySync(HTTPStatusCode httpStatusCode) {
        if (mRetryCount++ < 2) {
            Log.i(TAG, "Retrying... (" + mRetryCount + " out of 2)");
            try {
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                // Nothing counts this latch down; the await only serves as a delay before retrying.
                if (!countDownLatch.await(
                        500L, TimeUnit.MILLISECONDS)) {
                    // The await always returns false after 500 ms, so the next attempt runs
                    // recursively on the same thread.
                    fetchInternal();
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "Error occurred during network operation. ", e);
                notifyFailure(NetworkCallFailure.INTERNAL_ERROR);
            }
        } else if (httpStatusCode == HTTPStatusCode.IO_ERROR
                || httpStatusCode == HTTPStatusCode.NETWORK_ERROR) {
            notifyFailure(NetworkCallFailure.NETWORK_ERROR);
        } else {
            notifyFailure(NetworkCallFailure.SERVER_ERROR);
        }
    }

    /**
     * Reports at most one failure. Once mResultNotified is set, later calls do nothing, including
     * the counter metric. The metric name is config_fetch_ plus the enum name, for example
     * config_fetch_NETWORK_ERROR.
     */
    private void notifyFailure(NetworkCallFailure networkCallFailure) {
        if (!mResultNotified) {
            mResultNotified = true;
            mMetricsReporter.logCounterMetric(TAG, "config_fetch_"
                    + networkCallFailure.toString());
            mCallback.onFailure();
        }
    }
}
