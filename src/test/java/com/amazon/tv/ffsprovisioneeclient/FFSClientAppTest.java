/*
 * Runs the provisionee app through its real entry points under Robolectric and follows each flow
 * to its outcome. The flows are the Application from the manifest, network and account broadcasts
 * to manifest receivers, services started by hand, and jobs run the way JobScheduler would.
 * Shadows installed by the Config replace Bluetooth, advertising, the GATT server and the Wi-Fi
 * radio. Outcomes are read from "Metrics" log lines, shared preferences, pending jobs, the last
 * advertisement and the server started in setUp, which issues tokens. setUp resets the static
 * state a fresh process would start with, and most flows need registerAccount before they act.
 */
package com.amazon.tv.ffsprovisioneeclient;

import static com.amazon.tv.ffsprovisioneeclient.RunApp.buildIntent;
import static com.amazon.tv.ffsprovisioneeclient.RunApp.idleUntil;
import static com.amazon.tv.ffsprovisioneeclient.RunApp.jobScheduler;
import static com.amazon.tv.ffsprovisioneeclient.RunApp.registerAccount;
import static com.amazon.tv.ffsprovisioneeclient.RunApp.runJob;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.amazon.tv.config.DeviceInfo;
import com.amazon.tv.ffsprovisioneeclient.job.FFSJob;
import com.amazon.tv.ffsprovisioneeclient.job.FFSJobParams;
import com.amazon.tv.ffsprovisioneeclient.service.StartPasswordSyncService;
import com.amazon.tv.ffsprovisioneeclientlib.FFSClientLib;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.IProvisioningController;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.ProvisioningState;
import com.amazon.tv.ffsprovisioneeclientlib.provisioning.ProvisioningUpdateListener;
import com.amazon.tv.remoteconfig.RemoteConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Provisioner;
import standin.StandInServer;
import standin.WifiRadio;

/**
 * The app's jobs from its own entry points, as Android starts them (the Application from the
 * manifest, broadcasts to the manifest receivers, started services, jobs run as JobScheduler
 * would), through the client library, the SDK and the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Provisioner.Bluetooth.class, Provisioner.Advertiser.class, Provisioner.GattServer.class, WifiRadio.class})
public class FFSClientAppTest {
    // The action of the network broadcast; the tests send reason 2 for a Wi-Fi password failure
    // and 7 for Wi-Fi coming back.
    private static final String NETWORK_EVENT = "amazon.net.UNIFIED_NETWORK";

    private Application mApp;
    private StandInServer mServer;

    @Before
    public void setUp() {
        // What a new process would have: the job params ApplicationUpdateReceiver changes, the
        // device type, and the remote-config clients (they keep the server address they saw).
        FFSJob.CONFIG_FETCH_JOB.setJobParams(FFSJobParams.builder().networkType(JobInfo.NETWORK_TYPE_ANY).build());
        // The device type the app accepts; noBeaconWhenConditionsFail swaps it for one the app
        // rejects.
        amazon.os.Build.VERSION.DEVICE_TYPE_ID = "A2LWARUGJLBYEW";
        ReflectionHelpers.setStaticField(RemoteConfigManager.class, "sRemoteConfigManager", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(RemoteConfigManager.class, "REMOTE_CONFIG_CLIENT_INSTANCE_MAP").clear();
        // Started for each test and stopped in tearDown; it starts before startDevice, so it is
        // already up when the app starts.
        mServer = StandInServer.start();
        mApp = RuntimeEnvironment.getApplication();
        RunApp.startDevice(mApp);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private Intent networkEvent(int reason) {
        // Extras are given to buildIntent as key=value strings.
        return buildIntent(mApp, NETWORK_EVENT, "interface=wifi", "reason=" + reason, "ssid=Home", "auth=WPA_PSK");
    }

    // The spaces on both sides make this a whole-name match: "pw_sync" does not match a line with
    // counter=pw_sync_success.
    private static boolean logged(String counter) {
        return ShadowLog.getLogsForTag("Metrics").stream().anyMatch(item -> item.msg.contains(" counter=" + counter + " "));
    }

    /** Network failure: the started service runs, and the SDK advertises the distress beacon. */
    private Service startBeacon() throws Exception {
        // Without an account the app logs do_not_distress_device_not_registered instead of
        // starting anything.
        registerAccount(mApp);
        mApp.sendBroadcast(networkEvent(2));
        // Robolectric only records started services, so the test waits for the intent and then
        // creates and starts the service itself through RunApp.startService.
        assertTrue(idleUntil(() -> shadowOf(mApp).peekNextStartedService() != null));
        Service service = RunApp.startService(shadowOf(mApp).getNextStartedService());
        // Waiting for this counter means the provisioning session has started before any later
        // step checks it.
        assertTrue(idleUntil(() -> logged("start_provisioning_success_41")));
        return service;
    }

    /**
     * Delivers the broadcast, then runs the job it schedules as JobScheduler would, until the job
     * has finished and the client library has no task left.
     */
    private void deliverAndRunJob(Intent broadcast, FFSJob job) throws Exception {
        mApp.sendBroadcast(broadcast);
        // The receiver schedules the job asynchronously, so the test polls until it is pending.
        assertTrue(idleUntil(() -> pendingJob(job) != null));
        JobService service = runJob(mApp, job.getJobId());
        // The list object is fetched once and then polled; the wait ends only when the job reports
        // finished and the controller has no pending task ids left.
        List<?> pendingTasks = ReflectionHelpers.getField(
                FFSClientLib.getInstance().getProvisioningController(), "mPendingTaskIds");
        assertTrue(idleUntil(() -> shadowOf(service).getIsJobFinished() && pendingTasks.isEmpty()));
    }

    private JobInfo pendingJob(FFSJob job) {
        return jobScheduler(mApp).getPendingJob(job.getJobId());
    }

    private void syncToken() throws Exception {
        registerAccount(mApp);
        // The account-added broadcast schedules the token sync job.
        deliverAndRunJob(buildIntent(mApp, "com.amazon.dcp.sso.action.account.added"), FFSJob.SYNC_NETWORK_TOKEN_JOB);
    }

    private SharedPreferences tokenPreferences() {
        return mApp.getSharedPreferences(RunApp.TOKEN_PREFERENCES, 0);
    }

    @Test
    public void appStartsFromManifest() {
        // RuntimeEnvironment gives the Application named in the manifest, whose startup builds the
        // client library's controller and metrics reporter.
        assertTrue(mApp instanceof FFSClientApplication);
        assertNotNull(FFSClientLib.getInstance().getProvisioningController());
        assertNotNull(FFSClientLib.getInstance().getMetricsReporter());
        // The value set in setUp reaches DeviceInfo.
        assertEquals("A2LWARUGJLBYEW", DeviceInfo.getInstance().getEncryptedDeviceTypeId());

        Robolectric.buildActivity(FFSClientActivity.class).setup();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.equals("FFSClientActivity is created.")));
    }

    @Test
    public void wifiPasswordFailureStartsDistressBeacon() throws Exception {
        Service service = startBeacon();

        assertTrue(service instanceof StartPasswordSyncService);
        // The service runs in the foreground with notification id 100.
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(mApp.getString(R.string.sync_password_notification_title),
                shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        // Takes the first entry of the service data in the last advertisement.
        byte[] advert = RunApp.lastAdvertisement().getServiceData().values().iterator().next();
        // 21 bytes, with the ASCII of "AFTT" at positions 13 to 16.
        assertEquals(21, advert.length);
        assertArrayEquals("AFTT".getBytes(), Arrays.copyOfRange(advert, 13, 17));
        assertTrue(FFSClientLib.getInstance().getProvisioningController().isProvisioningSessionActive());
    }

    @Test
    public void bluetoothThatNeverTurnsOnFailsTheStartOnce() {
        // Bluetooth stays off for the whole test.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        IProvisioningController controller = FFSClientLib.getInstance().getProvisioningController();
        List<ProvisioningState> states = new CopyOnWriteArrayList<>();
        controller.registerProvisioningUpdateListener(new ProvisioningUpdateListener() {
            @Override
            public void onProvisioningStateUpdate(ProvisioningState state) {
                states.add(state);
            }
        });

        // Two starts wait for Bluetooth, which is still off when the 10 s are up.
        controller.startProvisioningSession(null);
        controller.startProvisioningSession(null);
        // The controller's own background handler, reached by reflection; idling its looper for 10
        // s lets the wait run out.
        Handler background = ReflectionHelpers.getField(controller, "mBackgroundTaskHandler");
        shadowOf(background.getLooper()).idleFor(Duration.ofSeconds(10));

        // Two starts give one IN_PROGRESS and one FAILED, not two of each.
        assertEquals(List.of(ProvisioningState.PROVISIONING_START_IN_PROGRESS,
                ProvisioningState.PROVISIONING_START_FAILED), states);
    }

    @Test
    public void noBeaconWhenConditionsFail() throws Exception {
        // The three refusal reasons are checked in turn, each removing the previous cause first;
        // here no account is registered yet.
        mApp.sendBroadcast(networkEvent(2));
        assertTrue(idleUntil(() -> logged("do_not_distress_device_not_registered")));

        registerAccount(mApp);
        amazon.os.Build.VERSION.DEVICE_TYPE_ID = "UNSUPPORTED";
        mApp.sendBroadcast(networkEvent(2));
        assertTrue(idleUntil(() -> logged("do_not_distress_unsupported_device")));

        amazon.os.Build.VERSION.DEVICE_TYPE_ID = "A2LWARUGJLBYEW";
        // commit writes synchronously, so the next broadcast already sees the flag off.
        FFSClientApplication.getInstance().getDefaultSharedPreferences().edit().putBoolean("isFFREnabled", false).commit();
        mApp.sendBroadcast(networkEvent(2));
        assertTrue(idleUntil(() -> logged("do_not_distress_turned_off_in_cloud")));

        // None of the three broadcasts started a service or advertised.
        assertNull(shadowOf(mApp).getNextStartedService());
        assertNull(RunApp.lastAdvertisement());
    }

    @Test
    public void provisionerFixesWifi() throws Exception {
        Service service = startBeacon();

        // The provisioner sends new credentials for the network named Home.
        assertTrue(RunApp.provisionWifi(mApp, "Home", "new password"));

        assertTrue(idleUntil(() -> shadowOf(service).isStoppedBySelf()));
        // WifiManager reports SSIDs in double quotes.
        assertEquals("\"Home\"", mApp.getSystemService(WifiManager.class).getConnectionInfo().getSSID());
        assertTrue(idleUntil(() -> logged("pw_sync_success")));
        // Success ends the session.
        assertFalse(FFSClientLib.getInstance().getProvisioningController().isProvisioningSessionActive());
    }

    @Test
    public void sessionStopAfterSuccessRecordsOnlyTheSuccess() throws Exception {
        Service service = startBeacon();
        IProvisioningController controller = FFSClientLib.getInstance().getProvisioningController();
        Handler background = ReflectionHelpers.getField(controller, "mBackgroundTaskHandler");

        // The service disconnects after the success, before the stop task has run (it is held
        // back, and dropped since it would find no service left).
        shadowOf(background.getLooper()).pause();
        // Calls the private handler directly to report success.
        ReflectionHelpers.callInstanceMethod(controller, "handleProvisioningStateUpdate",
                ClassParameter.from(ProvisioningState.class, ProvisioningState.PROVISIONING_SUCCESS));
        background.removeCallbacksAndMessages(null);
        ReflectionHelpers.<ServiceConnection>getField(controller, "mProvisionableServiceConnection")
                .onServiceDisconnected(null);

        assertTrue(idleUntil(() -> shadowOf(service).isStoppedBySelf()));
        // A marker counter logged last; once it appears, every metric logged before it has been
        // written, so the checks below see the full set.
        FFSClientLib.getInstance().getMetricsReporter().logCounterMetric("test", "after_stop");
        assertTrue(idleUntil(() -> logged("after_stop")));
        assertTrue(logged("pw_sync_success"));
        assertFalse(logged("pw_sync_failed"));
        // The interval timer is recorded once, for the success only.
        assertEquals(1, ShadowLog.getLogsForTag("Metrics").stream()
                .filter(item -> item.msg.contains(" timer=pw_sync_interval ")).count());
    }

    @Test
    public void wifiBackStopsBeacon() throws Exception {
        Service service = startBeacon();

        // Reason 7 schedules the stop job.
        deliverAndRunJob(networkEvent(7), FFSJob.STOP_PASSWORD_SYNC_JOB);

        assertTrue(idleUntil(() -> shadowOf(service).isStoppedBySelf()));
        assertFalse(FFSClientLib.getInstance().getProvisioningController().isProvisioningSessionActive());
        // No advertising is left running once the session stops.
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                .getAdvertisementRequestCount());
        assertTrue(idleUntil(() -> logged("STOP_PASSWORD_SYNC_JOB_job_succeeded")));
    }

    @Test
    public void accountAddedSyncsNetworkToken() throws Exception {
        syncToken();

        // Exactly one token was issued, and the app stored it among its token preferences.
        assertEquals(1, mServer.getIssuedTokens().size());
        assertTrue(tokenPreferences().getAll().containsValue(mServer.getIssuedTokens().get(0)));
        // After a success the job is no longer pending.
        assertNull(pendingJob(FFSJob.SYNC_NETWORK_TOKEN_JOB));
    }

    @Test
    public void refusedTokenRequestReschedulesSyncJob() throws Exception {
        // Token requests are answered with status 503.
        mServer.failTokenRequests(503, 60000L);
        syncToken();

        // Nothing is stored when the request fails.
        assertTrue(tokenPreferences().getAll().isEmpty());
        // The retry count rises once and the job is scheduled again.
        assertTrue(idleUntil(() -> FFSClientApplication.getInstance().getDefaultSharedPreferences()
                .getInt("sync_token_retry_count", 0) == 1));
        assertNotNull(pendingJob(FFSJob.SYNC_NETWORK_TOKEN_JOB));
        assertTrue(idleUntil(() -> logged("sync_network_token_failed")));
    }

    @Test
    public void accountRemovedClearsNetworkToken() throws Exception {
        syncToken();
        assertFalse(tokenPreferences().getAll().isEmpty());

        // The account-removed broadcast schedules the clearing job.
        deliverAndRunJob(buildIntent(mApp, "com.amazon.dcp.sso.action.account.removed"), FFSJob.CLEAR_NETWORK_TOKEN_JOB);

        assertTrue(tokenPreferences().getAll().isEmpty());
        assertTrue(idleUntil(() -> logged("clear_network_token_success")));
    }

    @Test
    public void bootFetchesRemoteConfigAndReschedules() throws Exception {
        registerAccount(mApp);
        // With an account registered, boot schedules the config fetch, and running it leaves the
        // token sync scheduled as well.
        deliverAndRunJob(buildIntent(mApp, Intent.ACTION_BOOT_COMPLETED), FFSJob.CONFIG_FETCH_JOB);

        assertNotNull(pendingJob(FFSJob.SYNC_NETWORK_TOKEN_JOB));
        SharedPreferences preferences = FFSClientApplication.getInstance().getDefaultSharedPreferences();
        // Values fetched from the server, in seconds: 64800 s is 18 h and 21600 s is 6 h.
        assertTrue(preferences.getBoolean("isFFREnabled", false));
        assertEquals(64800, preferences.getLong("remoteConfigSyncIntervalInSeconds", 0));
        assertEquals(21600, preferences.getLong("remoteConfigSyncJitterIntervalInSeconds", 0));
        // The fetch job schedules itself again after running.
        assertTrue(idleUntil(() -> pendingJob(FFSJob.CONFIG_FETCH_JOB) != null));
        long latencyS = pendingJob(FFSJob.CONFIG_FETCH_JOB).getMinLatencyMillis() / 1000;
        // The next delay is the interval plus a jitter below 21600 s, so 64800 <= latency < 86400.
        assertTrue("next fetch after " + latencyS + " s", latencyS >= 64800 && latencyS < 64800 + 21600);
    }
}
