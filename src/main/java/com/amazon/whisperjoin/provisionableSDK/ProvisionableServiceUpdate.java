package com.amazon.whisperjoin.provisionableSDK;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>
 * Message used to provide an update to clients of the provisionable service.
 * </p>
 */
public class ProvisionableServiceUpdate implements Parcelable {
    /**
     * Identifier of the first (and only) supported version of this structure.
     */
    private static final String VERSION_ONE_IDENTIFIER = "V1";

    /**
     * Version of this structure, set once at creation in c'tor.
     */
    private final String mVersion;

    /**
     * Input {@link Message} that reflects the message that was
     * sent by the provisionable service.
     */
    private final Message mUpdateMessage;

    /**
     * Data sent with this update.
     */
    private final Bundle mData;

    /**
     * @return the {@link #mVersion} of this structure.
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * @return the {@link #mUpdateMessage} of this structure.
     */
    public Message getUpdateMessage() {
        return mUpdateMessage;
    }

    /**
     * @return defines the data that was stored in this update; an empty {@link Bundle}
     * if it was constructed without data.
     */
    public Bundle getData() {
        return mData;
    }

    @Override
    public String toString() {
        // Only the message description is shown; the version and data bundle are left out.
        return "ProvisionableServiceUpdate [mMessage=" + mUpdateMessage + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @param message defines the {@link Message} that the {@link ProvisionableService} implementation will deliver
     *                as an update.
     */
    public ProvisionableServiceUpdate(Message message) {
        // A null data bundle is replaced with an empty Bundle by the two-argument constructor.
        this(message, null);
    }

    /**
     * @param message defines the {@link Message} that the {@link ProvisionableService} implementation will deliver
     *                as an update.
     * @param data    defines the bundle of data that the {@link ProvisionableService} implementation will deliver
     *                as an update.
     */
    public ProvisionableServiceUpdate(Message message, Bundle data) {
        this.mVersion = VERSION_ONE_IDENTIFIER;
        this.mUpdateMessage = message;
        // A null data bundle becomes an empty Bundle, so getData never returns null for locally
        // built instances. A non-null bundle is stored as given, not copied.
        this.mData = data == null ? new Bundle() : data;
    }

    /**
     * Method used to construct an instance of this class from a {@link Parcel}.
     *
     * @param dataToRead defines the {@link Parcel} that has been serialized with
     *                   an instance of this class.
     * @param loader     defines the {@link ClassLoader} that can be used to deserialize parcelable objects.
     */
    public ProvisionableServiceUpdate(Parcel dataToRead, ClassLoader loader) {
        // This constructor does not check for a null parcel itself. Both CREATOR paths check for
        // null before calling it; a direct call with null throws a NullPointerException here.
        mVersion = dataToRead.readString();

        // The layout must mirror writeToParcel: version, then message, then bundle. Unlike the
        // response class, there is no error description field.
        if (VERSION_ONE_IDENTIFIER.equals(mVersion)) {
            // The message is read through its own CREATOR, which maps a single int with
            // Message.fromInt. An unknown code throws and fails the whole update.
            mUpdateMessage = dataToRead.readParcelable(loader);
            // The loader lets Parcelable values inside the bundle be resolved.
            mData = dataToRead.readBundle(loader);
        } else {
            // Any version other than V1 is rejected instead of being read with the V1 layout.
            throw new IllegalArgumentException("Unknown version found in source.");
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            throw new IllegalArgumentException("dest cannot be null.");
        }

        // The version is written first so the reader can pick the layout before reading the rest.
        dest.writeString(mVersion);
        if (VERSION_ONE_IDENTIFIER.equals(mVersion)) {
            // Flags are passed as 0 rather than forwarded. Message.writeToParcel ignores flags and
            // writes only its int code, so the output is the same either way.
            dest.writeParcelable(mUpdateMessage, 0);
            dest.writeBundle(mData);
        } else {
            throw new IllegalStateException("Unknown version used by ProvisionableServiceUpdate.");
        }
    }

    /**
     * Used to deserialize instances of this class from {@link Parcel Parcels}.
     */
    public static final ClassLoaderCreator<ProvisionableServiceUpdate> CREATOR = new ClassLoaderCreator<ProvisionableServiceUpdate>() {
        // The platform calls this overload when it has a class loader to offer, so custom
        // Parcelables in the bundle can be resolved.
        public ProvisionableServiceUpdate createFromParcel(Parcel source, ClassLoader loader) {
            if (source == null) {
                throw new IllegalArgumentException("source cannot be null.");
            }

            return new ProvisionableServiceUpdate(source, loader);
        }

        public ProvisionableServiceUpdate createFromParcel(Parcel source) {
            if (source == null) {
                throw new IllegalArgumentException("source cannot be null.");
            }

            // Without a supplied loader, this class's own loader is used for both the nested
            // message and the bundle.
            return new ProvisionableServiceUpdate(source,
                                                  ProvisionableServiceUpdate.class.getClassLoader());
        }

        // A negative size is reported as IllegalArgumentException instead of the
        // NegativeArraySizeException that array creation would throw.
        public ProvisionableServiceUpdate[] newArray(int size) {
            if (size < 0) {
                throw new IllegalArgumentException("size cannot be negative.");
            }

            return new ProvisionableServiceUpdate[size];
        }
    };

    /**
     * <p>
     * Defines a set of messages that may be sent by the provisionable service.
     * The {@link Message Message(s)} in this enumeration define asynchronous results that
     * are returned from the service.
     * </p>
     */
    public static enum Message implements Parcelable {
        /**
         * <p>
         * Message indicating that the advertising status has changed.
         * </p>
         */
        ADVERTISING_STATUS_UPDATED(101, "Advertising Status Updated"),

        /**
         * <p>
         * Message indicating that the provisioning session status has changed.
         * </p>
         */
        PROVISIONING_SESSION_STATUS_UPDATED(102, "Provisioning Session Status Updated"),

        /**
         * <p>
         * Message indicating that the Wifi Connection has been updated.
         * </p>
         */
        WIFI_CONNECTION_UPDATED(104, "Wifi Connection Updated"),

        /**
         * <p>
         * Message indicating that the device has updated its registration status.
         * </p>
         */
        REGISTRATION_STATUS_UPDATED(105, "Registration Status Updated"),

        /**
         * <p>
         * Message indicating that the provisioning method has changed.
         * </p>
         */
        PROVISIONING_METHOD_UPDATED(106, "Provisioning method Updated");

        /**
         * @param i the {@code int} value of the {@link Message} to retrieve.
         * @return the {@link Message} that is associated with
         * the input {@code int}.
         */
        public static Message fromInt(int i) {
            // This table must list every constant's value. 103 is not assigned, so it throws like
            // any other unknown code. A constant added without a case here can be written but
            // never read back.
            switch (i) {
                case 101:
                    return ADVERTISING_STATUS_UPDATED;
                case 102:
                    return PROVISIONING_SESSION_STATUS_UPDATED;
                case 104:
                    return WIFI_CONNECTION_UPDATED;
                case 105:
                    return REGISTRATION_STATUS_UPDATED;
                case 106:
                    return PROVISIONING_METHOD_UPDATED;
                default:
                    throw new IllegalArgumentException("Unknown ProvisionableServiceUpdate.Message encountered.");
            }
        }

        /**
         * Constructs an instance of this object with the provided value and description.
         *
         * @param value  the {@code int} that is mapped to this {@link Message}.
         * @param string the description of this {@link Message}.
         */
        private Message(int value, String string) {
            this.mValue = value;
            this.mString = string;
        }

        /**
         * @return the {@code int} representation of this {@link Message}.
         */
        public int getValue() {
            return mValue;
        }

        /**
         * @return the {@link String} representation of this {@link Message}.
         */
        public String getString() {
            return mString;
        }

        @Override
        public String toString() {
            return mString;
        }

        /**
         * {@link Integer value} associated with this instance.
         */
        private final int mValue;

        /**
         * {@link String value} associated with this instance.
         */
        private final String mString;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (dest == null) {
                throw new IllegalArgumentException("source cannot be null.");
            }

            // Only the int code goes on the wire. Constants may be reordered freely, but changing
            // a value breaks compatibility with peers.
            dest.writeInt(mValue);
        }

        /**
         * Used to deserialize instances of this enumeration from {@link Parcel Parcels}.
         */
        public static final Creator<Message> CREATOR = new Creator<Message>() {
            public Message createFromParcel(Parcel source) {
                if (source == null) {
                    throw new IllegalArgumentException("source cannot be null.");
                }

                return Message.fromInt(source.readInt());
            }

            public Message[] newArray(int size) {
                if (size < 0) {
                    throw new IllegalArgumentException("size cannot be negative.");
                }

                return new Message[size];
            }
        };
    }
}
