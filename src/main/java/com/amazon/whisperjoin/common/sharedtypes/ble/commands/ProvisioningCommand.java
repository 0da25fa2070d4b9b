/*
 * Carries one command between processes as a Parcelable. The UUID travels as its string form and
 * the argument as a byte array. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order.
 */
package com.amazon.whisperjoin.common.sharedtypes.ble.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;

import java.util.UUID;

/**
 * A command from a provisioner: the command's UUID and its serialized argument.
 */
public class ProvisioningCommand implements Parcelable {
    private final UUID mIdentifier;
    private final byte[] mData;

    /**
     * @param identifier the command UUID, one of {@link ProvisioningCommands} or a custom one
     * @param data the serialized argument; may be null
     */
    public ProvisioningCommand(UUID identifier, byte[] data) {
        mIdentifier = identifier;
        // Stored as given, not copied; getData returns the same array.
        mData = data;
    }

    private ProvisioningCommand(Parcel in) {
        String identifier = in.readString();
        // A null identifier is written as a null string and reads back as null. A malformed string
        // makes UUID.fromString throw IllegalArgumentException.
        mIdentifier = identifier == null ? null : UUID.fromString(identifier);
        // createByteArray gives null for an array written as null, so a null argument survives the
        // round trip.
        mData = in.createByteArray();
    }

    public UUID getIdentifier() {
        return mIdentifier;
    }

    public byte[] getData() {
        return mData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mIdentifier == null ? null : mIdentifier.toString());
        dest.writeByteArray(mData);
    }

    public static final Creator<ProvisioningCommand> CREATOR = new Creator<ProvisioningCommand>() {
        @Override
        public ProvisioningCommand createFromParcel(Parcel in) {
            return new ProvisioningCommand(in);
        }

        @Override
        public ProvisioningCommand[] newArray(int size) {
            return new ProvisioningCommand[size];
        }
    };

    @Override
    public String toString() {
        // Shows only the argument's length, 0 for null, not its bytes.
        return MoreObjects.toStringHelper(this)
                .add("identifier", mIdentifier)
                .add("dataLength", mData == null ? 0 : mData.length)
                .toString();
    }
}
