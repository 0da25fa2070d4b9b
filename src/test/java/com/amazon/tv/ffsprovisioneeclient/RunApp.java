/*
 * Plays the Android system around the app inside Robolectric, both for run() and for other tests
 * that call its static methods. run() first fixes the device state through startDevice. For each
 * broadcast built by buildIntent it then calls settle, whose idleUntil loop drains the main looper
 * and hands each requested start to startService, and after that runs every pending job through
 * runJob, settling after each one. The static RUNNING map is shared by startDevice and
 * startService, so startDevice must run first for later starts to reach the SDK service it
 * created. Output is printed only after the final settle.
 */
package com.amazon.tv.ffsprovisioneeclient;

import static org.robolectric.Shadows.shadowOf;

import amazon.security.FireOsDha;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.RegistrationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import com.amazon.whisperjoin.provisionableSDK.ProvisionableService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Provisioner;
import standin.StandInServer;
import standin.WifiRadio;

/**
 * The app's start command (README, "Running it"): runs the app in Robolectric as Android would.
 * Its name matches none of surefire's test patterns, so the normal test run skips it; run it by
 * name:
 * <pre>
 * mvn -B test -Dtest=RunApp [-Dffs.account=true] [-Dffs.provisioner=SSID/PASSPHRASE]
 *     [-Dffs.intent="ACTION key=value ...[;ACTION key=value ...]"]
 * </pre>
 * It starts the app from the manifest and the stand-in server (ffs.service.baseUrl points at it),
 * registers an account in the sign-in stand-in when asked, and delivers each intent in turn to
 * the manifest receivers (a value of digits is an int extra, any other a String). After each one
 * it starts the services the app asked for and runs the jobs pending then, as the system would,
 * and idles until quiet. With no intent it opens FFSClientActivity. Asked to, the provisioner
 * stand-in then connects and hands over the network given. At the end it prints the
 * app's log and what resulted. Its static methods play Android's part for the app's tests too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Provisioner.Bluetooth.class, Provisioner.Advertiser.class, Provisioner.GattServer.class, WifiRadio.class})
public class RunApp {
    /** The SDK's stored network sync token lives in this preferences file. */
    static final String TOKEN_PREFERENCES = "com.amazon.whisperjoin.networkSyncToken";
    /** The services running in this process, by class. */
    private static final Map<Class<? extends Service>, Service> RUNNING = new HashMap<>();
    // startDevice disables this activity of another package through the package manager, and
    // nothing here enables it again.
    static final ComponentName OOBE_ACTIVITY =
            new ComponentName("com.amazon.tv.oobe", "com.amazon.tv.oobe.OOBEActivity");

    // A JUnit method only so that Robolectric's runner builds the manifest's application; it
    // asserts nothing, and its result is the printed output.
    @Test
    public void run() throws Exception {
        final StandInServer server = StandInServer.start();
        final Application app = RuntimeEnvironment.getApplication();
        startDevice(app);
        // Boolean.getBoolean is true only when the system property equals true, ignoring case, so
        // an absent or other value skips registration.
        if (Boolean.getBoolean("ffs.account")) {
            registerAccount(app);
        }
        final String intents = System.getProperty("ffs.intent", "").trim();
        // An absent or blank property means no broadcast, and the activity is created, started and
        // resumed through setup() instead.
        if (intents.isEmpty()) {
            Robolectric.buildActivity(FFSClientActivity.class).setup();
        }
        // An empty piece is skipped by the check below, as between the semicolons in "A;;B", or
        // the single "" that an empty property splits into.
        for (final String spec : intents.split(";")) {
            if (!spec.trim().isEmpty()) {
                // Any run of whitespace separates the action from its key=value extras, so "ACTION
                // k=v" gives the action and one extra.
                app.sendBroadcast(buildIntent(app, spec.trim().split("\\s+")));
                // Settling first lets receivers, and the services they start, schedule their jobs
                // before the pending list is read.
                settle(app);
                // Each job is run and settled in turn, so services a job starts are handled before
                // the next job runs.
                for (final JobInfo job : jobScheduler(app).getAllPendingJobs()) {
                    runJob(app, job.getId());
                    settle(app);
                }
            }
        }
        final String network = System.getProperty("ffs.provisioner", "");
        if (!network.isEmpty()) {
            // The limit of 2 splits only at the first slash, so "Home/pa/ss" gives SSID Home and
            // passphrase pa/ss. The value must hold a slash, since provisionWifi reads both
            // elements.
            System.out.println("Provisioner handed over " + network + ": " + provisionWifi(app, network.split("/", 2)));
            settle(app);
        }
        printLog();
        printResults(app);
        server.stop();
    }

    /**
     * The device as this host gives it: set up (the OOBE activity disabled), Bluetooth on, no
     * service running, and bindService of the SDK's service answered with the binder of that
     * service created in this process, as Android does.
     */
    static void startDevice(final Application app) {
        // Disabled before any app code runs, so the app sees this component as disabled from its
        // start.
        app.getPackageManager().setComponentEnabledSetting(OOBE_ACTIVITY,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // RUNNING is static, so it is emptied on every call; afterwards the SDK service is its
        // only entry.
        RUNNING.clear();
        Provisioner.Advertiser.forget();
        // create() runs onCreate. Registering the instance in RUNNING makes startService reuse it
        // for starts of ProvisionableService instead of building a second one.
        final Service sdk = Robolectric.buildService(ProvisionableService.class).create().get();
        RUNNING.put(ProvisionableService.class, sdk);
        // Binding to the SDK's service yields this instance's own binder, so bound clients and
        // started intents reach the same object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ProvisionableService.class), sdk.onBind(new Intent()));
        // With false, unbindService does not call the connection's onServiceDisconnected, as on
        // Android, where that callback comes only when a bound service goes away.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    // Public so tests in other packages can give the device an account. The link code travels in
    // the Bundle, and no callback is passed, so the outcome is not reported here.
    public static void registerAccount(final Context context) {
        final Bundle data = new Bundle();
        data.putString("pre_authorized_link_code", "RUNAPP");
        new MAPAccountManager(context).registerAccount(RegistrationType.WITH_LINK_CODE, data, null);
    }

    /** "ACTION key=value ...", for the app's own package: digits give an int extra. */
    static Intent buildIntent(final Context context, final String... actionAndExtras) {
        // setPackage keeps the broadcast to this app's own receivers.
        final Intent intent = new Intent(actionAndExtras[0]).setPackage(context.getPackageName());
        // subList(1, length) skips the action; with no extras it is empty, and the intent carries
        // only the action.
        for (final String extra : Arrays.asList(actionAndExtras).subList(1, actionAndExtras.length)) {
            // Every extra must contain =. The limit of 2 keeps any later = in the value, so
            // "q=a=b" gives key q and value a=b.
            final String[] pair = extra.split("=", 2);
            // An optional minus and one or more digits make an int: "-5" becomes -5, while "5a"
            // and an empty value stay Strings. Digits beyond the int range make parseInt throw
            // NumberFormatException.
            if (pair[1].matches("-?\\d+")) {
                intent.putExtra(pair[0], Integer.parseInt(pair[1]));
            } else {
                intent.putExtra(pair[0], pair[1]);
            }
        }
        return intent;
    }

    /**
     * Starts a service the app asked for, as Android would: the running instance, or a new one
     * once created, is given the intent.
     */
    static Service startService(final Intent intent) throws ClassNotFoundException {
        // The intent must name its component explicitly, and asSubclass throws ClassCastException
        // if the named class is not a Service.
        final Class<? extends Service> serviceClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = RUNNING.get(serviceClass);
        // A service that stopped itself is replaced by a newly created instance, as Android would
        // do; otherwise the running instance receives the start.
        if (service == null || shadowOf(service).isStoppedBySelf()) {
            service = Robolectric.buildService(serviceClass, intent).create().get();
            RUNNING.put(serviceClass, service);
        }
        // Flags are 0 and the start id is always 1, however many starts the service has had.
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /**
     * Runs a pending job as JobScheduler does when its time comes: drops it from the pending
     * list, creates its service and starts it with the job's id and extras.
     */
    static JobService runJob(final Context context, final int jobId) throws ClassNotFoundException {
        // The id must be pending; for an unknown id getPendingJob gives null, and job.getService()
        // below throws NullPointerException.
        final JobInfo job = jobScheduler(context).getPendingJob(jobId);
        // Cancelled before it runs, so if the job schedules its own id again while running, that
        // new entry stays pending.
        jobScheduler(context).cancel(jobId);
        // A new instance is created for each run and kept apart from RUNNING.
        final JobService service = (JobService) Robolectric.buildService(
                Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create().get();
        // Only the job id and extras are filled in; every other argument of this constructor is
        // null or false.
        final JobParameters params = new JobParameters(null, null, jobId, job.getExtras(), null, null,
                0, false, false, false, null, null, null);
        // A false return from onStartJob means no work remains, so the job is finished here. On
        // true, the service must call jobFinished itself.
        if (!service.onStartJob(params)) {
            service.jobFinished(params, false);
        }
        return service;
    }

    /**
     * The provisioner stand-in connects to the advertising device, proves itself with the setup
     * service's signature over the device's key and hands over the network {ssid, passphrase}.
     */
    static boolean provisionWifi(final Context context, final String... network) {
        // network[0] is the SSID and network[1] the passphrase; the device key comes from
        // FireOsDha, and the boolean is what Provisioner reports.
        return new Provisioner(context).provisionWifi(FireOsDha.createInstance().getPubKey(), network[0], network[1]);
    }

    /** The data of the device's last advertisement started, or null. */
    static AdvertiseData lastAdvertisement() {
        return Provisioner.Advertiser.getLastData();
    }

    static JobScheduler jobScheduler(final Context context) {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Runs the main looper until the condition holds; false after 20 s. */
    public static boolean idleUntil(final BooleanSupplier condition) throws InterruptedException {
        // The wait is bounded by real time from System.currentTimeMillis, not by the looper's
        // clock.
        final long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            // idle() runs every task due on the main looper, and the condition is checked after
            // each pass, so a condition that is already true returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The 20 ms pause gives background threads time to post their work to the main looper.
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Idles until quiet (no new log line and no service to start for 1.5 s), starting the
     * services the app asks for meanwhile.
     */
    private static void settle(final Application app) throws Exception {
        // Single-element arrays let the lambda update these values, since a lambda can capture
        // only effectively final locals.
        final long[] quietSince = {System.currentTimeMillis()};
        // Starting at -1, the first check always differs from the log size and counts as activity.
        final int[] logLines = {-1};
        idleUntil(() -> {
            // At most one started service is taken per pass; the next pass takes the next one.
            final Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                try {
                    startService(started);
                } catch (ClassNotFoundException e) {
                    // BooleanSupplier cannot throw checked exceptions, so a missing class leaves
                    // idleUntil as an IllegalStateException.
                    throw new IllegalStateException(e);
                }
            }
            final int lines = ShadowLog.getLogs().size();
            // Any service start or change in the log count restarts the quiet period.
            if (started != null || lines != logLines[0]) {
                logLines[0] = lines;
                quietSince[0] = System.currentTimeMillis();
            }
            // Quiet means 1500 ms with no activity: after a change at time t, this is true from t
            // + 1501 ms. If the app never goes quiet, idleUntil gives up after 20 s and settle
            // simply returns.
            return System.currentTimeMillis() - quietSince[0] > 1500;
        });
    }

    private static void printLog() {
        System.out.println("==== App log");
        for (final ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Log priorities start at VERBOSE = 2, so type - 2 picks one letter per priority;
            // Math.max keeps a type below 2 from indexing -1.
            System.out.println("  " + "VDIWEA".charAt(Math.max(0, item.type - 2)) + "/" + item.tag + ": "
                    + item.msg + (item.throwable == null ? "" : " (" + item.throwable + ")"));
        }
    }

    private static void printResults(final Application app) {
        System.out.println("==== Notifications");
        for (final StatusBarNotification shown : app.getSystemService(NotificationManager.class)
                .getActiveNotifications()) {
            // "android.title" and "android.text" are the values of Notification.EXTRA_TITLE and
            // EXTRA_TEXT.
            System.out.println("  " + shown.getId() + ": "
                    + shown.getNotification().extras.getCharSequence("android.title") + " - "
                    + shown.getNotification().extras.getCharSequence("android.text"));
        }
        System.out.println("==== BLE advertisement (active: " + shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getBluetoothLeAdvertiser()).getAdvertisementRequestCount() + ", last started:)");
        // lastAdvertisement is null when no advertisement was started, and then nothing is listed.
        if (lastAdvertisement() != null) {
            lastAdvertisement().getServiceData().forEach((uuid, data) ->
                    System.out.println("  service data " + uuid + " = " + toHex(data)));
        }
        System.out.println("==== Default preferences");
        System.out.println("  " + FFSClientApplication.getInstance().getDefaultSharedPreferences().getAll());
        System.out.println("==== Stored network sync token");
        // Prints an empty map when nothing has been written to this file.
        System.out.println("  " + app.getSharedPreferences(TOKEN_PREFERENCES, Context.MODE_PRIVATE).getAll());
        System.out.println("==== Pending jobs");
        // Lists jobs still pending at the end, such as ones scheduled while the last jobs ran.
        for (final JobInfo job : jobScheduler(app).getAllPendingJobs()) {
            System.out.println("  id " + job.getId() + " " + job.getService().getShortClassName()
                    + " after " + job.getMinLatencyMillis() + " ms, extras " + job.getExtras());
        }
    }

    // %02x on a byte gives two digits of its unsigned value, so 10 gives 0a and -1 gives ff.
    private static String toHex(final byte[] bytes) {
        final StringBuilder hex = new StringBuilder();
        for (final byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
