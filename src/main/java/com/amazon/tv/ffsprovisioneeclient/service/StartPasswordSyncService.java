/*
 * A foreground Android service that runs one provisioning session to sync a Wi-Fi password when
 * network preconditions hold, and reports the result through metrics and toasts. onStartCommand
 * rejects a null intent, a start while a sync is running, a wired connection and unmet
 * distress-mode conditions, then goes foreground and calls startWorkOnBgThread, which registers a
 * connectivity receiver and starts the session on a single-thread executor. Provisioning and
 * advertising callbacks and a stuck timer on the main looper record an outcome through
 * handleWifiState and then stop the session or call cleanUp; the ethernet receiver only stops the
 * session. The isServiceActive and isOutcomeRecorded flags shared by these paths limit each sync
 * to one recorded outcome and one teardown.
 */
package com.amazon.tv.ffsprovisioneeclient.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.amazon.tv.ffsprovisioneeclient.FFSClientApplication;
import com.amazon.tv.ffsprovisioneeclient.ProvisioningSessionOptionsBuilder;
import com.amazon.tv.ffsprovisioneeclient.R;
import com.amazon.tv.ffsprovisioneeclient.ToastHandler;
import com.amazon.tv.ffsprovisioneeclient.Utils;
import com.amazon.tv.ffsprovisioneeclient.network.NetworkHelper;
import com.amazon.tv.ffsprovisioneeclient.network.NetworkInfo;
import com.amazon.tv.ffsprovisioneeclientlib.metrics.IMetricsReporter;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.IProvisioningController;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.ProvisioningState;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.ProvisioningUpdateListener;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceConstants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Handles the password sync service
 */
public class StartPasswordSyncService extends Service {
    private static final String TAG = Utils.getSafeTag(StartPasswordSyncService.class.getSimpleName());

    /**
     * Ten minutes, 600,000 ms. The timer is posted only on CONNECTED_TO_PROVISIONER, so it counts
     * from the connection, not from the service start.
     */
    private static final long DEFAULT_SYNC_TIMEOUT = TimeUnit.MINUTES.toMillis(10);

    /**
     * Used both by the notification builder on API 26 and up and by setUpNotificationChannel, so
     * the two must stay equal or the notification would name a channel that was never created.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "com.amazon.tv.ffsprovisioneeclient.notifications.channel";

    /**
     * Set in onStartCommand once all preconditions pass. handleWifiState subtracts it from the
     * current time, so a sync started at 1,000 ms that ends at 61,000 ms logs a pw_sync_interval
     * of 60,000 ms.
     */
    private long mServiceStartTimeMillis;

    /**
     * True from startWorkOnBgThread until cleanUp. It makes onStartCommand ignore a second start,
     * makes cleanUp tear down only once, and stops handleWifiState from reporting after teardown.
     */
    private boolean isServiceActive = false;

    /**
     * Set once handleWifiState has recorded the outcome of the current sync, so that a stop
     * callback arriving before cleanUp records no second outcome. Cleared in startWorkOnBgThread.
     */
    private boolean isOutcomeRecorded = false;

    /**
     * Runs on the main thread when the timeout expires. It records failure before asking the
     * controller to stop, so the stop callbacks that follow find the outcome already recorded.
     * cleanUp removes it, so a session that ends normally never triggers it.
     */
    private final Runnable mPasswordSyncStuckRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Password sync operation stuck for : " + DEFAULT_SYNC_TIMEOUT + "ms");
            mMetricsReporter.logCounterMetric(TAG, "pw_sync_stuck");
            handleWifiState(false);
            FFSClientApplication.getInstance().getProvisioningController().stopProvisioningSession();
        }
    };

    /**
     * Registered on the background thread before the session starts and unregistered in cleanUp.
     * Success and failure record the outcome and only ask the controller to stop, leaving teardown
     * to the stop callbacks; a start failure records failure and tears down at once.
     */
    private final ProvisioningUpdateListener mProvisioningUpdateListener = new ProvisioningUpdateListener() {

        @Override
        public void onProvisioningStateUpdate(ProvisioningState state) {
            super.onProvisioningStateUpdate(state);

            IProvisioningController provisioningController = FFSClientApplication.getInstance()
                    .getProvisioningController();
            switch (state) {
                case CONNECTED_TO_PROVISIONER:
                    ToastHandler.getInstance().showToast("Connected to provisioner");
                    // Schedule a timeout that fires if the session does not end.
                    mMainHandler.postDelayed(mPasswordSyncStuckRunnable, DEFAULT_SYNC_TIMEOUT);
                    break;
                case PROVISIONING_SUCCESS:
                    handleWifiState(true);
                    provisioningController.stopProvisioningSession();
                    break;
                case PROVISIONING_FAILED:
                    handleWifiState(false);
                    provisioningController.stopProvisioningSession();
                    break;
                case PROVISIONING_START_FAILED:
                    handleWifiState(false);
                    cleanUp();
                    break;
                case PROVISIONING_STOPPED:
                    // Only tears down, so a stop that arrives with no recorded outcome reports
                    // nothing through this path.
                    cleanUp();
                    break;
                default:
                    Log.i(TAG, "Unhandled provisioning state : " + state);
                    break;
            }

        }

        // handleWifiState does nothing once cleanUp has run or the outcome is recorded, so a stop
        // after success, failure or cleanup reports no extra failure.
        @Override
        public void onProvisioningSessionStopped() {
            super.onProvisioningSessionStopped();
            handleWifiState(false);
            cleanUp();
        }

        @Override
        public void onAdvertisingStateUpdate(Bundle status) {
            super.onAdvertisingStateUpdate(status);
            int advertisingStatus = status.getInt("status");
            switch (advertisingStatus) {
                // Advertising error statuses
                case ProvisionableServiceConstants.ADVERTISING_FAILED_TOO_MANY_ADVERTISERS:
                case ProvisionableServiceConstants.ADVERTISING_FAILED_INTERNAL_ERROR:
                case ProvisionableServiceConstants.ADVERTISING_FAILED_FEATURE_UNSUPPORTED:
                case ProvisionableServiceConstants.ADVERTISING_FAILED_DATA_TOO_LARGE:
                case ProvisionableServiceConstants.ADVERTISING_FAILED_ALREADY_STARTED: {
                    // The numeric status is part of the metric name, so status 3 would be logged
                    // as pw_sync_stopped_advertisement_error_3.
                    mMetricsReporter.logCounterMetric(TAG, "pw_sync_stopped_advertisement_error_" + advertisingStatus);
                    IProvisioningController provisioningController = FFSClientApplication.getInstance().getProvisioningController();
                    handleWifiState(false);
                    provisioningController.stopProvisioningSession();
                    break;
                }
                default:
                    Log.d(TAG, "Unhandled advertising status");
            }
        }
    };

    /**
     * The field initializer runs when the service object is constructed, so the application
     * instance and its metrics reporter must already exist by then.
     */
    private final IMetricsReporter mMetricsReporter = FFSClientApplication.getInstance().getMetricsReporter();
    private Handler mMainHandler;
    private ProvisioningSessionOptionsBuilder mSessionOptionsBuilder;
    private final ConnectivityReceiver mConnectivityReceiver = new ConnectivityReceiver();


    public StartPasswordSyncService(){
        // Bound to the main looper, so the stuck runnable runs on the main thread no matter which
        // thread posts it.
        mMainHandler = new Handler(Looper.getMainLooper());
        mSessionOptionsBuilder = new ProvisioningSessionOptionsBuilder();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handles the password sync intent.
     * @return whether service should start again if things go wrong.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            Log.e(TAG, "Intent is null");
            // START_NOT_STICKY tells the system not to recreate the service for this start.
            return Service.START_NOT_STICKY;
        }

        final Context context = FFSClientApplication.getInstance().getApplicationContext();

        // Built from the intent before the active check. The same object feeds the distress-mode
        // check and the session options.
        NetworkInfo networkInfo = NetworkHelper.getInstance().buildNetworkInfo(intent);

        // A start that arrives while a sync is running is dropped. The running session keeps the
        // network info it started with.
        if (isServiceActive) {
            Log.i(TAG, "Service is active already");
            return Service.START_REDELIVER_INTENT;
        }

        mMetricsReporter.logCounterMetric(TAG, "pw_sync");

        // Both rejections below only log a metric and return, without going foreground or touching
        // the active flag.
        if (NetworkHelper.getInstance().isEthernetUp(context)) {
            // Must be ethernet, cannot sync pw
            Log.i(TAG, "Ethernet connected, do not sync PW");
            mMetricsReporter.logCounterMetric(TAG, "pw_sync_stopped_due_to_ethernet");
            return Service.START_REDELIVER_INTENT;
        }

        if (!NetworkHelper.getInstance().shouldBeaconInDistressMode(context, networkInfo)) {
            Log.i(TAG, "Pre-conditions not met, do not sync PW");
            mMetricsReporter.logCounterMetric(TAG, "pw_sync_stopped_conditions_not_met");
            return Service.START_REDELIVER_INTENT;
        }

        // Passed all pre-conditions to sync the password
        mMetricsReporter.logCounterMetric(TAG, "pw_sync_started");
        // The timestamp is taken only after the checks pass, so rejected starts never affect the
        // interval metric.
        mServiceStartTimeMillis = System.currentTimeMillis();
        startServiceInForeground();
        startWorkOnBgThread(networkInfo);
        return Service.START_REDELIVER_INTENT;
    }

    void startWorkOnBgThread(final NetworkInfo networkInfo) {
        // Both flags are set before the task is submitted, so the background failure paths and the
        // callbacks see an active sync. Resetting isOutcomeRecorded lets this sync record its own
        // result after an earlier one.
        isServiceActive = true;
        isOutcomeRecorded = false;

        ToastHandler.getInstance().showToast("Password sync started");
        ExecutorService executorService = getExecutorService();
        // Registered once per sync and unregistered in cleanUp. The isServiceActive guard in
        // onStartCommand prevents a second registration while a sync is running.
        FFSClientApplication.getInstance().getApplicationContext().registerReceiver(mConnectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                IProvisioningController provisioningController = FFSClientApplication.getInstance()
                        .getProvisioningController();

                try {
                    // The listener is registered before the start call, so state updates raised
                    // during the start, such as PROVISIONING_START_FAILED, reach it.
                    provisioningController.registerProvisioningUpdateListener(mProvisioningUpdateListener);
                    boolean didProvisioningSessionStart = provisioningController.startProvisioningSession(
                            mSessionOptionsBuilder.buildSessionOptions(networkInfo));
                    Log.i(TAG, "Start provisioning success : " + didProvisioningSessionStart);
                    // A false return and any exception are handled the same way: failure is
                    // recorded first, because handleWifiState does nothing once cleanUp has
                    // cleared the active flag.
                    if (!didProvisioningSessionStart) {
                        handleWifiState(false);
                        cleanUp();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception occurred during password sync. ", e);
                    handleWifiState(false);
                    cleanUp();
                }
            }
        });

        // shutdown lets the submitted task finish and then ends the thread. Each sync gets a fresh
        // executor from getExecutorService.
        executorService.shutdown();
    }


    void startServiceInForeground() {
        Notification.Builder builder;
        // Builders before API 26 take no channel. From API 26 on, the notification is tied to
        // NOTIFICATION_CHANNEL_ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this);
        } else {
            builder = new Notification.Builder(
                    this, NOTIFICATION_CHANNEL_ID);
        }

        Notification notification =
                builder.setContentTitle(getString(R.string.sync_password_notification_title))
                        .setContentText(getString(R.string.sync_password_notification_desc))
                        .setSmallIcon(R.drawable.wifi)
                        .build();
        // The channel is created before startForeground posts the notification. Creating a channel
        // that already exists with the same id does not add a second one.
        setUpNotificationChannel(getApplicationContext());
        Log.i(TAG, "Start service in foreground");
        // 100 is the notification id; stopForeground(true) in cleanUp removes the notification.
        startForeground(100, notification);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void setUpNotificationChannel(Context context) {
        // notification channel is not required for apis below 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.i(TAG, "Notification channel not required.");
            return;
        }
        NotificationManager manager = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            Log.wtf(TAG, "Notification manager is null");
            return;
        }
        manager.createNotificationChannel(new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                getString(R.string.sync_password_notification_title),
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Does nothing unless a sync is active, so calls from several stop paths, for example
     * PROVISIONING_STOPPED followed by onProvisioningSessionStopped, tear down only once.
     * Exceptions are logged rather than thrown to the callback or worker thread.
     */
    void cleanUp() {
        try {
            if (isServiceActive) {
                Log.i(TAG, "Stop password sync service");
                mMainHandler.removeCallbacks(mPasswordSyncStuckRunnable);
                FFSClientApplication.getInstance().getProvisioningController()
                        .unregisterProvisioningUpdateListener(mProvisioningUpdateListener);

                isServiceActive = false;
                FFSClientApplication.getInstance().getApplicationContext().unregisterReceiver(mConnectivityReceiver);
                stopForeground(true);
                stopSelf();
            }
        }catch (Exception e){
            Log.e(TAG, "Exception occurred during cleanup ",e);
        }
    }

    /**
     * Records the elapsed time and the outcome once per sync, only while active. Callers must call
     * this before cleanUp.
     */
    void handleWifiState(boolean success) {
        // After PROVISIONING_SUCCESS sets the flag, the later onProvisioningSessionStopped call to
        // handleWifiState(false) is skipped, so a sync never logs both pw_sync_success and
        // pw_sync_failed.
        if (isServiceActive && !isOutcomeRecorded) {
            isOutcomeRecorded = true;

            long syncIntervalMillis = System.currentTimeMillis() - mServiceStartTimeMillis;
            mMetricsReporter.logTimerMetric(TAG, "pw_sync_interval", syncIntervalMillis);

            if (success) {
                ToastHandler.getInstance().showToast("Password synced successfully");
                mMetricsReporter.logCounterMetric(TAG, "pw_sync_success");
            } else {
                ToastHandler.getInstance().showToast("Password sync failed");
                mMetricsReporter.logCounterMetric(TAG, "pw_sync_failed");
            }
        }
    }

    /**
     * Overridable, and each call returns a new single-thread executor, so startWorkOnBgThread can
     * shut it down after one task.
     */
    protected ExecutorService getExecutorService() {
        return Executors.newSingleThreadExecutor();
    }


    /**
     * Broadcast Receiver to check if device has connected to Ethernet.
     */
    final class ConnectivityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            Log.i(TAG, "Connectivity action received.");
            // Checked on every connectivity broadcast while the receiver is registered. The
            // session is stopped only if the controller reports one active, and the stop callbacks
            // then record failure and tear down.
            if (NetworkHelper.getInstance().isEthernetUp(context)) {
                IProvisioningController provisioningController = FFSClientApplication.getInstance()
                        .getProvisioningController();
                if( provisioningController.isProvisioningSessionActive() ) {
                    Log.i(TAG, "Stop provisioning as the device is connected to ethernet.");
                    ToastHandler.getInstance().showToast("Stop provisioning as the device is connected to ethernet.");
                    provisioningController.stopProvisioningSession();
                    mMetricsReporter.logCounterMetric(TAG, "pw_sync_stopped_due_to_ethernet");
                }else{
                    Log.i(TAG, "Provisioning session not active");
                }
            } else {
                Log.i(TAG, "Ethernet not connected");
            }
        }
    }
}
