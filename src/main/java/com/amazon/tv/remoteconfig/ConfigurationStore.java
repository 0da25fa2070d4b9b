/*
 * Keeps each client's configuration as a string in SharedPreferences, keyed by client id, so one
 * client's write never touches another client's entry.
 */
package com.amazon.tv.remoteconfig;

import android.content.SharedPreferences;

import lombok.NonNull;

public class ConfigurationStore {

    private final SharedPreferences sharedPreferences;

    ConfigurationStore(@NonNull final SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    void storeConfiguration(@NonNull final RemoteConfigClientParams remoteConfigClientParams,
                            @NonNull final String clientConfiguration) {

        final String clientId = remoteConfigClientParams.getClientId();

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following retrieve sees the new value.
        this.sharedPreferences.edit()
                .putString(clientId, clientConfiguration)
                .apply();
    }

    String retrieveConfiguration(@NonNull final RemoteConfigClientParams remoteConfigClientParams) {

        final String clientId = remoteConfigClientParams.getClientId();

        // Returns null when nothing has been stored yet for this client id.
        return this.sharedPreferences.getString(clientId, null);
    }
}
