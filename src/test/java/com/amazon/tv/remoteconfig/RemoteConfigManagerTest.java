/*
 * Tests the remote configuration manager and its clients against StandInServer. setUp starts the
 * server, clears the manager's static singleton and client map through reflection, and rebuilds
 * DeviceInfo, so each test begins as a new process would. client builds a client the way the app
 * does. sync turns the asynchronous callback into a return value by idling the main looper through
 * RunApp.idleUntil.
 */
package com.amazon.tv.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import androidx.test.core.app.ApplicationProvider;

import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.TokenManagement;
import com.amazon.tv.config.DeviceInfo;
import com.amazon.tv.ffsprovisioneeclient.RunApp;
import com.amazon.tv.remoteconfig.network.AccountManager_Factory;
import com.amazon.tv.remoteconfig.network.HTTPStatusCode;
import com.amazon.tv.remoteconfig.network.Region;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * A plain Application replaces the manifest's, so the app's own application class is not created.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteConfigManagerTest {

    private static final String CLIENT_ID = "com.amazon.tv.ffsprovisioneeclient";

    private Context mContext;
    private StandInServer mServer;

    @Before
    public void setUp() {
        // A fresh server for every test, stopped again in tearDown.
        mServer = StandInServer.start();
        mContext = ApplicationProvider.getApplicationContext();
        resetManager();
        // The static instance is cleared first so that createInstance builds DeviceInfo again for
        // this test's context.
        ReflectionHelpers.setStaticField(DeviceInfo.class, "sInstance", null);
        DeviceInfo.createInstance(mContext, false);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Forgets the manager and its clients, as a new process would. */
    private static void resetManager() {
        ReflectionHelpers.setStaticField(RemoteConfigManager.class, "sRemoteConfigManager", null);
        // The client map is static as well, so clearing only the singleton could hand back a
        // client from an earlier test or step.
        ReflectionHelpers.<Map<?, ?>>getStaticField(RemoteConfigManager.class, "REMOTE_CONFIG_CLIENT_INSTANCE_MAP").clear();
    }

    /** The client as FFSClientApplication.getRemoteConfigClient builds it. */
    private RemoteConfigClient client(String clientId) {
        // The "{}" default is what getConfigAsString returns until a configuration is stored or
        // synced, as the tests below check.
        RemoteConfigClientParams params = RemoteConfigClientParams.builder()
                .clientId(clientId)
                .clientHeaderParam("deviceTypeId", DeviceInfo.getInstance().getEncryptedDeviceTypeId())
                .defaultConfiguration("{}")
                .build();
        return RemoteConfigManager.getInstance(mContext).getRemoteConfigClient(params);
    }

    /** Syncs and waits (at most 20 s) for the callback: SUCCESS or the failure's code. */
    private static HTTPStatusCode sync(RemoteConfigClient client) throws InterruptedException {
        // AtomicReference carries the result from the callback, which may run on another thread,
        // to the waiting test.
        final AtomicReference<HTTPStatusCode> result = new AtomicReference<>();
        client.syncConfig(new RemoteConfigSyncCallback() {
            @Override
            public void onRemoteConfigSyncSuccess() {
                result.set(HTTPStatusCode.SUCCESS);
            }

            @Override
            public void onRemoteConfigSyncFailure(HTTPStatusCode httpStatusCode) {
                result.set(httpStatusCode);
            }
        });
        // The wait's own result is ignored: after 20 s without a callback, result stays null and
        // the caller's assertEquals fails against null.
        RunApp.idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void getRemoteConfigClientStoresTheDefaultOnce() {
        // The first client after a reset starts with the default.
        assertEquals("{}", client(CLIENT_ID).getConfigAsString());

        // A configuration synced in an earlier run is kept when the client is made again.
        mContext.getSharedPreferences("REMOTECONFIG_SHARED_PREFS", Context.MODE_PRIVATE)
                .edit().putString(CLIENT_ID, "{\"ffr\":{}}").commit();
        // The commit above writes synchronously, so the stored value is in place when the manager
        // is rebuilt and the next client reads preferences afresh.
        resetManager();
        // The stored configuration wins over the "{}" default, so the default is written only when
        // nothing is stored yet.
        assertEquals("{\"ffr\":{}}", client(CLIENT_ID).getConfigAsString());
    }

    @Test
    public void syncWithoutNetworkReportsNetworkError() throws InterruptedException {
        // With no active network, the client reports NETWORK_ERROR without reaching the server.
        shadowOf(mContext.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        assertEquals(HTTPStatusCode.NETWORK_ERROR, sync(client(CLIENT_ID)));
    }

    @Test
    public void syncStoresTheServersConfiguration() throws Exception {
        // An account is registered so that an access token exists for the call.
        RunApp.registerAccount(mContext);
        RemoteConfigClient client = client(CLIENT_ID);

        assertEquals(HTTPStatusCode.SUCCESS, sync(client));
        // The expected configuration is the resource StandInServer serves for this id. Comparing
        // parsed JSON ignores key order and whitespace.
        try (InputStream document = StandInServer.class.getResourceAsStream(
                "configurations/" + CLIENT_ID + ".json")) {
            assertEquals(JsonParser.parseString(new String(document.readAllBytes(), StandardCharsets.UTF_8)),
                    JsonParser.parseString(client.getConfigAsString()));
        }

        // An answer other than 2xx is reported with its status, here an unknown client id.
        assertEquals(HTTPStatusCode.NOT_FOUND, sync(client("unknown.client")));

        // The injected factory builds the account manager from its providers.
        assertEquals(Region.NA, new AccountManager_Factory(() -> new MAPAccountManager(mContext),
                () -> new TokenManagement(mContext), () -> CustomerAttributeStore.getInstance(mContext),
                mContext::getPackageName).get().fetchRegion());
    }

    @Test
    public void syncWithoutAccessTokenSendsNothing() throws InterruptedException {
        RemoteConfigClient client = client(CLIENT_ID);

        // With no account there is no token: the call ends before it is sent (the server would
        // have answered 401), and nothing is stored.
        assertEquals(HTTPStatusCode.IO_ERROR, sync(client));
        // The failed sync leaves the default in place.
        assertEquals("{}", client.getConfigAsString());
    }
}
