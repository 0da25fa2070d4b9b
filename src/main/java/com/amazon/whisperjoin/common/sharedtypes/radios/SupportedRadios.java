/*
 * Names the radios a provisioning session can use and passes one between processes as a Parcelable
 * by writing the constant's name.
 */
package com.amazon.whisperjoin.common.sharedtypes.radios;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The radios a provisioning session can use.
 */
public enum SupportedRadios implements Parcelable {
    BLE,
    UNKNOWN;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name, not the ordinal, is written, so reading depends only on the constant names and
        // not on their order.
        dest.writeString(name());
    }

    public static final Creator<SupportedRadios> CREATOR = new Creator<SupportedRadios>() {
        @Override
        public SupportedRadios createFromParcel(Parcel in) {
            // valueOf throws IllegalArgumentException if the parcel holds a name that matches no
            // constant.
            return SupportedRadios.valueOf(in.readString());
        }

        @Override
        public SupportedRadios[] newArray(int size) {
            return new SupportedRadios[size];
        }
    };
}
