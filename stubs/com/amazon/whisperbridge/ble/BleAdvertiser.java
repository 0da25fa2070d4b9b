/*
 * Replaces the outside BLE wrapper library (package com.amazon.whisperbridge.ble), which no
 * registry serves: a thin layer over android.bluetooth. Advertising through the platform's
 * BluetoothLeAdvertiser.
 */
package com.amazon.whisperbridge.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

/**
 * Starts and stops advertising and reports the platform's result as a {@link State}.
 */
public final class BleAdvertiser {

    /**
     * Told the outcome of a start.
     */
    public interface Callback {
        void onAdvertisingStateChanged(State newState);
    }

    /**
     * Outcome of a start: success or the platform's AdvertiseCallback failure.
     */
    public enum State {
        SUCCESS("Advertising started"),
        ADVERTISE_FAILED_ALREADY_STARTED("Advertising already started"),
        ADVERTISE_FAILED_DATA_TOO_LARGE("Advertise data too large"),
        ADVERTISE_FAILED_FEATURE_UNSUPPORTED("Advertising not supported"),
        ADVERTISE_FAILED_INTERNAL_ERROR("Advertising failed: internal error"),
        ADVERTISE_FAILED_TOO_MANY_ADVERTISERS("Advertising failed: too many advertisers");

        private final String mText;

        State(String text) {
            mText = text;
        }

        public String getString() {
            return mText;
        }

        static State fromErrorCode(int errorCode) {
            switch (errorCode) {
                case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                    return ADVERTISE_FAILED_ALREADY_STARTED;
                case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                    return ADVERTISE_FAILED_DATA_TOO_LARGE;
                case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                    return ADVERTISE_FAILED_FEATURE_UNSUPPORTED;
                case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                    return ADVERTISE_FAILED_TOO_MANY_ADVERTISERS;
                default:
                    return ADVERTISE_FAILED_INTERNAL_ERROR;
            }
        }
    }

    private final BluetoothLeAdvertiser mAdvertiser;
    private volatile Callback mCallback;

    /**
     * True from a start until a stop or a failed start.
     */
    private volatile boolean mAdvertising;

    /**
     * One platform callback for every start, so a second start without a stop is reported as
     * already started.
     */
    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            mCallback.onAdvertisingStateChanged(State.SUCCESS);
        }

        @Override
        public void onStartFailure(int errorCode) {
            State state = State.fromErrorCode(errorCode);
            if (state != State.ADVERTISE_FAILED_ALREADY_STARTED) {
                mAdvertising = false;
            }
            mCallback.onAdvertisingStateChanged(state);
        }
    };

    BleAdvertiser(BluetoothLeAdvertiser advertiser) {
        mAdvertiser = advertiser;
    }

    void start(Callback callback, AdvertiseSettings settings, AdvertiseData advertiseData,
               AdvertiseData scanResponse) {
        mCallback = callback;
        mAdvertising = true;
        mAdvertiser.startAdvertising(settings, advertiseData, scanResponse, mAdvertiseCallback);
    }

    void stop() {
        mAdvertising = false;
        mAdvertiser.stopAdvertising(mAdvertiseCallback);
    }

    boolean isAdvertising() {
        return mAdvertising;
    }
}
