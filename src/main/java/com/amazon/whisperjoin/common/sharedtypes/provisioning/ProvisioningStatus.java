/*
 * Immutable value pairing a session State with an insecure-mode flag, passed between Android
 * components as a Parcelable. writeToParcel writes the state's enum name and then the flag as an
 * int. The private Parcel constructor reads them back in the same order, and CREATOR calls that
 * constructor. toString shows both fields for logging.
 */
package com.amazon.whisperjoin.common.sharedtypes.provisioning;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;

/**
 * The state of the device's provisioning session, and whether the session allows the insecure
 * mode.
 */
public class ProvisioningStatus implements Parcelable {
    /** States of a provisioning session. */
    public enum State {
        PROVISIONING_SESSION_IDLE("No provisioning session"),
        WAITING_FOR_PROVISIONER("Advertising, waiting for a provisioner"),
        CONNECTED_TO_PROVISIONER("A provisioner is connected"),
        AUTHORIZING_PROVISIONER("Negotiating a secure session with the provisioner"),
        ACTIVELY_PROVISIONING("The provisioner is setting up the device"),
        PROVISIONING_COMPLETE("Provisioning completed"),
        PROVISIONING_TERMINATED("Provisioning terminated"),
        PROVISIONING_TIMEOUT("Provisioning timed out"),
        ADVERTISEMENT_TIMEOUT("Advertising timed out");

        private final String mDescription;

        State(String description) {
            mDescription = description;
        }

        /**
         * @return a description of the state
         */
        public String getString() {
            // This text is for display only. Parceling uses name() instead, so editing a
            // description does not affect parcels.
            return mDescription;
        }
    }

    private final State mProvisioningState;
    private final boolean mInsecureModeUsed;

    public ProvisioningStatus(State provisioningState, boolean insecureModeUsed) {
        mProvisioningState = provisioningState;
        mInsecureModeUsed = insecureModeUsed;
    }

    private ProvisioningStatus(Parcel in) {
        // Reading by name means that reordering constants is harmless, but renaming or removing
        // one makes valueOf throw IllegalArgumentException for parcels written with the old name.
        mProvisioningState = State.valueOf(in.readString());
        // Any nonzero int reads as true; the writer only ever writes 1 or 0.
        mInsecureModeUsed = in.readInt() != 0;
    }

    public State getProvisioningState() {
        return mProvisioningState;
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // name() on a null state throws NullPointerException, so a status built with a null state
        // cannot be parceled.
        dest.writeString(mProvisioningState.name());
        dest.writeInt(mInsecureModeUsed ? 1 : 0);
    }

    /**
     * Android finds this field by the name CREATOR when it unparcels the object, so the field must
     * stay public and static.
     */
    public static final Creator<ProvisioningStatus> CREATOR = new Creator<ProvisioningStatus>() {
        @Override
        public ProvisioningStatus createFromParcel(Parcel in) {
            return new ProvisioningStatus(in);
        }

        @Override
        public ProvisioningStatus[] newArray(int size) {
            return new ProvisioningStatus[size];
        }
    };

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("state", mProvisioningState)
                .add("insecureModeUsed", mInsecureModeUsed)
                .toString();
    }
}
