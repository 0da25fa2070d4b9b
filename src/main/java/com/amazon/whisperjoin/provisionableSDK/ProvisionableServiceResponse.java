package com.amazon.whisperjoin.provisionableSDK;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>
 * Message used to provide a response to a request sent to the provisionable service.
 * </p>
 */
public class ProvisionableServiceResponse implements Parcelable {
    /**
     * Identifier of the first (and only) supported version of this structure.
     */
    private static final String VERSION_ONE_IDENTIFIER = "V1";

    /**
     * {@link Message} that explains the response that the service has returned.
     */
    private final Message mResponseMessage;

    /**
     * {@link String} that explains more detail about the {@link #mResponseMessage}.
     */
    private final String mErrorDescription;

    /**
     * Set the {@link #mErrorDescription} to a default value.
     *
     * @param message defines the {@link Message} that the service implementation will deliver
     *                as a response.
     */
    public ProvisionableServiceResponse(Message message) {
        // The error description defaults to the message's own description text. The message must
        // therefore be non-null, or this call throws a NullPointerException before the main
        // constructor runs.
        this(message, message.getString(), null);
    }

    /**
     * Set the {@link #mErrorDescription} to a value passed into the c'tor.
     *
     * @param message          defines the {@link Message} that the service implementation will deliver
     *                         as a response.
     * @param errorDescription defines the error description that the service implementation
     *                         will deliver as a response.
     */
    public ProvisionableServiceResponse(Message message, String errorDescription) {
        // The data bundle is passed as null, so the main constructor substitutes an empty Bundle.
        this(message, errorDescription, null);
    }

    /**
     * Set the {@link #mErrorDescription} to a default value.
     *
     * @param message defines the {@link Message} that the service implementation will deliver
     *                as a response.
     * @param data    defines the bundle of data that the service implementation will deliver
     *                as a response.
     */
    public ProvisionableServiceResponse(Message message, Bundle data) {
        // As in the single-argument form, the description comes from the message and a null
        // message throws here. A null data bundle is replaced with an empty one.
        this(message, message.getString(), data);
    }

    /**
     * Set the {@link #mErrorDescription} to a value passed into the c'tor.
     *
     * @param message          defines the {@link Message} that the service implementation will deliver
     *                         as a response.
     * @param errorDescription defines the error description that the service implementation
     *                         will deliver as a response.
     * @param data             defines the bundle of data that the service implementation will deliver
     *                         as a response.
     */
    public ProvisionableServiceResponse(Message message, String errorDescription, Bundle data) {
        // Every locally built instance carries the V1 identifier. The parcel constructor rejects
        // any other version, so mVersion is always V1 once an object exists.
        mVersion = VERSION_ONE_IDENTIFIER;
        this.mResponseMessage = message;
        this.mErrorDescription = errorDescription;
        // A null data bundle becomes an empty Bundle, so getData never returns null for locally
        // built instances. A non-null bundle is stored as given, not copied, so later changes by
        // the caller show through.
        mData = data == null ? new Bundle() : data;
    }

    /**
     * Method used to construct an instance of this class from a {@link Parcel}.
     *
     * @param dataToRead defines the {@link Parcel} that has been serialized with
     *                   an instance of this class.
     * @param loader     defines the {@link ClassLoader} used to deserialize parcelable objects.
     */
    public ProvisionableServiceResponse(Parcel dataToRead, ClassLoader loader) {
        // The null check comes before the first read, so a null parcel gives an
        // IllegalArgumentException rather than a NullPointerException.
        if (dataToRead == null) {
            throw new IllegalArgumentException("source cannot be null.");
        }

        // The version is the first value writeToParcel writes, so it must be read first; it
        // decides the layout of everything after it.
        mVersion = dataToRead.readString();

        // The fields must be read in the exact order writeToParcel writes them: message, error
        // description, bundle. Reordering either side shifts every later read onto the wrong
        // bytes.
        if (VERSION_ONE_IDENTIFIER.equals(mVersion)) {
            // The message is read through its own CREATOR, which reads a single int and maps it
            // with Message.fromInt. An unknown code throws, and the whole response fails to
            // deserialize.
            mResponseMessage = dataToRead.readParcelable(loader);
            // The error description may be null on the wire, since the two-argument and
            // three-argument constructors accept a null description.
            mErrorDescription = dataToRead.readString();
            // The loader is passed so that Parcelable values stored inside the bundle can be
            // resolved when they are unmarshalled.
            mData = dataToRead.readBundle(loader);
        } else {
            // Any version other than V1 is rejected instead of being read with the V1 layout.
            throw new IllegalArgumentException("Unknown version found in source.");
        }
    }

    /**
     * Version of this structure, set once at creation in c'tor.
     */
    private final String mVersion;

    /**
     * @return the {@link #mResponseMessage} of this structure.
     */
    public Message getResponseMessage() {
        return mResponseMessage;
    }

    /**
     * Data to be sent as a response with this {@link ProvisionableServiceResponse}.
     */
    private final Bundle mData;

    /**
     * @return defines the data that was stored in this response; an empty {@link Bundle}
     * if it was constructed without data.
     */
    public Bundle getData() {
        // The stored bundle itself is returned. Changes a caller makes to it are visible to every
        // holder of this response.
        return mData;
    }

    @Override
    public String toString() {
        // The data bundle and version are left out of the text. The message part prints its
        // description, because Message.toString returns the description rather than the constant
        // name.
        return "ProvisionableServiceResponse [message=" + mResponseMessage + ", error-description="
                + mErrorDescription + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            throw new IllegalArgumentException("dest cannot be null.");
        }

        // The version is written first and unconditionally, so the reader can choose the layout
        // before reading anything else.
        dest.writeString(mVersion);
        if (VERSION_ONE_IDENTIFIER.equals(mVersion)) {
            // The caller's flags are passed on to the message, whose writeToParcel ignores them
            // and writes only its int code.
            dest.writeParcelable(mResponseMessage, flags);
            dest.writeString(mErrorDescription);
            dest.writeBundle(mData);
        } else {
            // A writer only emits layouts it knows how to produce. Since mVersion is always V1,
            // this branch is reached only if a new version identifier is introduced without a
            // matching layout.
            throw new IllegalStateException("Unknown version used by PeripherServiceResponse.");
        }
    }

    /**
     * Used to deserialize instances of this class from {@link Parcel Parcels}.
     */
    public static final ClassLoaderCreator<ProvisionableServiceResponse> CREATOR = new ClassLoaderCreator<ProvisionableServiceResponse>() {

        // This is the single-argument path. It falls back to this class's own class loader for the
        // nested message and bundle.
        public ProvisionableServiceResponse createFromParcel(Parcel source) {
            if (source == null) {
                throw new IllegalArgumentException("source cannot be null.");
            }

            // This class's loader can resolve Message, but it may be unable to resolve custom
            // Parcelables held in the bundle. The two-argument overload lets the platform supply a
            // better loader.
            return new ProvisionableServiceResponse(source, ProvisionableServiceResponse.class.getClassLoader());
        }

        public ProvisionableServiceResponse[] newArray(int size) {
            // A negative size is reported as IllegalArgumentException instead of the
            // NegativeArraySizeException that array creation would throw.
            if (size < 0) {
                throw new IllegalArgumentException("size cannot be negative.");
            }

            return new ProvisionableServiceResponse[size];
        }

        // The platform calls this overload when a class loader is available, for example when
        // unparcelling nested inside another Parcelable.
        @Override
        public ProvisionableServiceResponse createFromParcel(Parcel source, ClassLoader loader) {
            if (source == null) {
                throw new IllegalArgumentException("source cannot be null.");
            }

            return new ProvisionableServiceResponse(source, loader);
        }
    };

    /**
     * <p>
     * Defines a set of messages that the provisionable service returns in
     * response to commands sent <b>INTO</b> it.
     * </p>
     */
    public static enum Message implements Parcelable {

        /**
         * <p>
         * Response indicating a fatal error has occurred because the service is disposed.
         * </p>
         */
        FATAL_ERROR_SERVICE_DISPOSED(-1, "Fatal error, service is disposed"),

        /**
         * <p>
         * Response indicating a fatal internal error has occurred.
         * </p>
         */
        FATAL_ERROR_INTERNAL_ERROR(-2, "Fatal error, internal error"),

        /**
         * <p>
         * Response indicating a fatal error has occurred during deserialization.
         * </p>
         */
        FATAL_ERROR_DESERIALIZATION_ERROR(-3, "Fatal error, deserialization error"),

        /**
         * <p>
         * Response indicating that the client has been successfully registered.
         * </p>
         */
        REGISTER_CLIENT_SUCCEEDED(11, "Register client succeeded"),

        /**
         * <p>
         * Response indicating that the client has failed to be successfully registered.
         * </p>
         */
        REGISTER_CLIENT_FAILED_BAD_CLIENT(12, "Register client failed, bad client"),

        /**
         * <p>
         * Response indicating that the client has been successfully unregistered.
         * </p>
         */
        UNREGISTER_CLIENT_SUCCEEDED(21, "Unregister client succeeded"),

        /**
         * <p>
         * Response indicating that the client has failed to be successfully unregistered.
         * </p>
         */
        UNREGISTER_CLIENT_FAILED_BAD_CLIENT(22, "Unregister client failed, bad client"),

        /**
         * <p>
         * Response indicating that provisioning service status has been successfully retrieved.
         * </p>
         */
        RETRIEVE_PROVISIONING_SERVICE_STATUS_SUCCEEDED(31, "Retrieve provisioning service status, succeeded"),

        /**
         * <p>
         * Response indicating that provisioning session has been successfully started.
         * </p>
         */
        START_PROVISIONING_SESSION_SUCCEEDED(41, "Start provisioning session succeeded"),

        /**
         * <p>
         * Response indicating that provisioning session has failed to be started
         * because it had already been initialized.
         * </p>
         */
        START_PROVISIONING_SESSION_FAILED_ALREADY_STARTED(42, "Start provisioning session failed, already initialized"),

        /**
         * <p>
         * Response indicating that provisioning session has failed to be started
         * because bad options were provided.
         * </p>
         */
        START_PROVISIONING_SESSION_FAILED_BAD_OPTIONS(43, "Start provisioning session failed, bad options"),

        /**
         * <p>
         * Response indicating that provisioning session has failed to be started
         * because radio is not enabled.
         * </p>
         */
        START_PROVISIONING_SESSION_FAILED_RADIO_NOT_ENABLED(44, "Start provisioning session failed, radio not enabled"),

        /**
         * <p>
         * Response indicating that distress provisioning session has failed to be started
         * because the device is not registered.
         * </p>
         */
        START_PROVISIONING_SESSION_FAILED_NOT_REGISTERED(45, "Start distress provisioning session failed, device not registered"),

        /**
         * <p>
         * Response indicating that ZTS provisioning session has failed to be started
         * because the device is already registered.
         * </p>
         */
        START_PROVISIONING_SESSION_FAILED_ZTS_ALREADY_REGISTERED(46, "Start ZTS provisioning session failed, device is registered"),

        /**
         * <p>
         * Response indicating that provisioning session has been successfully stopped.
         * </p>
         */
        STOP_PROVISIONING_SESSION_SUCCEEDED(51, "Stop provisioning session succeeded"),

        /**
         * <p>
         * Response indicating that provisioning session has failed to be stopped
         * because it wasn't initialized.
         * </p>
         */
        STOP_PROVISIONING_SESSION_FAILED_NOT_STARTED(52, "Stop provisioning session failed, it was not initialized"),

        /**
         * <p>
         * Response indicating that registering a client as a custom command handler has been successful.
         * </p>
         */
        REGISTER_AS_CUSTOM_COMMAND_HANDLER_SUCCEEDED(81, "Register as custom command handler succeeded"),

        /**
         * <p>
         * Response indicating that registering a client as a custom command handler has failed
         * because the provisioning service was not initialized.
         * </p>
         */
        REGISTER_AS_CUSTOM_COMMAND_HANDLER_FAILED_PROVISIONING_SERVICE_NOT_INITIALIZED(82, "Register as custom command handler failed, provisioning service not initialized"),

        /**
         * <p>
         * Response indicating that registering a client as a custom command handler has failed
         * because the client has already been registered as a custom command handler.
         * </p>
         */
        REGISTER_AS_CUSTOM_COMMAND_HANDLER_FAILED_ALREADY_REGISTERED(83, "Register as custom command handler failed, already registered"),

        /**
         * <p>
         * Response indicating that registering a client as a custom command handler has failed
         * because the command type was invalid.
         * </p>
         */
        REGISTER_AS_CUSTOM_COMMAND_HANDLER_FAILED_INVALID_COMMAND(84, "Register as custom command handler failed, invalid command"),

        /**
         * <p>
         * Response indicating that unregistering a client as a custom command handler has been successful.
         * </p>
         */
        UNREGISTER_AS_CUSTOM_COMMAND_HANDLER_SUCCEEDED(91, "Unregister as custom command handler succeeded"),

        /**
         * <p>
         * Response indicating that unregistering a client as a custom command handler has failed
         * because the provisioning service was not initialized.
         * </p>
         */
        UNREGISTER_AS_CUSTOM_COMMAND_HANDLER_FAILED_PROVISIONING_SERVICE_NOT_INITIALIZED(92, "Unregister as custom command handler failed, provisioning service not initialized"),

        /**
         * <p>
         * Response indicating that unregistering a client as a custom command handler has failed
         * because the client wasn't already registered as a custom command handler.
         * </p>
         */
        UNREGISTER_AS_CUSTOM_COMMAND_HANDLER_FAILED_NOT_REGISTERED(93, "Unregister as custom command handler failed, not registered"),

        /**
         * <p>
         * Response indicating that unregistering a client as a custom command handler has failed
         * because the command type was invalid.
         * </p>
         */
        UNREGISTER_AS_CUSTOM_COMMAND_HANDLER_FAILED_INVALID_COMMAND(94, "Unregister as custom command handler failed, invalid command"),

        /**
         * <p>
         * Response indicating that network sync token was successfully generated.
         * </p>
         */
        NETWORK_SYNC_TOKEN_GENERATE_SUCCEEDED(110, "Network sync token generate succeeded"),

        /**
         * <p>
         * Response indicating that network sync token was not generated due to an existing network sync token.
         * </p>
         */
        NETWORK_SYNC_TOKEN_GENERATE_SUCCEEDED_NO_UPDATE(111, "Network sync token already generated"),

        /**
         * <p>
         * Response indicating that network sync token was not generated due to an error during generation.
         * </p>
         */
        NETWORK_SYNC_TOKEN_GENERATE_ERROR(112, "Network sync token generate error"),

        /**
         * <p>
         * Response indicating that network sync token was successfully cleared.
         * </p>
         */
        NETWORK_SYNC_TOKEN_CLEAR_SUCCEEDED(113, "Network sync token clear succeeded"),

        /**
         * <p>
         * Response indicating that network sync token clear succeeded although no
         * network sync token existed.
         * </p>
         */
        NETWORK_SYNC_TOKEN_CLEAR_SUCCEEDED_NO_UPDATE(114, "Network sync token clear succeeded, no existing token"),

        /**
         * <p>
         * Response indicating that network sync token was not cleared due to an error during clearing.
         * </p>
         */
        NETWORK_SYNC_TOKEN_CLEAR_ERROR(115, "Network sync token clear error");

        /**
         * @param i the {@code int} value of the {@link Message} to retrieve.
         * @return the {@link Message} that is associated with
         * the input {@code int}.
         */
        public static Message fromInt(int i) {
            // This table must mirror the constructor values exactly. A constant added without a
            // case here can be written to a parcel but never read back. Codes are grouped in tens
            // per request type, with negatives for fatal errors; for example, 43 maps to
            // START_PROVISIONING_SESSION_FAILED_BAD_OPTIONS. Unused values such as 0, 13, 32 or
            // 100 fall through to the exception.
            switch (i) {
                case -3:
                    return FATAL_ERROR_DESERIALIZATION_ERROR;
                case -2:
                    return FATAL_ERROR_INTERNAL_ERROR;
                case -1:
                    return FATAL_ERROR_SERVICE_DISPOSED;
                case 11:
                    return REGISTER_CLIENT_SUCCEEDED;
                case 12:
                    return REGISTER_CLIENT_FAILED_BAD_CLIENT;
                case 21:
                    return UNREGISTER_CLIENT_SUCCEEDED;
                case 22:
                    return UNREGISTER_CLIENT_FAILED_BAD_CLIENT;
                case 31:
                    return RETRIEVE_PROVISIONING_SERVICE_STATUS_SUCCEEDED;
                case 41:
                    return START_PROVISIONING_SESSION_SUCCEEDED;
                case 42:
                    return START_PROVISIONING_SESSION_FAILED_ALREADY_STARTED;
                case 43:
                    return START_PROVISIONING_SESSION_FAILED_BAD_OPTIONS;
                case 44:
                    return START_PROVISIONING_SESSION_FAILED_RADIO_NOT_ENABLED;
                case 45:
                    return START_PROVISIONING_SESSION_FAILED_NOT_REGISTERED;
                case 46:
                    return START_PROVISIONING_SESSION_FAILED_ZTS_ALREADY_REGISTERED;
                case 51:
                    return STOP_PROVISIONING_SESSION_SUCCEEDED;
                case 52:
                    return STOP_PROVISIONING_SESSION_FAILED_NOT_STARTED;
                case 81:
                    return REGISTER_AS_CUSTOM_COMMAND_HANDLER_SUCCEEDED;
                case 82:
                    return REGISTER_AS_CUSTOM_COMMAND_HANDLER_FAILED_PROVISIONING_SERVICE_NOT_INITIALIZED;
                case 83:
                    return REGISTER_AS_CUSTOM_COMMAND_HANDLER_FAILED_ALREADY_REGISTERED;
                case 84:
                    return REGISTER_AS_CUSTOM_COMMAND_HANDLER_FAILED_INVALID_COMMAND;
                case 91:
                    return UNREGISTER_AS_CUSTOM_COMMAND_HANDLER_SUCCEEDED;
                case 92:
                    return UNREGISTER_AS_CUSTOM_COMMAND_HANDLER_FAILED_PROVISIONING_SERVICE_NOT_INITIALIZED;
                case 93:
                    return UNREGISTER_AS_CUSTOM_COMMAND_HANDLER_FAILED_NOT_REGISTERED;
                case 94:
                    return UNREGISTER_AS_CUSTOM_COMMAND_HANDLER_FAILED_INVALID_COMMAND;
                case 110:
                    return NETWORK_SYNC_TOKEN_GENERATE_SUCCEEDED;
                case 111:
                    return NETWORK_SYNC_TOKEN_GENERATE_SUCCEEDED_NO_UPDATE;
                case 112:
                    return NETWORK_SYNC_TOKEN_GENERATE_ERROR;
                case 113:
                    return NETWORK_SYNC_TOKEN_CLEAR_SUCCEEDED;
                case 114:
                    return NETWORK_SYNC_TOKEN_CLEAR_SUCCEEDED_NO_UPDATE;
                case 115:
                    return NETWORK_SYNC_TOKEN_CLEAR_ERROR;
                default:
                    // An unknown code throws rather than mapping to a fallback constant. Any
                    // parcel carrying a code this side does not know therefore fails to
                    // deserialize.
                    throw new IllegalArgumentException("Unknown ProvisionableServiceResponse.Message encountered.");
            }
        }

        /**
         * Constructs an instance of this object with the provided value and description.
         *
         * @param value       the {@code int} that is mapped to this {@link Message}.
         * @param description the description of this {@link Message}.
         */
        private Message(int value, String description) {
            // The value is the wire code, written by writeToParcel and read back by fromInt. Codes
            // must stay unique and must not change once peers depend on them.
            this.mValue = value;
            this.mDescription = description;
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
            return mDescription;
        }

        @Override
        public String toString() {
            // The description is returned instead of the constant name, so logs show the
            // human-readable text.
            return mDescription;
        }

        /**
         * {@link Integer value} associated with this instance.
         */
        private final int mValue;

        /**
         * {@link String description} associated with this instance.
         */
        private final String mDescription;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (dest == null) {
                throw new IllegalArgumentException("dest cannot be null.");
            }

            // Only the int code is written, not the ordinal or the name. Reordering or renaming
            // constants keeps the wire format intact, but changing a value does not.
            dest.writeInt(mValue);
        }

        /**
         * Used to deserialize instances of this enumeration from {@link Parcel Parcels}.
         */
        public static final Parcelable.Creator<Message> CREATOR = new Creator<Message>() {
            public Message createFromParcel(Parcel source) {
                if (source == null) {
                    throw new IllegalArgumentException("source cannot be null.");
                }

                // Exactly one int is read, matching the single int that writeToParcel writes.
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
