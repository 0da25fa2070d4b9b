package com.amazon.whisperjoin.provisionableSDK.assistants.utility.wifi;

import android.os.AsyncTask;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;
import com.amazon.whisperjoin.common.sharedtypes.utility.SystemTime;
import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.amazon.whisperjoin.provisionableSDK.exceptions.NetworkConnectivityException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * NetworkStatus performs a simple HTTP connectivity check, retrying on failure, and reports the
 * resulting Wifi connection state on post execute.
 */
class NetworkStatus extends AsyncTask<Void, Void, WifiConnectionDetails.State> {
    public static final String TAG = "NetworkStatus";

    public interface NetworkStatusUpdatedCallback {
        void onStateUpdated(WifiConnectionDetails.State newState);
    }

    private final NetworkStatusUpdatedCallback mNetworkStatusUpdatedCallback;

    /**
     * Max period of time for the the connection, measured in seconds for both the Connect & Read
     * timeouts.
     */
    private final long TASK_TIMEOUT_SECONDS = 3;

    /**
     * Derived from TASK_TIMEOUT_SECONDS: 3 s becomes 3000 ms. The same value serves as both the
     * connect timeout and the read timeout of each request.
     */
    private final int CONNECTION_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(TASK_TIMEOUT_SECONDS);

    /**
     * Maximum number of nanoseconds we will attempt to retry connections for, after this time from
     * the first attempt is reached; the connection attempts will cease, and we will report a
     * "CONNECTED_LIMITED_CONNECTIVITY" state.
     */
    private final long MAX_ATTEMPT_PERIOD_NANO = TimeUnit.SECONDS.toNanos(10);

    /**
     * The minimum period of time to wait between consecutive connection attempts.
     */
    private final long MIN_RETRY_PERIOD_NANO = TimeUnit.MILLISECONDS.toNanos(500);

    /**
     * A single worker thread runs each HTTP check so the wait in doInternetConnectivityCheck can
     * be bounded. It is shut down only in onPostExecute.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final URL mTestUrl;

    NetworkStatus(NetworkStatusUpdatedCallback updateCallback, URL testUrl) {
        mNetworkStatusUpdatedCallback = updateCallback;
        mTestUrl = testUrl;
    }

    @Override
    protected WifiConnectionDetails.State doInBackground(Void... voids) {
        // Every attempt is measured against this start, so the 10 s retry window counts from the
        // first attempt, not the latest one.
        long timeOfFirstAttempt = SystemTime.nowNano();
        long attemptStarted;
        long nanosSinceFirstAttempt;

        do {
            attemptStarted = SystemTime.nowNano();
            // Elapsed time is taken before the attempt runs, so one more attempt can still start
            // near the end of the window. With a 3 s bound per attempt, the loop can run for about
            // 13 s.
            nanosSinceFirstAttempt = attemptStarted - timeOfFirstAttempt;

            try {
                // Any answer from the server ends the loop. Only a NetworkConnectivityException
                // leads to another attempt.
                if (doInternetConnectivityCheck(mTestUrl)) {
                    WifiConnectionDetails.State state = WifiConnectionDetails.State.CONNECTED;
                    WJLog.d(TAG, "Connection to the internet is successful. Network Status test passed. " +
                            "Wifi Connection State = " + state);
                    return state;
                } else {
                    WJLog.d(TAG, "Network Connectivity Test - CONNECTED_BEHIND_CAPTIVE_PORTAL");
                    return WifiConnectionDetails.State.CONNECTED_BEHIND_CAPTIVE_PORTAL;
                }
            } catch (NetworkConnectivityException networkExc) {
                WJLog.w(TAG, "Exception while checking network connectivity "+networkExc);
                // Only sleep if the connection attempt took less than the minimum delay period.
                long connectionAttemptTimeNano = SystemTime.nowNano() - attemptStarted;
                // Pads short attempts out to 500 ms. A failure after 100 ms sleeps 400 ms, while
                // an attempt that already took 3 s retries at once.
                if (connectionAttemptTimeNano < MIN_RETRY_PERIOD_NANO) {
                    try {
                        Thread.sleep(TimeUnit.NANOSECONDS.toMillis(MIN_RETRY_PERIOD_NANO - connectionAttemptTimeNano));
                    } catch (InterruptedException exc) {
                        WJLog.w(TAG, "Retry sleep interrupted: " + exc.getMessage());
                        // An interrupt ends the retries early and reports the same state as an
                        // exhausted window.
                        return WifiConnectionDetails.State.CONNECTED_LIMITED_CONNECTIVITY;
                    }
                }
            }
        } while (nanosSinceFirstAttempt < MAX_ATTEMPT_PERIOD_NANO);

        return WifiConnectionDetails.State.CONNECTED_LIMITED_CONNECTIVITY;
    }

    /**
     * Checks for internet connectivity. True if connection to test URL succeeded, false if a
     * captive portal is detected, NetworkConnectivityException if the connection blocked and failed.
     */
    private boolean doInternetConnectivityCheck(final URL url) throws NetworkConnectivityException {
        FutureTask<Boolean> hasInternetFuture = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws IOException {
                return verifyIfInternetIsAvailable(url);
            }
        });

        try {
            mExecutor.submit(hasInternetFuture);
            // Connect and read can each take up to TASK_TIMEOUT_SECONDS, so this bound can fire
            // first.
            return hasInternetFuture.get(TASK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            // Requests an interrupt of the worker so the next attempt is not queued behind a stuck
            // request on the single thread.
            hasInternetFuture.cancel(true);
            throw new NetworkConnectivityException("Connection test failed", ex);
        } catch (InterruptedException | ExecutionException ex) {
            // An IOException from the request, including one for an unexpected status code,
            // arrives wrapped in ExecutionException and becomes a retryable failure.
            throw new NetworkConnectivityException("Connection test failed", ex);
        }
    }

    /**
     * Checks for internet connectivity. True if connection to test URL succeeded, false if a captive
     * portal is detected.
     */
    private boolean verifyIfInternetIsAvailable(URL url) throws IOException {
        HttpURLConnection urlc = null;
        try {
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestProperty("User-Agent", "WhisperJoin");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
            urlc.setReadTimeout(CONNECTION_TIMEOUT_MILLIS);
            urlc.connect();

            int responseCode = urlc.getResponseCode();
            WJLog.d(TAG, "HTTP status code " + responseCode);
            //CaptivePortal is Enabled
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                return false;
            }
            else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                return true;
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                return false;
            } else if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                throw new IOException("Could not connect to hostname with code = " + responseCode + ".");
            } else {
                // For generate_204 sites, all non-204 codes are misdirects.
                return false;
            }
        } finally {
            if (urlc != null) {
                // Runs on every path, including the throw for an unexpected code.
                urlc.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(WifiConnectionDetails.State state) {
        // Runs after the background loop has returned, so no check is still using the executor.
        // Like any AsyncTask result, the callback runs on the main thread.
        mExecutor.shutdown();
        mNetworkStatusUpdatedCallback.onStateUpdated(state);
    }
}
