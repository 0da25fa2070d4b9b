/*
 * Reports the SSID, security and state of the device's Wi-Fi connection and carries them across
 * processes as a Parcelable, writing each enum by name. State lists connection outcomes with
 * numeric values. getProvisioningError reduces a state to the ProvisioningError whose number the
 * device advertises, giving NONE for states that are progress or success. writeToParcel and the
 * reading constructor must keep the order SSID, security, state.
 */
package com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;

/**
 * The state of the device's connection to a Wi-Fi network.
 */
public class WifiConnectionDetails implements Parcelable {
    /** States of a Wi-Fi connection. */
    public enum State {
        /**
         * Values run from 0 to 9 in declaration order but are set explicitly rather than taken
         * from ordinal(), so a new constant needs its own value.
         */
        INITIATING_CONNECTION_ATTEMPT(0, "Starting a connection attempt"),
        CONNECTING(1, "Connecting"),
        ASSOCIATED(2, "Associated with the access point"),
        CONNECTED(3, "Connected, with internet access"),
        DISCONNECTED(4, "Disconnected"),
        CONNECTED_BEHIND_CAPTIVE_PORTAL(5, "Connected behind a captive portal"),
        CONNECTED_LIMITED_CONNECTIVITY(6, "Connected without internet access"),
        CONNECTION_FAILED_PSK_AUTHENTICATION(7, "Connection failed: wrong password"),
        CONNECTION_FAILED_INTERNAL_ERROR(8, "Connection failed: internal error"),
        CONNECTION_FAILED_AP_NOT_FOUND(9, "Connection failed: access point not found");

        private final int mValue;
        private final String mDescription;

        State(int value, String description) {
            mValue = value;
            mDescription = description;
        }

        public int getValue() {
            return mValue;
        }

        public String getDescription() {
            return mDescription;
        }

        /**
         * @param state a connection state
         * @return the provisioning error the state stands for, NONE for a state that is no error
         */
        public static ProvisioningError getProvisioningError(State state) {
            // The state must be non-null, since a switch on null throws NullPointerException. The
            // four states from INITIATING_CONNECTION_ATTEMPT to CONNECTED fall to the default and
            // give NONE; for example, CONNECTION_FAILED_AP_NOT_FOUND gives AP_NOT_FOUND, number 2.
            switch (state) {
                case DISCONNECTED:
                    return ProvisioningError.DISCONNECTED;
                case CONNECTED_BEHIND_CAPTIVE_PORTAL:
                    return ProvisioningError.CAPTIVE_PORTAL;
                case CONNECTED_LIMITED_CONNECTIVITY:
                    return ProvisioningError.LIMITED_CONNECTIVITY;
                case CONNECTION_FAILED_PSK_AUTHENTICATION:
                    return ProvisioningError.PSK_AUTHENTICATION_FAILED;
                case CONNECTION_FAILED_INTERNAL_ERROR:
                    return ProvisioningError.INTERNAL_ERROR;
                case CONNECTION_FAILED_AP_NOT_FOUND:
                    return ProvisioningError.AP_NOT_FOUND;
                default:
                    return ProvisioningError.NONE;
            }
        }
    }

    /** Why the device needs provisioning; the number is sent in the distress advertisement. */
    public enum ProvisioningError {
        /**
         * Numbers 0 to 6 are set explicitly, not taken from the ordinal; NONE, 0, marks a device
         * with no connection problem.
         */
        NONE(0),
        PSK_AUTHENTICATION_FAILED(1),
        AP_NOT_FOUND(2),
        INTERNAL_ERROR(3),
        CAPTIVE_PORTAL(4),
        LIMITED_CONNECTIVITY(5),
        DISCONNECTED(6);

        private final int mNumber;

        ProvisioningError(int number) {
            mNumber = number;
        }

        public int getNumber() {
            return mNumber;
        }
    }

    private final String mSsid;
    private final WifiKeyManagement mKeyManagement;
    private final State mConnectionState;

    /**
     * @param ssid the network's SSID
     * @param keyManagement the network's security
     * @param connectionState the state of the connection
     */
    public WifiConnectionDetails(String ssid, WifiKeyManagement keyManagement,
                                 State connectionState) {
        mSsid = ssid;
        mKeyManagement = keyManagement;
        mConnectionState = connectionState;
    }

    private WifiConnectionDetails(Parcel in) {
        mSsid = in.readString();
        // Both enums are read by name with valueOf, which throws IllegalArgumentException for a
        // name that matches no constant.
        mKeyManagement = WifiKeyManagement.valueOf(in.readString());
        mConnectionState = State.valueOf(in.readString());
    }

    public String getSsid() {
        return mSsid;
    }

    public State getConnectionState() {
        return mConnectionState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The SSID may be null because writeString accepts it, but the security and state must be
        // non-null because name() is called on them.
        dest.writeString(mSsid);
        dest.writeString(mKeyManagement.name());
        dest.writeString(mConnectionState.name());
    }

    public static final Creator<WifiConnectionDetails> CREATOR =
            new Creator<WifiConnectionDetails>() {
        @Override
        public WifiConnectionDetails createFromParcel(Parcel in) {
            return new WifiConnectionDetails(in);
        }

        @Override
        public WifiConnectionDetails[] newArray(int size) {
            return new WifiConnectionDetails[size];
        }
    };

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("ssid", mSsid)
                .add("keyManagement", mKeyManagement)
                .add("connectionState", mConnectionState)
                .toString();
    }
}
