package com.amazon.whisperjoin.provisionableSDK.assistants;

import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommands;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.configuration.ConfigurationKeySet;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.configuration.DataMap;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.locale.LocaleConfiguration;
import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.google.common.reflect.TypeToken;

import java.util.NoSuchElementException;

import org.apache.commons.lang.Validate;

/**
 * Keeps two maps. mDataMap holds the last received payload, and mConfiguration holds the applied
 * configuration. A Set Configuration command only stages data, and setConfigurationInDataMap
 * applies it.
 */
public class ConfigurationAssistant {
    private static final String TAG = ConfigurationAssistant.class.getSimpleName();
    private final Serializer mSerializer;
    private DataMap mConfiguration;
    private DataMap mDataMap;

    /**
     * Constructs a ConfigurationAssistant
     * @param serializer Serializer for data processing
     */
    public ConfigurationAssistant(Serializer serializer) {
        mSerializer = serializer;
        mConfiguration = new DataMap();
    }

    /**
     * Handles a Set Configuration command
     * @param data Set Configuration data
     * @return response to the command processing
     */
    public ProvisioningCommandResponse handleSetConfiguration(byte[] data) {
        // The staged map is replaced even when deserialization fails, leaving it null. That
        // failure answers with code 3.
        mDataMap = deserialize(data, TypeToken.of(DataMap.class));
        if(mDataMap == null) {
            return new ProvisioningCommandResponse(ProvisioningCommands.SET_CONFIGURATION_UUID,
                    3);
        }

        return  new ProvisioningCommandResponse(ProvisioningCommands.SET_CONFIGURATION_UUID,
                0);
    }

    /**
     * Sets the provisioners configuration using the data map
     * @return DataMap for the given configuration
     */
    public DataMap setConfigurationInDataMap() {
        // Replaces the applied configuration rather than merging into it. Expects a map staged by
        // a successful handleSetConfiguration.
        mConfiguration = new DataMap();
        mConfiguration.putAllValues(mDataMap);

        ConfigurationKeySet keySet = LocaleConfiguration.getConfigurationKeySet();
        // Log each locale configuration value
        for(String key : keySet.getKeySet()) {
            try {
                WJLog.d(TAG, key + ": " + mConfiguration.getStringValue(key));
            } catch (NoSuchElementException e) {
                WJLog.d(TAG, key + " not supported");
            }
        }

        // Returns the live map, not a copy.
        return mConfiguration;
    }

    /**
     * Handles a Get Configuration command
     * @return response to get configuration request
     */
    public ProvisioningCommandResponse handleGetConfiguration() {
        return  new ProvisioningCommandResponse(ProvisioningCommands.GET_CONFIGURATION_UUID,
                0, mSerializer.serialize(mConfiguration));
    }

    /**
     * Handles a Delete Configuration command
     * @return response to delete configuration request (always succeeds)
     */
    public ProvisioningCommandResponse handleDeleteConfiguration() {
        // Resets to an empty map rather than null, so later reads and serialization still have an
        // object.
        mConfiguration = new DataMap();
        return  new ProvisioningCommandResponse(ProvisioningCommands.DELETE_CONFIGURATION_UUID,
                0);
    }

    /**
     * Handles a Delete Configuration Set command
     * @param data Delete Configuration Set data
     * @return response to delete configuration request
     */
    public ProvisioningCommandResponse handleDeleteConfigurationSet(byte[] data) {
        ConfigurationKeySet keySet = deserialize(data, TypeToken.of(ConfigurationKeySet.class));
        // A payload that fails to deserialize answers with code 1 here, unlike the code 3 used by
        // handleSetConfiguration.
        if(keySet == null) {
            return  new ProvisioningCommandResponse(ProvisioningCommands.DELETE_CONFIGURATION_SET_UUID,
                    1);
        }

        // Removes keys from the applied configuration only. The staged mDataMap is untouched, so
        // calling setConfigurationInDataMap again restores them.
        for(String s : keySet.getKeySet()) {
            mConfiguration.removeValue(s);
        }

        return  new ProvisioningCommandResponse(ProvisioningCommands.DELETE_CONFIGURATION_SET_UUID,
                0);
    }

    /**
     * Gets the String value for the given key
     * @param key Key for the data
     * @return value for the given key, or null if there is none
     */
    public String getStringValueFromDataMap(String key) {
        // Validate.notEmpty throws IllegalArgumentException for a null or empty key.
        Validate.notEmpty(key, "Key can't be null or empty");
        String value = null;
        try {
            value = mConfiguration.getStringValue(key);
        } catch (NoSuchElementException e) {
            // No value associated with the key; leaving value as null
        }
        return value;
    }

    /**
     * Get function for the DataMap configuration
     * @return DataMap for the configuration
     */
    public DataMap getConfiguration() {
        // Returns the internal map itself, so changes made by the caller alter the stored
        // configuration.
        return mConfiguration;
    }
    
    /**
     * Deserialize data into a given data structure
     * @param data data to deserialize
     * @param typeToken type of the deserialize data
     * @param <T> data structure to deserialize to
     * @return the deserialized data
     */
    private <T> T deserialize(byte[] data, TypeToken<T> typeToken) {
        // Failures are logged and turned into null. Callers map null to an error response code.
        T result = null;
        try {
            result = mSerializer.deserialize(data, typeToken);
        } catch (Exception e) {
            WJLog.e(TAG, "Error deserializing payload for " + typeToken + ": " + e.getMessage());
        }

        return result;
    }
}
