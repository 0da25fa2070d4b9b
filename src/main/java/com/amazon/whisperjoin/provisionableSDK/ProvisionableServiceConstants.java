/*
 * Defines the integer result, callback and error codes for the provisionable service, its
 * advertising states, and one Bluetooth-related constant.
 */
package com.amazon.whisperjoin.provisionableSDK;

/**
 * Constants for the Provisionable SDK.
 */
public class ProvisionableServiceConstants {
    /**
     * Operation result codes use the tens digit for the operation and the units digit for the
     * outcome, 1 meaning success: 41 is a successful session start, 43 a start rejected for bad
     * options.
     */
    public static final int REGISTER_CLIENT_SUCCEEDED = 11;
    public static final int REGISTER_CLIENT_FAILED_BAD_CLIENT = 12;

    public static final int UNREGISTER_CLIENT_SUCCEEDED = 21;
    public static final int UNREGISTER_CLIENT_FAILED_BAD_CLIENT = 22;

    public static final int START_PROVISIONING_SESSION_SUCCEEDED = 41;
    public static final int START_PROVISIONING_SESSION_FAILED_ALREADY_STARTED = 42;
    public static final int START_PROVISIONING_SESSION_FAILED_BAD_OPTIONS = 43;
    /**
     * The {@link ProvisionableService} tried to start a provisioning session without the radio enabled.
     */
    public static final int START_PROVISIONING_SESSION_FAILED_RADIO_NOT_ENABLED = 44;

    /**
     * The {@link ProvisionableService} tried to start a session without the client being registered.
     */
    public static final int START_PROVISIONING_SESSION_FAILED_NOT_REGISTERED = 45;

    /**
     * The {@link ProvisionableService} tried to start a ZTS session when the ZTS credentials are already registered.
     */
    public static final int START_PROVISIONING_SESSION_FAILED_ZTS_ALREADY_REGISTERED = 46;

    public static final int STOP_PROVISIONING_SESSION_SUCCEEDED = 51;
    public static final int STOP_PROVISIONING_SESSION_FAILED_NOT_STARTED = 52;

    public static final int REGISTER_AS_CUSTOM_COMMAND_HANDLER_SUCCEEDED = 81;
    public static final int REGISTER_AS_CUSTOM_COMMAND_HANDLER_FAILED_PROVISIONING_SERVICE_NOT_INITIALIZED = 82;
    public static final int REGISTER_AS_CUSTOM_COMMAND_HANDLER_FAILED_ALREADY_REGISTERED = 83;
    public static final int REGISTER_AS_CUSTOM_COMMAND_HANDLER_FAILED_INVALID_COMMAND = 84;

    public static final int UNREGISTER_AS_CUSTOM_COMMAND_HANDLER_SUCCEEDED = 91;
    public static final int UNREGISTER_AS_CUSTOM_COMMAND_HANDLER_FAILED_PROVISIONING_SERVICE_NOT_INITIALIZED = 92;
    public static final int UNREGISTER_AS_CUSTOM_COMMAND_HANDLER_FAILED_NOT_REGISTERED = 93;
    public static final int UNREGISTER_AS_CUSTOM_COMMAND_HANDLER_FAILED_INVALID_COMMAND = 94;

    //Method results
    public static final int NETWORK_SYNC_TOKEN_GENERATE_SUCCEEDED = 110;
    /**
     * The network sync token codes break that pattern: generate uses 110 to 112 and clear 113 to
     * 115, each in the order success, success with no update, error.
     */
    public static final int NETWORK_SYNC_TOKEN_GENERATE_SUCCEEDED_NO_UPDATE = 111;
    public static final int NETWORK_SYNC_TOKEN_GENERATE_ERROR = 112;

    public static final int NETWORK_SYNC_TOKEN_CLEAR_SUCCEEDED = 113;
    public static final int NETWORK_SYNC_TOKEN_CLEAR_SUCCEEDED_NO_UPDATE = 114;
    public static final int NETWORK_SYNC_TOKEN_CLEAR_ERROR = 115;

    //Callback details
    public static final int ADVERTISING_STATUS_UPDATED = 101;
    /**
     * Callback update codes sit at 101 to 106 without 103, and
     * RETRIEVE_PROVISIONING_SERVICE_STATUS_SUCCEEDED is 31, inside the operation codes' range.
     */
    public static final int PROVISIONING_SESSION_STATUS_UPDATED = 102;
    public static final int RETRIEVE_PROVISIONING_SERVICE_STATUS_SUCCEEDED = 31;
    public static final int WIFI_CONNECTION_UPDATED = 104;
    public static final int REGISTRATION_STATUS_UPDATED = 105;
    public static final int PROVISIONING_METHOD_UPDATED = 106;

    //ProvisionableService error conditions
    public static final int FATAL_ERROR_SERVICE_DISPOSED = -1;
    /**
     * Fatal errors are negative, so they never collide with the positive operation or callback
     * codes above.
     */
    public static final int FATAL_ERROR_INTERNAL_ERROR = -2;
    public static final int FATAL_ERROR_DESERIALIZATION_ERROR = -3;

    //Advertising error conditions
    public static final int ADVERTISING_FAILED_ALREADY_STARTED = -1;
    /**
     * Advertising failures reuse -1 to -3 from the fatal errors, so a negative code must be read
     * knowing which group it belongs to.
     */
    public static final int ADVERTISING_FAILED_DATA_TOO_LARGE = -2;
    public static final int ADVERTISING_FAILED_FEATURE_UNSUPPORTED = -3;
    public static final int ADVERTISING_FAILED_INTERNAL_ERROR = -4;
    public static final int ADVERTISING_FAILED_TOO_MANY_ADVERTISERS = -5;

    /**
     * Advertising states are 0 and 1 while every advertising failure is negative, so any negative
     * advertising value means failure.
     */
    public static final int ADVERTISING_STARTED = 0;
    public static final int ADVERTISING_STOPPED = 1;

    /**
     * Written in hexadecimal, it is the only constant here that is not a result, status or error
     * code.
     */
    public static final int AMAZON_MANUFACTUROR_BLUETOOTH_SIG_CODE = 0x0171;
}
