/*
 * Carries one command response between processes as a Parcelable. It is written as the identifier
 * string, the status int and the data array, in that order. The Parcel constructor reads the
 * fields back in the same order.
 */
package com.amazon.whisperjoin.common.sharedtypes.ble.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;

import java.util.UUID;

/**
 * The device's answer to a ProvisioningCommand: the command's UUID, a status (0 is success) and
 * an optional serialized result.
 */
public class ProvisioningCommandResponse implements Parcelable {
    private final UUID mIdentifier;
    private final int mStatus;
    private final byte[] mData;

    public ProvisioningCommandResponse(UUID identifier, int status) {
        // A response with no result data; the data stays null through parceling.
        this(identifier, status, null);
    }

    public ProvisioningCommandResponse(UUID identifier, int status, byte[] data) {
        mIdentifier = identifier;
        mStatus = status;
        mData = data;
    }

    private ProvisioningCommandResponse(Parcel in) {
        String identifier = in.readString();
        // A null identifier reads back as null. A malformed string throws IllegalArgumentException
        // from UUID.fromString.
        mIdentifier = identifier == null ? null : UUID.fromString(identifier);
        mStatus = in.readInt();
        // Must come after readInt to match writeToParcel; any other order would mix up the fields.
        mData = in.createByteArray();
    }

    public UUID getIdentifier() {
        return mIdentifier;
    }

    public int getStatus() {
        return mStatus;
    }

    public byte[] getData() {
        // Returns the stored array itself, not a copy.
        return mData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mIdentifier == null ? null : mIdentifier.toString());
        dest.writeInt(mStatus);
        dest.writeByteArray(mData);
    }

    public static final Creator<ProvisioningCommandResponse> CREATOR =
            new Creator<ProvisioningCommandResponse>() {
        @Override
        public ProvisioningCommandResponse createFromParcel(Parcel in) {
            return new ProvisioningCommandResponse(in);
        }

        @Override
        public ProvisioningCommandResponse[] newArray(int size) {
            return new ProvisioningCommandResponse[size];
        }
    };

    @Override
    public String toString() {
        // Shows only the status and the data length, 0 for null, not the data bytes.
        return MoreObjects.toStringHelper(this)
                .add("identifier", mIdentifier)
                .add("status", mStatus)
                .add("dataLength", mData == null ? 0 : mData.length)
                .toString();
    }
}
