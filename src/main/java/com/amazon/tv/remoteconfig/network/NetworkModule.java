/*
 * Creates the objects the network layer needs: MAPAccountManager, TokenManagement and
 * CustomerAttributeStore handles from a Context, an OkHttp client, and one Retrofit per region
 * that converts bodies with Gson. Each region's Retrofit uses the client it is given, so all of
 * its calls pass through the same interceptor chain. The base URL of every Retrofit can be
 * overridden by a system property.
 */
package com.amazon.tv.remoteconfig.network;

import android.content.Context;

import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.TokenManagement;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkModule {

    MAPAccountManager providesMAPAccountManager(Context context) {
        return new MAPAccountManager(context);
    }

    TokenManagement providesTokenManagement(Context context) {
        return new TokenManagement(context);
    }

    CustomerAttributeStore providesCustomerAttributeStore(Context context) {
        return CustomerAttributeStore.getInstance(context);
    }

    OkHttpClient providesOkHttpClient(AccountManager accountManager) {
        // Because it is added first, the logger sees each request before HTTPRequestInterceptor
        // adds the token header.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        return new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(new HTTPRequestInterceptor(accountManager))
                .build();
    }

    /**
     * The setting ffs.service.baseUrl, when set, points every region at that server instead.
     */
    private static String baseUrl(String regionUrl) {
        // The property is read on each call, so it only affects Retrofit instances built after it
        // is set.
        final String setting = System.getProperty("ffs.service.baseUrl");
        // Retrofit rejects a base URL whose path does not end in a slash, so one is appended to
        // the property value; the built-in region URLs are used as given.
        return setting != null ? setting + "/" : regionUrl;
    }

    /**
     * The three region providers differ only in their default URL, so a change to the converter or
     * client must be made in each of them.
     */
    Retrofit providesRetrofitNA(OkHttpClient okHttpClient) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl("https://remoteconfig-na.config.example"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
    }

    Retrofit providesRetrofitEU(OkHttpClient okHttpClient) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl("https://remoteconfig-eu.config.example"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
    }

    Retrofit providesRetrofitFE(OkHttpClient okHttpClient) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl("https://remoteconfig-fe.config.example"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
    }
}
