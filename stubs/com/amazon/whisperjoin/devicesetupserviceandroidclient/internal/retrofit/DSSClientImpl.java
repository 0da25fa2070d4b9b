/*
 * Stand-in for the Device Setup Service client library's implementation (cloud-service client no
 * registry serves): JSON over HTTP with Retrofit to the configured base URL.
 */
package com.amazon.whisperjoin.devicesetupserviceandroidclient.internal.retrofit;

import android.content.Context;

import com.amazon.whisperjoin.devicesetupserviceandroidclient.DSSClient;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.data.GetWiFiSyncAuthTokenRequest;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.data.GetWiFiSyncAuthTokenResponse;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.data.ReportEventRequest;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.error.DSSClientError;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.error.DSSServiceError;
import com.google.common.primitives.Longs;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import io.reactivex.Completable;
import io.reactivex.Single;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Calls the service synchronously on the subscribing thread. Every failure ends in a
 * {@link DSSClientError}; an error answer of the service is its {@link DSSServiceError} cause.
 */
public final class DSSClientImpl implements DSSClient {
    private volatile DSSApi mDssApi;

    private DSSClientImpl(final DSSServiceConfiguration configuration) {
        setDssApi(configuration);
    }

    /**
     * @param context the caller's context (the HTTP client needs nothing from it)
     * @param configuration the service stage to talk to
     */
    public static DSSClient create(final Context context,
                                   final DSSServiceConfiguration configuration) {
        return new DSSClientImpl(configuration);
    }

    @Override
    public void setDssApi(final DSSServiceConfiguration configuration) {
        final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        if (configuration.isLogHttpBodies()) {
            final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            httpClient.addInterceptor(logging);
        }
        mDssApi = new Retrofit.Builder()
                .baseUrl(configuration.getBaseUrl())
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(DSSApi.class);
    }

    @Override
    public Single<GetWiFiSyncAuthTokenResponse> getWiFiSyncAuthToken(
            final GetWiFiSyncAuthTokenRequest request) {
        return mDssApi.getWiFiSyncAuthToken(request)
                .map(response -> {
                    if (!response.isSuccessful()) {
                        throw new HttpException(response);
                    }
                    return new GetWiFiSyncAuthTokenResponse(
                            response.body().getWiFiSyncAuthToken(), response.code(), null);
                })
                .onErrorResumeNext(t -> Single.error(toClientError(t)));
    }

    @Override
    public Completable reportEvent(final ReportEventRequest request) {
        return mDssApi.reportEvent(request)
                .onErrorResumeNext(t -> Completable.error(toClientError(t)));
    }

    /**
     * An HTTP error answer becomes a DSSServiceError with the code, the body's "message" (or the
     * HTTP reason) and the Retry-After header in ms (null when absent or not a number).
     */
    private static DSSClientError toClientError(final Throwable t) {
        if (!(t instanceof HttpException)) {
            return new DSSClientError(t);
        }
        final Response<?> response = ((HttpException) t).response();
        String message = response.message();
        try (ResponseBody errorBody = response.errorBody()) {
            final JsonObject json = JsonParser.parseString(errorBody.string()).getAsJsonObject();
            message = json.get("message").getAsString();
        } catch (IOException | RuntimeException e) {
            // No JSON message in the body: keep the HTTP reason.
        }
        final String retryAfter = response.headers().get("Retry-After");
        return new DSSClientError(new DSSServiceError(response.code(), message,
                retryAfter != null ? Longs.tryParse(retryAfter) : null));
    }
}
