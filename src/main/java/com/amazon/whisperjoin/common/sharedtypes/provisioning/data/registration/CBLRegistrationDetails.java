/*
 * Describes where the device's code-based registration stands, optionally with an error message
 * and HTTP code, and carries that across processes as a Parcelable. The state is written by enum
 * name and read back with valueOf. The HTTP code is written as a boxed value so that null stays
 * null. writeToParcel and the reading constructor must keep the same order: state, message, code.
 */
package com.amazon.whisperjoin.common.sharedtypes.provisioning.data.registration;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;

/**
 * The state of the device's registration, with the error of a failed attempt.
 */
public class CBLRegistrationDetails implements Parcelable {
    /** States of the device's registration. */
    public enum State {
        /**
         * Parcels carry the constant's name, not its description or ordinal, so reordering
         * constants or changing descriptions does not change what is written.
         */
        NOT_REGISTERED("The device is not registered"),
        COMPLETING_REGISTRATION("Registering the device"),
        REGISTRATION_COMPLETE("The device is registered"),
        REGISTRATION_FAILED_TOKEN_INVALID("Registration failed: the code is invalid"),
        REGISTRATION_FAILED_TOKEN_EXPIRED("Registration failed: the code has expired"),
        REGISTRATION_FAILED_SERVER_NOT_REACHABLE("Registration failed: the server is not reachable"),
        REGISTRATION_FAILED_SERVER_ERROR("Registration failed: server error"),
        REGISTRATION_FAILED_OTHER("Registration failed");

        private final String mDescription;

        State(String description) {
            mDescription = description;
        }

        public String getDescription() {
            return mDescription;
        }
    }

    private final State mRegistrationState;
    private final String mErrorMessage;
    private final Integer mHttpCode;

    /**
     * Shorthand for a state with no error message and no HTTP code.
     */
    public CBLRegistrationDetails(State registrationState) {
        this(registrationState, null, null);
    }

    /**
     * @param registrationState the state
     * @param errorMessage the error of a failed attempt, or null
     * @param httpCode the error code of a failed attempt, or null
     */
    public CBLRegistrationDetails(State registrationState, String errorMessage, Integer httpCode) {
        mRegistrationState = registrationState;
        mErrorMessage = errorMessage;
        mHttpCode = httpCode;
    }

    private CBLRegistrationDetails(Parcel in) {
        // valueOf throws IllegalArgumentException if the name matches no constant; the state must
        // be non-null when written, since writeToParcel calls name() on it.
        mRegistrationState = State.valueOf(in.readString());
        mErrorMessage = in.readString();
        // readValue with the Integer class loader returns the boxed code, or null when writeValue
        // was given null.
        mHttpCode = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public State getRegistrationState() {
        return mRegistrationState;
    }

    public Integer getHttpCode() {
        return mHttpCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRegistrationState.name());
        dest.writeString(mErrorMessage);
        // writeValue tags the value's type, so both a null code and a number such as 401
        // round-trip unchanged.
        dest.writeValue(mHttpCode);
    }

    public static final Creator<CBLRegistrationDetails> CREATOR =
            new Creator<CBLRegistrationDetails>() {
        @Override
        public CBLRegistrationDetails createFromParcel(Parcel in) {
            return new CBLRegistrationDetails(in);
        }

        @Override
        public CBLRegistrationDetails[] newArray(int size) {
            return new CBLRegistrationDetails[size];
        }
    };

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("state", mRegistrationState)
                .add("errorMessage", mErrorMessage)
                .add("httpCode", mHttpCode)
                .toString();
    }
}
