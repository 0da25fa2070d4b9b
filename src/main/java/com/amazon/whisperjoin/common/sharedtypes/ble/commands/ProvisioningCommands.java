/*
 * Lists the command identifiers a provisioner can send, plus one immutable set holding all of
 * them. The set covers discovery, Wi-Fi, registration, configuration, device details, completion
 * and trust commands, and its members are exactly the named constants. Peers must agree on each
 * value for a command to be recognized, so a value must not change once in use. A new command
 * needs both a constant and an entry in the set to be listed. ImmutableSet keeps the listed order
 * when iterated and rejects later changes.
 */
package com.amazon.whisperjoin.common.sharedtypes.ble.commands;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.UUID;

/**
 * UUIDs of the provisioning commands a provisioner may send.
 */
public final class ProvisioningCommands {
    /** Answers the UuidCollection of the bound commands. */
    public static final UUID RETRIEVE_SUPPORTED_COMMANDS_UUID =
            UUID.fromString("140aa77c-0afb-46fa-880c-d35072c078e6");

    /** Answers the ProvisionableEventTypeCollection of the supported events. */
    public static final UUID RETRIEVE_SUPPORTED_EVENTS_UUID =
            UUID.fromString("f0392339-1911-4d14-ad53-317f71fe54b2");

    /** Argument: the Integer key of an event notification; answers the event. */
    public static final UUID RETRIEVE_EVENT_OBJECT_UUID =
            UUID.fromString("46eee823-cce6-45f4-8bdf-93e16c19a084");

    /** Starts a Wi-Fi scan. */
    public static final UUID INITIATE_VISIBLE_NETWORK_SCAN_COMMAND_UUID =
            UUID.fromString("9db9c207-b1b5-4b83-b0a9-a40265f7106c");

    /** Answers the WifiScanResultCollection of the last scan. */
    public static final UUID GET_VISIBLE_NETWORKS_COMMAND_UUID =
            UUID.fromString("4c6cab6a-ad4f-418c-9328-77a02c9c77ed");

    /** Argument: a WifiConfiguration to save on the device. */
    public static final UUID SAVE_CONFIGURED_NETWORK_COMMAND_UUID =
            UUID.fromString("7142cd50-ca4a-4b76-ac63-ac82da04e4fe");

    /** Answers the current WifiConnectionDetails. */
    public static final UUID REFRESH_WIFI_CONNECTION_DETAILS_UUID =
            UUID.fromString("c88b55b7-b1a7-4e5b-bf52-c30629dacb10");

    /** Argument: the WifiNetwork to remove from the device. */
    public static final UUID DELETE_CONFIGURED_NETWORK_COMMAND_UUID =
            UUID.fromString("18d7f900-aabd-48e7-ba8b-95149430c4fb");

    /** Removes the networks saved by provisioners. */
    public static final UUID DELETE_ALL_CONFIGURED_NETWORKS_COMMAND_UUID =
            UUID.fromString("00b2de37-7b02-487f-b3f1-2b85e7ab1861");

    /** Argument: a CBLRegistrationRequest; registers the device. */
    public static final UUID REGISTER_WITH_CODE_BASED_LINKING =
            UUID.fromString("77628ef5-4a40-41a1-9150-26d5e319b489");

    /** Answers the current CBLRegistrationDetails. */
    public static final UUID REFRESH_CBL_REGISTRATION_DETAILS_UUID =
            UUID.fromString("56d5a5d1-6fa1-4a0c-960f-bb238c090cc3");

    /** Argument: a DataMap of configuration values. */
    public static final UUID SET_CONFIGURATION_UUID =
            UUID.fromString("9cb13b51-f2cd-4357-bf9e-2642022271cd");

    /** Answers the applied configuration DataMap. */
    public static final UUID GET_CONFIGURATION_UUID =
            UUID.fromString("a83c921a-8f2a-4093-ad7a-0119979601bd");

    /** Clears the applied configuration. */
    public static final UUID DELETE_CONFIGURATION_UUID =
            UUID.fromString("ea642ce7-7423-4ef7-a37a-a1369b50b433");

    /** Argument: a ConfigurationKeySet of keys to remove. */
    public static final UUID DELETE_CONFIGURATION_SET_UUID =
            UUID.fromString("2838590f-e5e5-47f8-be6d-7cd7308387e8");

    /** Answers the DeviceDetailsProtoData of the device. */
    public static final UUID GET_DEVICE_DETAILS_UUID =
            UUID.fromString("379f6c4f-9d17-49b7-90a1-7550996130ed");

    /** Tells the device the provisioner is done; the device completes setup. */
    public static final UUID PROVISIONING_COMPLETE_UUID =
            UUID.fromString("098a748e-d6e3-48a7-873d-69ce6c3449b0");

    /** Answers the ProvisioningFailure of a failed setup. */
    public static final UUID GET_PROVISIONING_FAILURE_CAUSE_UUID =
            UUID.fromString("ceb0e1d5-e576-42db-a594-8eecd3e66a73");

    /** Trust: ECDHE key exchange signed by the setup service. */
    public static final UUID AUTHENTICATED_ECDHE_COMMAND_UUID =
            UUID.fromString("049a9ba5-631b-4ed3-ba62-6c8997c67e6a");

    /** Trust: ECDHE key exchange, optionally signed. */
    public static final UUID UNAUTHENTICATED_ECDHE_COMMAND_UUID =
            UUID.fromString("3017f64b-44cc-485b-a06e-e5b4448c15b2");

    /** Trust: EC J-PAKE round 1. */
    public static final UUID JPAKE_ROUND1_COMMAND_UUID =
            UUID.fromString("d2e8790d-dbd2-4cae-adf4-3d4e6ce432e9");

    /** Trust: EC J-PAKE round 2. */
    public static final UUID JPAKE_ROUND2_COMMAND_UUID =
            UUID.fromString("c87d905b-967e-4661-97c4-c595eb9fec13");

    /** Trust: EC J-PAKE round 3. */
    public static final UUID JPAKE_ROUND3_COMMAND_UUID =
            UUID.fromString("3d8723d3-baf4-44b1-94d9-2dcab59c6ff6");

    /** Trust: certificate validation after EC J-PAKE. */
    public static final UUID JPAKE_CERT_VALIDATION_COMMAND_UUID =
            UUID.fromString("2f159564-0d1f-4a66-8d60-b74c270a0e3b");

    /**
     * Every command above, the trust commands included: the transport routes only bound
     * commands and answers any other with status 2.
     */
    public static final Set<UUID> PROVISIONING_COMMANDS = ImmutableSet.of(
            RETRIEVE_SUPPORTED_COMMANDS_UUID,
            RETRIEVE_SUPPORTED_EVENTS_UUID,
            RETRIEVE_EVENT_OBJECT_UUID,
            INITIATE_VISIBLE_NETWORK_SCAN_COMMAND_UUID,
            GET_VISIBLE_NETWORKS_COMMAND_UUID,
            SAVE_CONFIGURED_NETWORK_COMMAND_UUID,
            REFRESH_WIFI_CONNECTION_DETAILS_UUID,
            DELETE_CONFIGURED_NETWORK_COMMAND_UUID,
            DELETE_ALL_CONFIGURED_NETWORKS_COMMAND_UUID,
            REGISTER_WITH_CODE_BASED_LINKING,
            REFRESH_CBL_REGISTRATION_DETAILS_UUID,
            SET_CONFIGURATION_UUID,
            GET_CONFIGURATION_UUID,
            DELETE_CONFIGURATION_UUID,
            DELETE_CONFIGURATION_SET_UUID,
            GET_DEVICE_DETAILS_UUID,
            PROVISIONING_COMPLETE_UUID,
            GET_PROVISIONING_FAILURE_CAUSE_UUID,
            AUTHENTICATED_ECDHE_COMMAND_UUID,
            UNAUTHENTICATED_ECDHE_COMMAND_UUID,
            JPAKE_ROUND1_COMMAND_UUID,
            JPAKE_ROUND2_COMMAND_UUID,
            JPAKE_ROUND3_COMMAND_UUID,
            JPAKE_CERT_VALIDATION_COMMAND_UUID);

    /**
     * No instances; the class only holds constants.
     */
    private ProvisioningCommands() {
    }
}
