/*
 * Stand-in for the Device Setup Service's HTTP interface (cloud service no registry serves), as
 * the stand-in server (standin.StandInServer) answers it.
 */
package com.amazon.whisperjoin.devicesetupserviceandroidclient.internal.retrofit;

import com.amazon.whisperjoin.devicesetupserviceandroidclient.data.GetWiFiSyncAuthTokenRequest;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.data.GetWiFiSyncAuthTokenResponse;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.data.ReportEventRequest;

import io.reactivex.Completable;
import io.reactivex.Single;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

interface DSSApi {
    @POST("v1/getWiFiSyncAuthToken")
    Single<Response<GetWiFiSyncAuthTokenResponse>> getWiFiSyncAuthToken(
            @Body GetWiFiSyncAuthTokenRequest request);

    @POST("v1/reportEvent")
    Completable reportEvent(@Body ReportEventRequest request);
}
