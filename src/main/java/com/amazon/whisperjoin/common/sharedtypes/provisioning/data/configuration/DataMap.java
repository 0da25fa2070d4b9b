/*
 * A HashMap of string keys to string values that can be carried in a Parcel. The parcel format is
 * the pair count followed by alternating key and value strings. Values are read back with
 * getStringValue, which throws for an absent key instead of returning null.
 */
package com.amazon.whisperjoin.common.sharedtypes.provisioning.data.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Configuration values by key, such as "DSS.ReportUrl". Values are kept as strings; a boolean is
 * kept as "true" or "false".
 */
public class DataMap implements Parcelable {
    /**
     * Every constructor and setter writes into this single map; there is no other state.
     */
    private final Map<String, String> mValues = new HashMap<>();

    public DataMap() {
    }

    private DataMap(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // The key is read before the value because arguments are evaluated left to right,
            // which matches the order writeToParcel uses.
            mValues.put(in.readString(), in.readString());
        }
    }

    /**
     * Copies every value of another map into this one, replacing values of the same keys.
     */
    public void putAllValues(DataMap other) {
        // A shallow copy is enough because strings are immutable. A null other throws
        // NullPointerException.
        mValues.putAll(other.mValues);
    }

    public void putBooleanValue(String key, boolean value) {
        // For example, true is stored as the string "true".
        mValues.put(key, Boolean.toString(value));
    }

    /**
     * @return the value of the key
     * @throws NoSuchElementException if the key has no value
     */
    public String getStringValue(String key) {
        // Checking containsKey distinguishes an absent key from one stored with a null value; the
        // latter returns null instead of throwing.
        if (!mValues.containsKey(key)) {
            throw new NoSuchElementException("No value for key " + key);
        }
        return mValues.get(key);
    }

    public void removeValue(String key) {
        mValues.remove(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count is written first so the reader knows how many pairs follow. Pair order follows
        // the HashMap and is not fixed.
        dest.writeInt(mValues.size());
        for (Map.Entry<String, String> entry : mValues.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static final Creator<DataMap> CREATOR = new Creator<DataMap>() {
        @Override
        public DataMap createFromParcel(Parcel in) {
            return new DataMap(in);
        }

        @Override
        public DataMap[] newArray(int size) {
            return new DataMap[size];
        }
    };

    @Override
    public String toString() {
        // Uses the map's own format, for example DataMap{a=b}.
        return "DataMap" + mValues;
    }
}
