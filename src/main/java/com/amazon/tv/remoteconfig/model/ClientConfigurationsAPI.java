package com.amazon.tv.remoteconfig.model;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

/**
 * The remote config server's API: one client's configuration document by its client id.
 */
public interface ClientConfigurationsAPI {

    /**
     * @param clientInfo JSON of the client's header params; no header is sent when null.
     */
    @GET("configurations/{clientId}")
    Call<JsonObject> getConfiguration(@Path("clientId") String clientId,
                                      @Header("x-amz-client-info") String clientInfo);
}
