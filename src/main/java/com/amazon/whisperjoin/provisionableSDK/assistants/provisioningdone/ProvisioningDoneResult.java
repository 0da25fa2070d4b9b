package com.amazon.whisperjoin.provisionableSDK.assistants.provisioningdone;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * This class is a model object that stores the result of the provisioning process.
 */
public class ProvisioningDoneResult implements Parcelable {
    /**
     * Parcelable requires this CREATOR. It reads through the private Parcel constructor, so that
     * constructor's read order must match writeToParcel.
     */
    public static final Creator<ProvisioningDoneResult> CREATOR = new Creator<ProvisioningDoneResult>() {
        @Override
        public ProvisioningDoneResult createFromParcel(Parcel in) {
            return new ProvisioningDoneResult(in);
        }

        @Override
        public ProvisioningDoneResult[] newArray(int size) {
            return new ProvisioningDoneResult[size];
        }
    };

    /** If the provisioning operation was successful */
    private final boolean mSuccessful;

    /** If the provisioning operation was a failure; what was the error code */
    private final Integer mErrorCode;

    /** If the provisioning operation was a failure; what was the error message */
    private final String mErrorMessage;

    /**
     * Provides an instance of {@link ProvisioningDoneResult} that describes a successful operation.
     */
    public static ProvisioningDoneResult success() {
        return new ProvisioningDoneResult(
                true,
                null,
                null);
    }

    /**
     * Provides an instance of {@link ProvisioningDoneResult} that describes a failed operation.
     *
     * @param errorCode - What went wrong in the provisioning process.
     * @param errorMessage - Additional detail that describes the failure.
     */
    public static ProvisioningDoneResult failure(int errorCode, String errorMessage) {
        // errorCode is autoboxed here, so a failure always has a non-null code. Only success()
        // leaves the code null.
        return new ProvisioningDoneResult(
                false,
                errorCode,
                errorMessage);
    }

    /**
     * Use the static {@link #success()} and {@link #failure(int, String)} method to instantiate
     */
    private ProvisioningDoneResult(boolean successful, Integer errorCode, String errorMessage) {
        mSuccessful = successful;
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    /**
     * Deserialize the object
     */
    private ProvisioningDoneResult(Parcel in) {
        // Fields are read in the order writeToParcel wrote them: the success flag, then a presence
        // flag and value for the code, then a presence flag and value for the message. Any flag
        // other than 1 reads as false or absent.
        mSuccessful = in.readInt() == 1;
        // For example, failure(5, null) is written as 0, 1, 5, 0, and reads back as code 5 with a
        // null message.
        mErrorCode = in.readInt() == 1 ? in.readInt() : null;
        mErrorMessage = in.readInt() == 1 ? in.readString() : null;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    public Integer getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("mSuccessful", mSuccessful)
                .add("mErrorCode", mErrorCode)
                .add("mErrorMessage", mErrorMessage)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ProvisioningDoneResult that = (ProvisioningDoneResult) o;

        // Objects.equal counts two nulls as equal, so any two success() results compare equal.
        return mSuccessful == that.mSuccessful
                && Objects.equal(mErrorCode, that.mErrorCode)
                && Objects.equal(mErrorMessage, that.mErrorMessage);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal results hash alike.
        return Objects.hashCode(mSuccessful, mErrorCode, mErrorMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is written as the int 1 or 0, which the constructor reads back with == 1.
        dest.writeInt(mSuccessful ? 1 : 0);

        // A presence flag comes before each nullable value so that null survives the round trip.
        // The guard also keeps a null Integer from being unboxed by writeInt.
        dest.writeInt(mErrorCode != null ? 1 : 0);
        if(mErrorCode != null) {
            dest.writeInt(mErrorCode);
        }

        dest.writeInt(mErrorMessage != null ? 1 : 0);
        if(mErrorMessage != null) {
            dest.writeString(mErrorMessage);
        }
    }
}
