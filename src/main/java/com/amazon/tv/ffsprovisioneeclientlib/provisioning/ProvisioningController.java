/*
 * Runs a provisioning session by turning public calls into TaskIds that execute on one background
 * HandlerThread once Bluetooth is on, the provisionable service is bound and the session interface
 * has arrived. Until all three hold, ids wait in mPendingTaskIds, and the Bluetooth receiver, the
 * Bluetooth timeout and the session-started callback drain or trim that queue through
 * executeTasks. Service events reach mIFfsEventListener and mIProvisioningSessionListener and are
 * fanned out to registered ProvisioningUpdateListeners. handleProvisioningStateUpdate keeps the
 * last published state and drops repeats, and removing the last listener unbinds, stops the thread
 * and resets the state.
 */
package com.amazon.tv.ffsprovisioneeclientlib.provisioning;

import static com.amazon.tv.ffsprovisioneeclientlib.provisioning.ProvisioningState.CONNECTED_TO_PROVISIONER;
import static com.amazon.tv.ffsprovisioneeclientlib.provisioning.ProvisioningState.PROVISIONING_NOT_STARTED;
import static com.amazon.tv.ffsprovisioneeclientlib.provisioning.ProvisioningState.PROVISIONING_START_FAILED;
import static com.amazon.tv.ffsprovisioneeclientlib.provisioning.ProvisioningState.PROVISIONING_START_IN_PROGRESS;
import static com.amazon.tv.ffsprovisioneeclientlib.provisioning.ProvisioningState.PROVISIONING_STOPPED;
import static com.amazon.tv.ffsprovisioneeclientlib.provisioning.ProvisioningState.PROVISIONING_STOP_IN_PROGRESS;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.amazon.tv.ffsprovisioneeclientlib.FFSClientLib;
import com.amazon.tv.ffsprovisioneeclientlib.Utils;
import com.amazon.tv.ffsprovisioneeclientlib.metrics.IMetricsReporter;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.task.ClearNetworkTokenTask;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.task.StartProvisioningTask;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.task.StopProvisioningTask;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.task.SyncNetworkTokenTask;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.task.Task;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.task.TaskId;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.registration.CBLRegistrationDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableAuthProvider;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableService;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceClientInterface;
import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceInterface;
import com.amazon.whisperjoin.provisionableSDK.ProvisioningSessionOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * <code>ProvisioningController</code> implementation.
 *
 */
public class ProvisioningController implements IProvisioningController {
    private static final String TAG =
            Utils.getSafeTag(ProvisioningController.class.getSimpleName());
    private final ProvisionableAuthProvider mProvisionableAuthProvider;
    private final BroadcastReceiver mBluetoothBroadcastReceiver;
    private final ProvisionableServiceConnection mProvisionableServiceConnection;
    private final IMetricsReporter mMetricsReporter;
    /**
     * Ten seconds, i.e. 10000 ms; isBtEnabled posts mBtTimeoutRunnable with this delay and the
     * receiver cancels it on STATE_ON.
     */
    private static final long BT_ENABLE_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(10);
    private final FfsEventHandler mFfsEventHandler;
    /**
     * Set from the return of bindService and cleared by cleanup, so it is true as soon as binding
     * starts, even before the session interface exists.
     */
    private volatile boolean mIsBoundToService;
    private volatile boolean mIsProvisionerConnected;
    /**
     * True while the Bluetooth receiver is registered and the timeout armed, so they are armed once.
     */
    private volatile boolean mIsWaitingForBt;
    private Context mContext;
    private ProvisioningSessionOptions mProvisioningSessionOptions;
    /**
     * Null until onProvisioningSessionStarted; a non-null value is what lets handleTask post a
     * task at once, and getTask throws while it is null.
     */
    private ProvisionableServiceInterface mProvisionableServiceInterface;
    /**
     * Time since boot when the Bluetooth wait began; the receiver subtracts it to log how long
     * enabling took.
     */
    private long mBtStartWaitTime;
    /**
     * Copy-on-write so the background thread, the receiver and callers can iterate to notify while
     * listeners are added or removed; each loop sees a snapshot.
     */
    private final List<ProvisioningUpdateListener> mProvisioningUpdateListeners = new CopyOnWriteArrayList<>();
    private final ProvisionableServiceClientInterface mServiceClientInterface;
    /**
     * Created lazily by addBackgroundTask and torn down when the last listener leaves; its single
     * thread runs tasks and the Bluetooth timeout one at a time in post order.
     */
    private Handler mBackgroundTaskHandler;
    /**
     * Holds one entry per call, so duplicates are kept: two generateNetworkSyncToken calls while
     * waiting queue SYNC_NETWORK_TOKEN twice and both run.
     */
    private final List<TaskId> mPendingTaskIds = new CopyOnWriteArrayList<>();
    /**
     * Starts at PROVISIONING_NOT_STARTED and is reset to it directly, without notification, once
     * no listener remains.
     */
    private volatile ProvisioningState mCurrentProvisioningState = PROVISIONING_NOT_STARTED;
    private boolean mIsConnectedToNetwork;

    /*
    * This task is executed when bluetooth fails to enable within the time window defined by
    * BT_ENABLE_TIMEOUT_MS. It notifies provisioning failed and cleans up the pending tasks.
    * */
    private final Runnable mBtTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "Start provisioning failed as BT not enabled within the timeout.");
            handleProvisioningStateUpdate(PROVISIONING_START_FAILED);
            mIsWaitingForBt = false;
            mContext.unregisterReceiver(mBluetoothBroadcastReceiver);
            // Only ids whose TaskId needs the provisioner are dropped; the rest stay queued and
            // executeTasks runs them only if the session interface already exists.
            for (TaskId taskId : TaskId.values()) {
                if (taskId.isProvisionerRequired()) {
                    mPendingTaskIds.remove(taskId);
                }
            }
            executeTasks();
        }
    };
    /**
     * Bridges service events to listeners; wifi and registration outcomes also bump a counter
     * metric, and state updates pass through the repeat filter in handleProvisioningStateUpdate.
     */
    private final IFfsEventListener mIFfsEventListener = new IFfsEventListener() {
        @Override
        public void onProvisioningStateUpdate(ProvisioningState provisioningState) {
            handleProvisioningStateUpdate(provisioningState);
        }

        @Override
        public void onWifiConnectionSuccess(String ssid) {
            mMetricsReporter.logCounterMetric(TAG, "wifi_connection_success");
            // Records whether the last reported wifi attempt succeeded; onWifiConnectionFailed
            // sets it back to false.
            mIsConnectedToNetwork = true;
            for (ProvisioningUpdateListener listener : mProvisioningUpdateListeners) {
                listener.onWifiConnectionSuccess(ssid);
            }
        }

        @Override
        public void onWifiConnectionFailed(String ssid, WifiConnectionDetails.State errorCode) {
            mMetricsReporter.logCounterMetric(TAG, "wifi_connection_failed");
            mIsConnectedToNetwork = false;
            for (ProvisioningUpdateListener listener : mProvisioningUpdateListeners) {
                listener.onWifiConnectionFailed(ssid, errorCode);
            }
        }

        @Override
        public void onRegistrationSuccess() {
            mMetricsReporter.logCounterMetric(TAG, "registration_success");
            for (ProvisioningUpdateListener listener : mProvisioningUpdateListeners) {
                listener.onRegistrationSucceeded();
            }
        }

        @Override
        public void onRegistrationFailed(CBLRegistrationDetails.State state) {
            mMetricsReporter.logCounterMetric(TAG, "registration_failed");
            for (ProvisioningUpdateListener listener : mProvisioningUpdateListeners) {
                listener.onRegistrationFailed(state);
            }
        }

        @Override
        public void onAdvertisingStateUpdate(Bundle bundle) {
            for (ProvisioningUpdateListener listener : mProvisioningUpdateListeners) {
                listener.onAdvertisingStateUpdate(bundle);
            }
        }
    };
    /**
     * Handed to ProvisionableServiceConnection; the interface must be stored before executeTasks,
     * which returns early while it is null.
     */
    private final IProvisioningSessionListener mIProvisioningSessionListener = new IProvisioningSessionListener() {
        @Override
        public void onProvisioningSessionStarted(ProvisionableServiceInterface provisionableServiceInterface) {
            mProvisionableServiceInterface = provisionableServiceInterface;
            for (ProvisioningUpdateListener listener : mProvisioningUpdateListeners) {
                listener.onProvisioningSessionStarted();
            }
            executeTasks();
        }

        @Override
        public void onProvisioningSessionStopped() {
            // cleanup runs before listeners are told, so a listener calling
            // isProvisioningSessionActive already sees false.
            cleanup();
            for (ProvisioningUpdateListener listener : mProvisioningUpdateListeners) {
                listener.onProvisioningSessionStopped();
            }
        }
    };

    /**
     * Keeps the application context for receiver registration and service binding; the same
     * FfsEventHandler is both the target of mIFfsEventListener and the client interface given to
     * start and stop tasks.
     */
    public ProvisioningController(Context context) {
        mContext = context.getApplicationContext();
        mFfsEventHandler = new FfsEventHandler(mIFfsEventListener);
        mProvisionableServiceConnection = new ProvisionableServiceConnection(mIProvisioningSessionListener);
        mServiceClientInterface = mFfsEventHandler;
        mProvisionableAuthProvider = new ProvisionableAuthProviderImpl();
        mBluetoothBroadcastReceiver = new BluetoothBroadcastReceiver();
        mMetricsReporter = FFSClientLib.getInstance().getMetricsReporter();
    }

    @Override
    public boolean startProvisioningSession(ProvisioningSessionOptions provisioningSessionOptions) {
        Log.i(TAG, "Start provisioning");
        mProvisioningSessionOptions = provisioningSessionOptions;
        handleTask(TaskId.START_PROVISIONING);
        return mIsBoundToService;
    }

    @Override
    public void stopProvisioningSession() {
        // Without a binding there is no session to stop, so no state is published and nothing is
        // queued.
        if (!mIsBoundToService) {
            Log.w(TAG, "Skipping stopProvisioningSession as provisioning session does not exists.");
            return;
        }

        // STOP_IN_PROGRESS is published before the task is dispatched; PROVISIONING_STOPPED
        // follows from handleTaskResult.
        handleProvisioningStateUpdate(PROVISIONING_STOP_IN_PROGRESS);
        handleTask(TaskId.STOP_PROVISIONING);
    }

    @Override
    public boolean isProvisioningSessionActive() {
        return mIsBoundToService;
    }

    @Override
    public void registerProvisioningUpdateListener(ProvisioningUpdateListener listener) {
        mProvisioningUpdateListeners.add(listener);
    }

    @Override
    public void unregisterProvisioningUpdateListener(ProvisioningUpdateListener listener) {
        // Removing the last listener tears the whole session down in handleNoListener.
        mProvisioningUpdateListeners.remove(listener);
        handleNoListener();
    }

    @Override
    public void generateNetworkSyncToken() {
        handleTask(TaskId.SYNC_NETWORK_TOKEN);
    }

    @Override
    public void clearNetworkSyncToken() {
        handleTask(TaskId.CLEAR_NETWORK_TOKEN);
    }

    /**
     * Checks run in a fixed order: adapter presence and Bluetooth state (only for
     * provisioner-required ids), then binding, then the session interface; the first unmet
     * condition either fails or queues the id. Any exception, even for token tasks, is reported as
     * PROVISIONING_START_FAILED.
     */
    void handleTask(final TaskId taskIdToExecute) {
        try {
            if (taskIdToExecute.isProvisionerRequired()) {
                if (BluetoothAdapter.getDefaultAdapter() == null) {
                    Log.e(TAG, "Bluetooth not supported");
                    handleProvisioningStateUpdate(PROVISIONING_START_FAILED);
                    return;
                }

                if (!isBtEnabled()) {
                    Log.i(TAG, "Waiting to enable bluetooth");
                    handleProvisioningStateUpdate(PROVISIONING_START_IN_PROGRESS);
                    // The queued id runs when the receiver sees STATE_ON, or is dropped by
                    // mBtTimeoutRunnable after the timeout.
                    mPendingTaskIds.add(taskIdToExecute);
                    return;
                }
            }

            // Ids that do not need the provisioner skip the Bluetooth checks and go straight to
            // binding.
            if (!bindService()) {
                Log.e(TAG, "Service binding failed");
                handleProvisioningStateUpdate(PROVISIONING_START_FAILED);
                return;
            }

            if (mProvisionableServiceInterface == null) {
                Log.i(TAG, "Service binding in progress");
                handleProvisioningStateUpdate(PROVISIONING_START_IN_PROGRESS);
                // Waits for onProvisioningSessionStarted, whose executeTasks call drains the
                // queue.
                mPendingTaskIds.add(taskIdToExecute);
                return;
            }

            addBackgroundTask(new Runnable() {
                @Override
                public void run() {
                    // Runs on the background thread; getTask builds a new Task object for every
                    // execution.
                    Object result = getTask(taskIdToExecute).execute();
                    handleTaskResult(taskIdToExecute, result);
                }
            }, 0);
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred ", e);
            handleProvisioningStateUpdate(PROVISIONING_START_FAILED);
        }
    }

    /**
     * A null result is logged and no listener is called. Results are cast to boolean, so any other
     * type throws and is caught below, again with no callback.
     */
    void handleTaskResult(TaskId taskId, Object result) {
        try {
            if (result == null) {
                Log.e(TAG, "Invalid result from " + taskId.name());
                return;
            }

            boolean opSuccess;
            switch (taskId) {
                // Success publishes nothing here; later states arrive through mIFfsEventListener.
                case START_PROVISIONING:
                    opSuccess = (boolean) result;
                    if (!opSuccess) {
                        handleProvisioningStateUpdate(PROVISIONING_START_FAILED);
                    }
                    break;
                case SYNC_NETWORK_TOKEN:
                    opSuccess = (boolean) result;
                    for (ProvisioningUpdateListener listener : mProvisioningUpdateListeners) {
                        if (opSuccess) {
                            listener.onSyncNetworkTokenSuccess();
                        } else {
                            listener.onSyncNetworkTokenFailed();
                        }
                    }
                    break;
                case CLEAR_NETWORK_TOKEN:
                    opSuccess = (boolean) result;
                    for (ProvisioningUpdateListener listener : mProvisioningUpdateListeners) {
                        if (opSuccess) {
                            listener.onClearNetworkTokenSuccess();
                        } else {
                            listener.onClearNetworkTokenFailed();
                        }
                    }
                    break;
                case STOP_PROVISIONING:
                    // The stop result's value is not read; the provisioner flag is cleared and
                    // PROVISIONING_STOPPED is published either way.
                    mIsProvisionerConnected = false;
                    handleProvisioningStateUpdate(PROVISIONING_STOPPED);
                    break;
                default:
                    // Other task ids currently don't handle anything here
                    Log.i(TAG, "Unhandled task : " + taskId.name());
                    break;
            }
        }catch (Exception e) {
            Log.e(TAG, "Exception occurred ", e);
        }
    }

    /**
     * Runs every queued id in order on the background thread, reporting each through
     * handleTaskResult, and empties the queue only after the whole batch.
     */
    private void executeTasks() {
        if (mProvisionableServiceInterface == null) {
            Log.e(TAG, "Service interface is null");
            return;
        }

        addBackgroundTask(new Runnable() {
            @Override
            public void run() {
                // The copy-on-write iterator walks a snapshot taken when the loop starts.
                for (TaskId taskId : mPendingTaskIds) {
                    Object result = getTask(taskId).execute();
                    handleTaskResult(taskId, result);
                }

                mPendingTaskIds.clear();
            }
        }, 0);
    }

    /**
     * Besides answering, a first call while Bluetooth is off registers the state receiver, records
     * the start time and arms the timeout; it returns false when there is no adapter.
     */
    boolean isBtEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "BT Adapter is null.");
            return false;
        }

        if (bluetoothAdapter.isEnabled()) {
            Log.i(TAG, "BT Enabled; Time since boot : " + SystemClock.elapsedRealtime());
            return true;
        }

        Log.i(TAG, "Waiting for BT enable event");
        // A call while already waiting leaves its id to the receiver and timeout armed before.
        if (mIsWaitingForBt) {
            return false;
        }
        mIsWaitingForBt = true;
        // Registered on the application context; it is unregistered on STATE_ON in the receiver or
        // by the timeout runnable.
        mContext.registerReceiver(mBluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        mBtStartWaitTime = SystemClock.elapsedRealtime();
        addBackgroundTask(mBtTimeoutRunnable, BT_ENABLE_TIMEOUT_MS);
        return false;
    }

    /**
     * Returns true without rebinding when already bound. A true return from Context.bindService
     * only means binding started; the session interface arrives later through
     * mIProvisioningSessionListener.
     */
    private boolean bindService() {
        if (mIsBoundToService) {
            Log.i(TAG, "Skipping bind service as service is connected already");
            return true;
        }

        Log.i(TAG, "Bind to provisionable service.");
        Intent intent = new Intent();
        // Targets ProvisionableService by explicit class name inside this app's own package, and
        // BIND_AUTO_CREATE creates it if needed.
        intent.setClassName(mContext.getPackageName(), ProvisionableService.class.getName());
        mIsBoundToService = mContext.bindService(intent, mProvisionableServiceConnection, Context.BIND_AUTO_CREATE);
        return mIsBoundToService;
    }

    /**
     * cleanup follows unbindService inside the try, so if unbinding throws the bound flag and
     * interface stay set.
     */
    private void unBindService() {
        if (!mIsBoundToService) {
            Log.w(TAG, "Skipping unbind service as service is not connected.");
            return;
        }

        Log.i(TAG, "Unbind to provisionable service.");
        try {
            mContext.unbindService(mProvisionableServiceConnection);
            cleanup();
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while unbinding to provisionable service ", e);
        }
    }

    /**
     * Resets connection flags and drops the interface, so later tasks queue again until a new
     * session starts.
     */
    private void cleanup() {
        mIsProvisionerConnected = false;
        mIsBoundToService = false;
        mProvisionableServiceInterface = null;
    }

    /**
     * Equal states are dropped: a Bluetooth wait and then a binding wait both publish
     * START_IN_PROGRESS, but listeners hear it once. Receiving CONNECTED_TO_PROVISIONER also marks
     * the provisioner as connected.
     */
    void handleProvisioningStateUpdate(ProvisioningState provisioningState) {
        if (mCurrentProvisioningState == provisioningState) {
            Log.i(TAG, "No provisioning state update, ignoring notification.");
            return;
        }

        if (CONNECTED_TO_PROVISIONER == provisioningState) {
            mIsProvisionerConnected = true;
        }

        mCurrentProvisioningState = provisioningState;
        for (ProvisioningUpdateListener listener : mProvisioningUpdateListeners) {
            listener.onProvisioningStateUpdate(provisioningState);
        }
    }

    /**
     * Acts only at zero listeners: unbinds, quits the background thread and resets the stored
     * state so the next session starts from PROVISIONING_NOT_STARTED.
     */
    private void handleNoListener() {
        if (mProvisioningUpdateListeners.size() == 0) {
            unBindService();
            destroyBackgroundTaskHandler();
            mCurrentProvisioningState = PROVISIONING_NOT_STARTED;
        }
    }

    /**
     * Throws when the session interface is missing, and START_PROVISIONING also needs the options
     * stored by startProvisioningSession.
     */
    Task getTask(TaskId taskId) {
        if (mProvisionableServiceInterface == null) {
            throw new IllegalArgumentException("Service interface is null");
        }

        switch (taskId) {
            case START_PROVISIONING:
                if (mProvisioningSessionOptions == null) {
                    throw new IllegalStateException("Session option is null");
                }
                return new StartProvisioningTask(mProvisionableServiceInterface, mServiceClientInterface,
                        mProvisioningSessionOptions, mProvisionableAuthProvider);
            case SYNC_NETWORK_TOKEN:
                return new SyncNetworkTokenTask(mProvisionableServiceInterface, mProvisionableAuthProvider);
            case CLEAR_NETWORK_TOKEN:
                return new ClearNetworkTokenTask(mProvisionableServiceInterface);
            case STOP_PROVISIONING:
                return new StopProvisioningTask(mProvisionableServiceInterface, mServiceClientInterface);
        }

        // Reached by any id the switch does not return for.
        throw new IllegalArgumentException("Invalid Task id : " + taskId);
    }

    /**
     * Looper.quitSafely lets messages already due finish and discards delayed ones such as a
     * pending Bluetooth timeout; the next addBackgroundTask starts a new thread.
     */
    private void destroyBackgroundTaskHandler() {
        if (mBackgroundTaskHandler != null) {
            mBackgroundTaskHandler.getLooper().quitSafely();
            mBackgroundTaskHandler = null;
        }
    }

    /**
     * Each call starts a new HandlerThread and posts work to its Looper.
     */
    private void initialiseBackgroundTaskHandler(){
        HandlerThread handlerThread = new HandlerThread("ffs_controller_bg_thread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        mBackgroundTaskHandler = new Handler(looper);
    }

    /**
     * A delay of 0 queues the runnable to run as soon as earlier messages finish.
     */
    void addBackgroundTask(Runnable bgTask, long delayMillis) {
        if (mBackgroundTaskHandler == null) {
            initialiseBackgroundTaskHandler();
        }

        mBackgroundTaskHandler.postDelayed(bgTask, delayMillis);
    }

    /**
     * Used to cancel the pending Bluetooth timeout; does nothing when no thread exists.
     */
    private void removeBackgroundTask(Runnable bgTask) {
        if (mBackgroundTaskHandler != null) {
            mBackgroundTaskHandler.removeCallbacks(bgTask);
        }
    }

    /**
     * Reacts only to ACTION_STATE_CHANGED. STATE_ON ends the wait and drains the queue; STATE_OFF
     * and intermediate states are just logged and leave the receiver registered and the timeout
     * armed.
     */
    private final class BluetoothBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((action == null) || (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))) {
                return;
            }

            // A missing extra yields BluetoothAdapter.ERROR, which falls to the default branch.
            final int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            Log.i(TAG, "BT State : " + btState);
            switch (btState) {
                case BluetoothAdapter.STATE_OFF:
                    Log.i(TAG, "BT turned off!!");
                    break;
                case BluetoothAdapter.STATE_ON:
                    // For a wait begun at 5000 ms since boot and Bluetooth on at 7300 ms, this
                    // logs 2300 ms.
                    long btEnableDuration = SystemClock.elapsedRealtime() - mBtStartWaitTime;
                    Log.i(TAG, "BT turned on. Time since boot : " + SystemClock.elapsedRealtime() + "ms, "
                            + "total time spent to enable BT : " + btEnableDuration + "ms.");
                    // The timeout is cancelled and the receiver removed before binding, so a later
                    // failure cannot also trigger the timeout path.
                    removeBackgroundTask(mBtTimeoutRunnable);
                    mIsWaitingForBt = false;
                    context.unregisterReceiver(this);
                    // On failure the queued ids remain. If binding has started but the interface
                    // is still null, executeTasks returns at once and the queue drains from
                    // onProvisioningSessionStarted.
                    if (!bindService()) {
                        Log.e(TAG, "Service binding failed");
                        handleProvisioningStateUpdate(PROVISIONING_START_FAILED);
                        return;
                    }
                    executeTasks();
                    break;
                default:
                    Log.i(TAG, "Unhandled BT State");
                    break;
            }
        }
    }
}
