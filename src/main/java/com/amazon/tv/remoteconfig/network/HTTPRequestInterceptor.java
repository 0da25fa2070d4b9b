/*
 * Adds the current account's access token to each outgoing OkHttp request as the
 * x-amz-access-token header, fetching the token anew for every request through AccountManager.
 * When no token is returned, it cancels the call and hands back a locally built 400 response
 * without reaching the network.
 */
package com.amazon.tv.remoteconfig.network;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import lombok.NonNull;

import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HTTPRequestInterceptor implements Interceptor {

    private static final String TAG = HTTPRequestInterceptor.class.getSimpleName();

    private final AccountManager accountManager;

    HTTPRequestInterceptor(@NonNull AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Log.i(TAG, "Intercepting http request");
        Request request = chain.request();
        // Runs on the thread executing the call and may block for up to the ten-second token
        // timeout.
        final String accessToken = accountManager.fetchAccessToken();
        if (accessToken == null) {
            Log.e(TAG, "Access token is empty and cannot make request now");
            chain.call().cancel();
            // The local response carries the original request so the caller can tell which call
            // failed; its body repeats the message.
            return new Response.Builder()
                    .code(HttpURLConnection.HTTP_BAD_REQUEST)
                    .protocol(Protocol.HTTP_2)
                    .message("Unable to retrieve access token")
                    .body(ResponseBody.create(null, "Unable to retrieve access token"))
                    .request(request)
                    .build();
        }

        // OkHttp requests are immutable, so the header is added to a rebuilt copy.
        request = request.newBuilder()
                .addHeader("x-amz-access-token", accessToken)
                .build();

        return chain.proceed(request);
    }
}
