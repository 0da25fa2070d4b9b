package com.amazon.whisperjoin.provisionableSDK;

import android.util.SparseArray;

import com.amazon.whisperjoin.common.sharedtypes.ble.events.ProvisionableEvent;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.ProvisionableEventNotification;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.ProvisionableEvents;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Manages Event objects and their lifetimes based upon provisionableEvent duration values associated with
 * specific event UUIDs.
 */
public class ProvisionableEventManager {
    private static final String TAG = ProvisionableEventManager.class.getSimpleName();

    // Thread safety strategy: a single read/write lock guards both the supported event types
    // and the active events.  Reads take the read lock; creation/destruction takes the write lock.
    private final Map<UUID, Integer> mSupportedEvents = new HashMap<UUID, Integer>();
    /**
     * Keys are random ints and may be negative. SparseArray keeps them sorted, so each lookup is a
     * binary search.
     */
    private final SparseArray<ActiveEvent> mActiveEvents = new SparseArray<ActiveEvent>();
    private final ReadWriteLock mEventLock = new ReentrantReadWriteLock();

    // Utility class that stores all material data about an event
    private class ActiveEvent {
        private ProvisionableEvent mEvent;
        private ProvisionableEventNotification mNotification;

        private ActiveEvent(ProvisionableEvent event) {
            mEvent = event;
        }
    }

    // Manages deactivation of event objects
    private final Timer mDeactivationTimer;

    private class DeactivateEventTask extends TimerTask {
        private final int mKey;
        private DeactivateEventTask(int key) {
            mKey = key;
        }

        @Override
        public void run() {
            deactivateEvent(mKey);
        }
    }

    private final SecureRandom mRand = new SecureRandom();

    /**
     * Tasks scheduled on this caller-supplied timer take the write lock when they fire, so they
     * wait for any current lock holder. The two built-in event types get the fixed keys 0 and 1.
     */
    ProvisionableEventManager(Timer deactivationTimer) {
        mDeactivationTimer = deactivationTimer;

        // Register SDK specific events
        mSupportedEvents.put(ProvisionableEvents.PROVISIONING_COMMAND_INTERFACE_UPDATED_EVENT_UUID, 0);
        mSupportedEvents.put(ProvisionableEvents.PROVISIONING_EVENT_INTERFACE_UPDATED_EVENT_UUID, 1);
    }

    // Returns an unmodifiable copy of the current supported event map.
    public Map<UUID, Integer> getSupportedEvents() {
        mEventLock.readLock().lock();
        Map<UUID, Integer> copy;
        try {
            copy = Collections.unmodifiableMap(new HashMap<>(mSupportedEvents));
        } finally {
            mEventLock.readLock().unlock();
        }
        return copy;
    }

    // Returns true if an active event exists for the key and false otherwise
    public boolean hasActiveEvent(int key) {
        mEventLock.readLock().lock();
        try {
            // Deactivation only clears the event object, so this stays true after the duration has
            // passed.
            return mActiveEvents.get(key) != null;
        } finally {
            mEventLock.readLock().unlock();
        }
    }

    // Returns the provisionableEvent object the specified key is associated with.
    public ProvisionableEvent getEventObject(int key) {
        mEventLock.readLock().lock();
        try {
            ActiveEvent event = mActiveEvents.get(key);
            if (event == null) {
                throw new IllegalArgumentException("Active event associated with key=" + key + " does not exist.");
            }
            // Returns null once the event has been deactivated; no exception is thrown in that
            // case.
            return event.mEvent;
        } finally {
            mEventLock.readLock().unlock();
        }
    }

    /**
     * This also drops the two built-in event types, so postEvent rejects every event until types
     * are registered again. Timer tasks already scheduled still fire and then find no entry.
     */
    public void clearAll() {
        mEventLock.writeLock().lock();
        try {
            mSupportedEvents.clear();
            mActiveEvents.clear();
        } finally {
            mEventLock.writeLock().unlock();
        }
    }

    /**
     * Registers a provisionableEvent to be supported.  Throws exception if already registered.
     *
     * @param uuid event type to register
     * @return key assigned to the event type
     */
    public int registerEventType(UUID uuid) {
        mEventLock.writeLock().lock();
        try {
            if (uuid == null) {
                throw new IllegalArgumentException("uuid cannot be null.");
            } else if (mSupportedEvents.containsKey(uuid)) {
                throw new IllegalArgumentException("Event type is already registered.");
            }
            int key;
            // Keys come from the whole int range. The loop retries on any collision, including the
            // built-in keys 0 and 1. containsValue scans every value, so each try is linear in the
            // number of registered types.
            do {
                key = mRand.nextInt();
            } while (mSupportedEvents.containsValue(key));
            mSupportedEvents.put(uuid, key);
            return key;
        } finally {
            mEventLock.writeLock().unlock();
        }
    }

    /**
     * Associates a provisionableEvent to an active provisionableEvent notification object.  The
     * event is deactivated once the specified duration passes.  If the duration is zero, no
     * deactivation is scheduled.
     *
     * @param event event to post
     * @param duration time until the event is deactivated
     * @param units unit of the duration
     * @return notification object for the posted event
     */
    public ProvisionableEventNotification postEvent(ProvisionableEvent event, long duration, TimeUnit units) {

        mEventLock.writeLock().lock();
        try {
            // Checked under the lock, so the type cannot be cleared before its key is read below.
            if (event == null) {
                throw new IllegalArgumentException("event cannot be null.");
            } else if (!mSupportedEvents.containsKey(event.getUuid())) {
                throw new IllegalArgumentException("Unsupported event type.");
            } else if (duration < 0) {
                throw new IllegalArgumentException("duration cannot be negative.");
            }

            // Generate unique integer value to associate event and notification objects
            ActiveEvent activeEvent = new ActiveEvent(event);
            int key;
            do {
                key = mRand.nextInt();
            } while (mActiveEvents.get(key) != null);
            activeEvent.mNotification = new ProvisionableEventNotification(key, mSupportedEvents.get(event.getUuid()));
            mActiveEvents.put(key, activeEvent);

            if (duration > 0) {
                DeactivateEventTask task = new DeactivateEventTask(key);
                // toMillis saturates at Long.MAX_VALUE instead of overflowing, for example when
                // the duration is Long.MAX_VALUE days. A zero duration schedules nothing, so that
                // event stays active until clearAll.
                mDeactivationTimer.schedule(task, units.toMillis(duration));
            }
            return activeEvent.mNotification;
        } finally {
            mEventLock.writeLock().unlock();
        }
    }

    // Clears the provisionableEvent object of an active event.
    private void deactivateEvent(int key) {
        mEventLock.writeLock().lock();
        try {
            if (mActiveEvents.get(key) != null) {
                // the entry and its notification object stay in the table; only the event is dropped
                mActiveEvents.get(key).mEvent = null;
            }
        } finally {
            mEventLock.writeLock().unlock();
        }
    }
}
