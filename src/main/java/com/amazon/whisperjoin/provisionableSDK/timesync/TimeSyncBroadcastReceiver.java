package com.amazon.whisperjoin.provisionableSDK.timesync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/*
    The TimeSyncBroadcastReceiver lets callers wait until the system
    clock has been set or synced.
 */
public class TimeSyncBroadcastReceiver extends BroadcastReceiver {
    /**
     * Count starts at 1, so the first matching broadcast releases every waiter and later
     * broadcasts change nothing. A released latch never resets, so one instance signals only once.
     */
    final CountDownLatch mTimeSyncLatch;  /* Released once the system clock has been
                                             set or synced */

    // Android Time Set Constants
    public static final String FIREOS_TIMESYNC_ACTION = "com.amazon.fireos.service.timeservice.clock.TIME_SYNC";

    /**
     * Upper bound on the wait in waitForTimeSyncToComplete. When it runs out, the returned
     * Completable still completes rather than failing.
     */
    private static final long TIME_SYNC_WAIT_TIME_SEC = 25;

    private static final String TAG = TimeSyncBroadcastReceiver.class.getSimpleName();

    private final Context mContext;

    /**
     * Constructor for the TimeSyncBroadcastReceiver
     *
     * @param context The context with which to receive the time sync broadcasts
     */
    public TimeSyncBroadcastReceiver(final Context context) {
        mTimeSyncLatch = new CountDownLatch(1);
        mContext = context;
    }

    /**
     * OnReceive method that gets called every time this broadcast receiver receives
     * a time sync from the system.
     *
     * @param context The context in which to receive this broadcast
     * @param intent The time sync intent
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        WJLog.i(TAG, "TimeSyncBroadcastReceiver OnReceive");
        if (intent == null) {
            WJLog.e(TAG, "Intent is null");
            return;
        }

        final String action = intent.getAction();
        if (action == null) {
            WJLog.e(TAG, "Action is null");
            return;
        }

        // Must accept the same actions that getIntentFilter registers. Any other action is ignored
        // without logging.
        if (matchesTimeChangeOrSyncAction(action)) {
            WJLog.d(TAG, "Intent Received - " + action);
            mTimeSyncLatch.countDown();
        }
    }

    /*
        Method for registering the TimeSyncBroadcastReceiver
     */
    public void registerTimeSyncReceiver() {
        // Registers on the constructor's context, so unregisterTimeSyncReceiver must be called on
        // this same instance to undo it.
        mContext.registerReceiver(this, getIntentFilter());
    }
    /*
        Method for unregistering the TimeSyncBroadcastReceiver
     */
    public void unregisterTimeSyncReceiver() {
        try {
            // Android throws IllegalArgumentException for a receiver that is not registered.
            // Catching it means unregistering twice, or before registering, only logs.
            mContext.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            WJLog.e(TAG, "TimeSyncBroadcastReceiver is not registered.");
        }

    }

    /*
        This method waits, up to TIME_SYNC_WAIT_TIME_SEC seconds, for
        a time set or time sync broadcast to be received.
     */
    public Completable waitForTimeSyncToComplete() {
        // Deferred so the latch is checked at subscription, not when this method is called. The
        // subscribing thread blocks for up to 25 seconds.
        return Completable.defer(new Callable<CompletableSource>() {
            @Override
            public CompletableSource call() {
                try {
                    // check if count down latch is Acquired, if yes, wait.
                    if (mTimeSyncLatch.getCount() != 0) {
                        WJLog.d(TAG, "Time Sync latch acquired");
                        mTimeSyncLatch.await(TIME_SYNC_WAIT_TIME_SEC, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    WJLog.e(TAG, "Time Sync latch was interrupted", e);
                    // Only interruption yields an error; a timeout completes normally.
                    return Completable.error(e);
                }
                return Completable.complete();
            }
        });
    }

    // Time Sync Intent filter containing Time set and Time Sync
    private IntentFilter getIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);     // Time set listener
        intentFilter.addAction(FIREOS_TIMESYNC_ACTION);           // Time Sync listener
        intentFilter.setPriority(999);
        return intentFilter;
    }

    /**
     * Keep this list in step with the actions added in getIntentFilter.
     */
    private boolean matchesTimeChangeOrSyncAction(final String action) {
        return new ArrayList<String>() {{
            add(Intent.ACTION_TIME_CHANGED);
            add(TimeSyncBroadcastReceiver.FIREOS_TIMESYNC_ACTION);
        }}.contains(action);
    }
}
