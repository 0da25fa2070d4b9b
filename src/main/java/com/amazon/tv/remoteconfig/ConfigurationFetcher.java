/*
 * Fetches one client's configuration from the remote service and reports the outcome to a
 * RemoteConfigSyncCallback. getRemoteConfiguration first checks connectivity, then picks a region,
 * looks up the Retrofit client for that region, builds the API proxy and enqueues an asynchronous
 * call keyed by the client id. A successful response body is saved through the ConfigurationStore
 * before success is reported, so the store already holds the new value when the callback fires.
 * Every other outcome is reported as an HTTPStatusCode failure.
 */
package com.amazon.tv.remoteconfig;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import com.amazon.tv.remoteconfig.model.ClientConfigurationsAPI;
import com.amazon.tv.remoteconfig.network.AccountManager;
import com.amazon.tv.remoteconfig.network.HTTPStatusCode;
import com.amazon.tv.remoteconfig.network.Region;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

import lombok.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

class ConfigurationFetcher {

    private static final String TAG = "ConfigurationFetcher";

    /**
     * One shared Gson instance serializes the header map on every fetch.
     */
    private static final Gson GSON = new Gson();

    private final ConfigurationStore configurationStore;
    private final AccountManager accountManager;
    private final Map<Region, Retrofit> retrofitClients;
    private final Context context;
    private final Handler handler;

    ConfigurationFetcher(@NonNull final ConfigurationStore configurationStore, @NonNull final AccountManager accountManager,
                         @NonNull final Map<Region, Retrofit> retrofitClients, @NonNull final Context context,
                         @NonNull final Handler handler) {
        this.configurationStore = configurationStore;
        this.accountManager = accountManager;
        this.retrofitClients = retrofitClients;
        this.context = context;
        this.handler = handler;
    }

    void getRemoteConfiguration(@NonNull final RemoteConfigClientParams remoteConfigClientParams,
                                @NonNull final RemoteConfigSyncCallback remoteConfigSyncCallback) {

        Log.i(TAG, "Trying to fetch remote configuration");

        // Offline requests fail fast without building a call; the failure is posted to the
        // handler, so it reaches the caller after this method returns rather than inline.
        if (!isNetworkConnected()) {
            Log.e(TAG, "Unable to connect to network");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    remoteConfigSyncCallback.onRemoteConfigSyncFailure(HTTPStatusCode.NETWORK_ERROR);
                }
            });
            return;
        }

        final String clientId = remoteConfigClientParams.getClientId();

        // A region set in the params wins; otherwise the account's region is used, so clients with
        // no region follow the account.
        final Region region = remoteConfigClientParams.getRegion() != null ? remoteConfigClientParams.getRegion() : accountManager.fetchRegion();

        // The Retrofit map is keyed by region, so each region has its own client and base
        // settings.
        final Retrofit retrofit = retrofitClients.get(region);

        final ClientConfigurationsAPI clientConfigurationsApi = retrofit.create(ClientConfigurationsAPI.class);

        Map<String, String> clientHeaderParams = remoteConfigClientParams.getClientHeaderParams();

        // Header params travel as one JSON string, e.g. {country=US} becomes {"country":"US"}; an
        // empty map from the builder becomes "{}", and only a null map gives a null header value.
        final String clientInfoHeader = clientHeaderParams == null ? null : GSON.toJson(clientHeaderParams);

        final Call<JsonObject> call = clientConfigurationsApi.getConfiguration(clientId, clientInfoHeader);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull final Call<JsonObject> call,
                                   @NonNull final Response<JsonObject> response) {

                if (response.isSuccessful()) {
                    // The whole JSON body is stored as text under the client id, replacing any
                    // earlier value, and success is signalled only after the store call.
                    configurationStore.storeConfiguration(remoteConfigClientParams, response.body().toString());
                    remoteConfigSyncCallback.onRemoteConfigSyncSuccess();
                } else {
                    final int statusCode = response.code();
                    // A non-2xx response carries its numeric code, for example 404, which is
                    // turned into an HTTPStatusCode.
                    remoteConfigSyncCallback.onRemoteConfigSyncFailure(HTTPStatusCode.fromInteger(statusCode));
                }
            }

            @Override
            public void onFailure(@NonNull final Call<JsonObject> call, @NonNull final Throwable throwable) {

                Log.e(TAG, "Sync failed due to exception", throwable);

                // Transport problems such as timeouts or dropped connections arrive as IOException
                // and map to IO_ERROR; any other throwable is reported as INTERNAL_SERVER_ERROR.
                if (throwable instanceof IOException) {
                    remoteConfigSyncCallback.onRemoteConfigSyncFailure(HTTPStatusCode.IO_ERROR);
                } else {
                    remoteConfigSyncCallback.onRemoteConfigSyncFailure(HTTPStatusCode.INTERNAL_SERVER_ERROR);
                }
            }
        });
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // disconnected.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }
}
