/*
 * Carries the outcome of a network sync token fetch, either a token or an error message, and can
 * be written to and rebuilt from an Android Parcel. The static factories set the success flag,
 * writeToParcel flattens it to an int indicator followed by one string, and CREATOR reads the same
 * two values back in that order.
 */
package com.amazon.whisperjoin.provisionableSDK.wifisyncauthtoken;

import android.os.Parcel;
import android.os.Parcelable;

public class FetchNetworkSyncTokenResponse implements Parcelable {
    private final boolean mSuccess;
    private final String mSyncToken;
    private final String mErrorMessage;

    private FetchNetworkSyncTokenResponse(final boolean success, final String syncToken, final String errorMessage) {
        mSuccess = success;
        mSyncToken = syncToken;
        mErrorMessage = errorMessage;
    }

    /**
     * Builds a successful response; the error message stays null.
     */
    public static FetchNetworkSyncTokenResponse fromString(final String syncToken) {
        return new FetchNetworkSyncTokenResponse(true, syncToken, null);
    }

    /**
     * Failure response holding only the exception's message, which is null if the exception has
     * none; after a parcel round trip it comes back as a fromErrorMessage response.
     */
    public static FetchNetworkSyncTokenResponse fromException(final Exception e) {
        return new FetchNetworkSyncTokenResponse(false, null, e.getMessage());
    }

    public static FetchNetworkSyncTokenResponse fromErrorMessage(final String errorMessage) {
        return new FetchNetworkSyncTokenResponse(false, null, errorMessage);
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getSyncToken() {
        return mSyncToken;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        if (dest == null) {
            throw new IllegalArgumentException("dest cannot be null.");
        }
        // Indicator 0 means success and is followed by the token; 1 means failure and is followed
        // by the error message, so only one of the two strings is written.
        if (mSuccess) {
            dest.writeInt(0);
            dest.writeString(mSyncToken);
        } else {
            dest.writeInt(1);
            dest.writeString(mErrorMessage);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FetchNetworkSyncTokenResponse> CREATOR = new Creator<FetchNetworkSyncTokenResponse>() {
        // Ignores the class loader and delegates to the single-argument version.
        public FetchNetworkSyncTokenResponse createFromParcel(final Parcel source, final ClassLoader loader) {
            return createFromParcel(source);
        }

        @Override
        public FetchNetworkSyncTokenResponse createFromParcel(final Parcel source) {
            if (source == null) {
                throw new IllegalArgumentException("source cannot be null.");
            }
            final int responseTypeIndicator = source.readInt();
            // Any value other than 0 is read as a failure, which covers the 1 written for
            // failures.
            if (responseTypeIndicator == 0) {
                return FetchNetworkSyncTokenResponse.fromString(source.readString());
            } else {
                return FetchNetworkSyncTokenResponse.fromErrorMessage(source.readString());
            }
        }

        @Override
        public FetchNetworkSyncTokenResponse[] newArray(final int size) {
            if (size < 0) {
                throw new IllegalArgumentException("size cannot be negative.");
            }
            return new FetchNetworkSyncTokenResponse[size];
        }
    };
}
