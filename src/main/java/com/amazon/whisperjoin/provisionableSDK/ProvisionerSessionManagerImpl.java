/*
 * Runs one provisioning session for a device being set up. It opens a BLE transport and
 * advertises, accepts a single provisioner connection, answers that provisioner's commands, posts
 * events back to it, and reports status to one registered client. A session begins in
 * handleStartProvisioningSession, which resets the per-session flags and creates executors,
 * transports and assistants. It ends in stopProvisioningSession, reached from an explicit stop, a
 * failed finish or a timeout. The provisioner's completion command starts an Rx chain on a
 * single-thread executor: it applies configuration, waits for Wi-Fi, optionally registers the
 * device and verifies the result, while two scheduled executors bound the advertising and
 * provisioning phases.
 */
package com.amazon.whisperjoin.provisionableSDK;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommands;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.CBLRegistrationUpdatedEvent;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.ProvisionableCommandInterfaceUpdatedEvent;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.ProvisionableEvent;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.ProvisionableEventNotification;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.ProvisionableEvents;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.ProvisioningDoneFailureEvent;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.ProvisioningDoneSuccessEvent;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.VisibleNetworksUpdatedEvent;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.WifiConnectionUpdatedEvent;
import com.amazon.whisperjoin.common.sharedtypes.exceptions.DeviceAlreadyRegisteredException;
import com.amazon.whisperjoin.common.sharedtypes.exceptions.DeviceNotRegisteredException;
import com.amazon.whisperjoin.common.sharedtypes.exceptions.RadioNotEnabledException;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.ProvisioningStatus;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.provisioning.DeviceDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.provisioning.DeviceDetailsProtoData;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.provisioning.ProvisionableEventTypeCollection;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.provisioning.ProvisioningFailure;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.provisioning.UuidCollection;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.registration.CBLRegistrationDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiScanResultCollection;
import com.amazon.whisperjoin.common.sharedtypes.radios.SupportedRadios;
import com.amazon.whisperjoin.common.sharedtypes.reporting.ProvisionableEventReporter;
import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.amazon.whisperjoin.metrics.WhisperJoinMetricSourceName;
import com.amazon.whisperjoin.provisionableSDK.assistants.CBLRegistrationAssistant;
import com.amazon.whisperjoin.provisionableSDK.assistants.ConfigurationAssistant;
import com.amazon.whisperjoin.provisionableSDK.assistants.ProvisionerSessionManager;
import com.amazon.whisperjoin.provisionableSDK.assistants.WifiAssistant;
import com.amazon.whisperjoin.provisionableSDK.assistants.provisioningdone.ProvisioningDoneResult;
import com.amazon.whisperjoin.provisionableSDK.ble.BleProvisionableTransport;
import com.amazon.whisperjoin.provisionableSDK.controller.ProvisioningController;
import com.amazon.whisperjoin.provisionableSDK.di.ProvisionableSDKDaggerWrapper;
import com.amazon.whisperjoin.provisionableSDK.exceptions.NetworkConnectivityException;
import com.amazon.whisperjoin.provisionableSDK.exceptions.ProvisioningException;
import com.amazon.whisperjoin.provisionableSDK.metrics.MetricsManager;
import com.amazon.whisperjoin.provisionableSDK.metrics.MetricsManagerCompletableTransformer;
import com.amazon.whisperjoin.provisionableSDK.reporting.ProvisionableEventReporting;
import com.amazon.whisperjoin.provisionableSDK.timesync.TimeSyncBroadcastReceiver;
import com.amazon.whisperjoin.provisionableSDK.wifisyncauthtoken.NetworkSyncTokenFetcher;
import com.google.common.reflect.TypeToken;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableCompletableObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Manages a provisioning session: transports, provisioner connection, incoming commands,
 * events sent to the provisioner and status updates sent to the registered client.
 */
public class ProvisionerSessionManagerImpl implements ProvisionerSessionManager {
    private static final String TAG = "ProvisionerSessionManagerImpl";
    /**
     * Bundle keys added to the status update only when the state is PROVISIONING_COMPLETE, next to
     * the STATUS entry. They carry the configured networks, the registration outcome and the
     * verification outcome.
     */
    private static final String VERIFY_PROVISIONING_DONE = "PROVISIONING_DONE_VERIFIED";
    private static final String WIFI_NETWORKS_CONFIGURED = "WIFI_NETWORKS_CONFIGURED";
    private static final String REGISTRATION_COMPLETED = "REGISTRATION_COMPLETED";
    /**
     * Name of the private SharedPreferences file read in getNetworkSyncTokenSharedPreferences. The
     * stored network sync token is read from it for the device details reply.
     */
    private static final String NETWORK_SYNC_TOKEN_SHARED_PREFERENCES_KEY = "com.amazon.whisperjoin.networkSyncToken";
    private static final String STATUS = "status";
    private static final String DETAILS = "details";
    private static final String PROVISIONING_METHOD = "provisioningMethod";
    /**
     * Both fixed-rate checks start at once. The provisioning check then repeats every 10 seconds,
     * and the advertising check every 10 of the unit given by its name, because it is scheduled
     * with TimeUnit.MICROSECONDS.
     */
    private static final long EXECUTOR_TIME_DELAY = 0L;
    private static final long PROVISIONING_EXECUTOR_TIME_PERIOD_SEC = 10L;
    private static final long ADVERTISING_EXECUTOR_TIME_PERIOD_MICRO_SEC = 10L;
    /**
     * Time in milliseconds that the setup chain waits after success before finishing the session
     * itself if the provisioner is still connected.
     */
    private static final long PROVISIONER_GRACEFUL_DISCONNECT_TIME_MS = 10000L;
    /**
     * All three executors are created anew in startProvisioningSession and shut down in
     * stopProvisioningSession. The timeout tasks also shut the two scheduled ones down once their
     * phase ends.
     */
    ScheduledExecutorService mProvisioningExecutor;
    ScheduledExecutorService mAdvertisingExecutor;
    ExecutorService mCompleteSetupExecutor;
    /**
     * Handles to the fixed-rate status checks, so that the one-shot timeout tasks and the checks
     * themselves can cancel them.
     */
    private ScheduledFuture<?> mScheduledProvisioningTask;
    private ScheduledFuture<?> mScheduledAdvertisingTask;
    /**
     * Handle of the connected provisioner, or null when none is connected. It is compared with
     * equals, and status updates go to the provisioner only while it is non-null.
     */
    protected Object mActiveProvisionerHandle;
    /**
     * Starts as idle; isSessionActive treats every other state as an active session.
     */
    protected ProvisioningStatus mProvisioningStatus = new ProvisioningStatus(ProvisioningStatus.State.PROVISIONING_SESSION_IDLE, false);
    /**
     * The status in force before the latest change, read by shouldSendUpdate to suppress repeated
     * states. It is null only until the first change.
     */
    protected ProvisioningStatus mPreviousProvisioningStatus = null;
    /**
     * Filled in startProvisioningSession and cleared in stopProvisioningSession. Every broadcast
     * to the provisioner loops over this list, so an empty list sends nothing.
     */
    final List<ProvisionableTransport> mTransports = new ArrayList<>();
    // Custom command handlers keyed by command UUID
    final Map<UUID, ProvisionableServiceClientInterface> mCommandHandlers = new HashMap<>();
    /**
     * Holds the events posted by sendEventToProvisioner and answers the provisioner's requests for
     * an event object by its instance hash. Its registered event types are cleared on stop.
     */
    ProvisionableEventManager mEventManager = new ProvisionableEventManager(new Timer());
    /**
     * The single client that receives status updates. It is replaced by a new registration and set
     * to null when a call to it throws RemoteException.
     */
    protected ProvisionableServiceClientInterface mClient;
    ConfigurationAssistant mConfigurationAssistant;
    WifiAssistant mWifiAssistant;
    CBLRegistrationAssistant mCBLRegistrationAssistant;
    ProvisioningController mController;
    TimeSyncBroadcastReceiver mTimeSyncReceiver;
    ProvisionableEventReporting mEventReporter;
    ProvisionableEventReporter mProvisionableEventReporter;
    NetworkSyncTokenFetcher mNetworkSyncTokenFetcher;
    /**
     * Not assigned anywhere in this class, yet getNetworkSyncTokenSharedPreferences dereferences
     * it, so it has to be set before device details are requested.
     */
    Context mContext;
    MetricsManager mMetricsManager;
    protected ProvisioningSessionOptions mOptions;
    /**
     * Last Wi-Fi state reported by onWifiConnectionUpdated, or null before the first report of a
     * session. CONNECTED is one of the three conditions for a successful finish.
     */
    protected WifiConnectionDetails.State mWifiConnectionState;
    /**
     * Outcome flags of the setup chain. They are reset at each session start and read by
     * finishProvisioningProcess, the provisioning status check and the completion bundle.
     */
    protected boolean mIsRegistrationSuccessful = false;
    protected boolean mVerifyProvisioningDoneSuccessful = false;
    /**
     * The most recent registration command, kept when it is forwarded to the registration
     * assistant.
     */
    private ProvisioningCommand mRegistrationProvisioningCommand = null;
    private WifiConnectionDetails mWifiConnectionDetails;
    private Disposable mCompleteSetupDisposable;
    private ClientProvisioningConfigurationHandler mClientProvisioningConfigurationHandler;
    /**
     * Guards that keep each telemetry event to a single report per session; they are reset in
     * startProvisioningSession.
     */
    private boolean mHasWifiEventReported = false;
    private boolean mHasRegisteredEventReported = false;
    private boolean mHasDoneEventReported = false;
    /**
     * Result of the verify step, kept so that handleGetProvisioningFailureCause can answer after
     * the chain has finished.
     */
    private ProvisioningDoneResult mProvisioningDoneResult = null;
    /**
     * Tracks the connection apart from the handle: it is set on connect and cleared in
     * finishProvisioningProcess. The advertising check and the forced disconnect both read it.
     */
    private boolean mIsProvisionerConnected = false;
    private ProvisioningCommand mCommand;
    private String mClientName;
    /**
     * Released once by onWifiConnectionUpdated on a CONNECTED state and awaited by
     * waitForSuccessfulWifiConnection. A new latch is created per session because a released latch
     * stays open.
     */
    CountDownLatch mWaitForSuccessfulWifiConnectionLatch = new CountDownLatch(1);

    /**
     * Used for every command payload going in and out, and handed to each new
     * ConfigurationAssistant.
     */
    private final Serializer mSerializer;

    /**
     * Dependencies are injected here and again at each session start.
     */
    public ProvisionerSessionManagerImpl(Serializer serializer) {
        mSerializer = serializer;
        ProvisionableSDKDaggerWrapper.getMainComponent().inject(this);
    }

    @Override
    public ProvisioningStatus getProvisioningStatus() {
        return mProvisioningStatus;
    }

    @Override
    public boolean isSessionActive() {
        // A session counts as active in every non-idle state. PROVISIONING_COMPLETE does not
        // return to idle by itself, so a new start fails with ALREADY_STARTED until
        // handleStopProvisioningSession runs.
        return mProvisioningStatus.getProvisioningState() != ProvisioningStatus.State.PROVISIONING_SESSION_IDLE;
    }

    @Override
    public boolean isActiveProvisioner(final Object handle) {
        if (handle == null) {
            throw new IllegalArgumentException("handle cannot be null.");
        }
        // Compared with equals against the stored handle, so with no active provisioner every
        // non-null handle gives false.
        return handle.equals(mActiveProvisionerHandle);
    }

    @Override
    public ProvisionableServiceResponse handleRegisterForCallbacks(final ProvisionableServiceClientInterface client) {
        if (client == null) {
            return new ProvisionableServiceResponse(ProvisionableServiceResponse.Message.REGISTER_CLIENT_FAILED_BAD_CLIENT);
        }

        // Only a single client is supported.
        if (mClient == client) {
            return new ProvisionableServiceResponse(ProvisionableServiceResponse.Message.REGISTER_AS_CUSTOM_COMMAND_HANDLER_FAILED_ALREADY_REGISTERED);
        }

        // A different client replaces the current one without notice to the old one, so only the
        // latest registration receives updates.
        mClient = client;
        return new ProvisionableServiceResponse(ProvisionableServiceResponse.Message.REGISTER_CLIENT_SUCCEEDED);
    }

    @Override
    public ProvisionableServiceResponse handleUnregisterSingleCallback() {
        if (mClient == null) {
            return new ProvisionableServiceResponse(ProvisionableServiceResponse.Message.UNREGISTER_CLIENT_FAILED_BAD_CLIENT);
        }

        mClient = null;
        return new ProvisionableServiceResponse(ProvisionableServiceResponse.Message.UNREGISTER_CLIENT_SUCCEEDED);
    }

    @Override
    public ProvisionableServiceResponse handleUnregisterForCallbacks(final ProvisionableServiceClientInterface client) {
        if (client == null) {
            return new ProvisionableServiceResponse(ProvisionableServiceResponse.Message.UNREGISTER_CLIENT_FAILED_BAD_CLIENT);
        }

        // A client that holds custom command entries loses all of them and mClient stays
        // untouched. Otherwise the single callback is cleared, and the argument is not compared
        // with mClient.
        if (mCommandHandlers.values().contains(client)) {
            removeClient(client);
            return new ProvisionableServiceResponse(ProvisionableServiceResponse.Message.UNREGISTER_CLIENT_SUCCEEDED);
        } else {
            return handleUnregisterSingleCallback();
        }
    }

    @Override
    public ProvisionableServiceResponse handleStartProvisioningSession(final Context context,
                                                                       final ProvisioningSessionOptions options,
                                                                       final ClientProvisioningConfigurationHandler clientProvisioningConfigurationHandler,
                                                                       final CBLRegistrationAssistant cblRegistrationAssistant) {
        WJLog.d(TAG, "handleStartProvisioningSession");
        WJLog.i(TAG, "Provisioning Session Started");

        // The checks run in this order: missing context, missing options, then a session already
        // running. None of them touches session state.
        if (context == null) {
            return new ProvisionableServiceResponse(ProvisionableServiceResponse.Message.FATAL_ERROR_INTERNAL_ERROR);
        }

        if (options == null) {
            return new ProvisionableServiceResponse(ProvisionableServiceResponse.Message.FATAL_ERROR_DESERIALIZATION_ERROR);
        }

        if (isSessionActive()) {
            return new ProvisionableServiceResponse(ProvisionableServiceResponse.Message.START_PROVISIONING_SESSION_FAILED_ALREADY_STARTED);
        }

        // Stored before the session starts so that the start checks can use it and
        // stopProvisioningSession can clean it up if starting fails.
        mCBLRegistrationAssistant = cblRegistrationAssistant;

        // Each start failure runs stopProvisioningSession to undo partial setup, such as an opened
        // transport, registered receiver or created executors, and then maps the exception to its
        // own message. For example, options with no BLE radio raise IllegalArgumentException and
        // give START_PROVISIONING_SESSION_FAILED_BAD_OPTIONS.
        try {
            ProvisionableSDKDaggerWrapper.getMainComponent().inject(this);
            startProvisioningSession(context, options, clientProvisioningConfigurationHandler);
        } catch (DeviceNotRegisteredException e) {
            WJLog.e(TAG, "DeviceNotRegisteredException occurred while starting provisioning session", e);
            stopProvisioningSession();
            return new ProvisionableServiceResponse(ProvisionableServiceResponse.Message.START_PROVISIONING_SESSION_FAILED_NOT_REGISTERED, e.getMessage());
        } catch (DeviceAlreadyRegisteredException e) {
            WJLog.e(TAG, "DeviceAlreadyRegisteredException occurred while starting provisioning session", e);
            stopProvisioningSession();
            return new ProvisionableServiceResponse(ProvisionableServiceResponse.Message.START_PROVISIONING_SESSION_FAILED_ZTS_ALREADY_REGISTERED, e.getMessage());
        } catch (RadioNotEnabledException e) {
            WJLog.e(TAG, "RadioNotEnabledException occurred while starting provisioning session", e);
            stopProvisioningSession();
            return new ProvisionableServiceResponse(ProvisionableServiceResponse.Message.START_PROVISIONING_SESSION_FAILED_RADIO_NOT_ENABLED, e.getMessage());
        } catch (IllegalArgumentException e) {
            WJLog.e(TAG, "IllegalArgumentException occurred while starting provisioning session", e);
            stopProvisioningSession();
            return new ProvisionableServiceResponse(ProvisionableServiceResponse.Message.START_PROVISIONING_SESSION_FAILED_BAD_OPTIONS, e.getMessage());
        } catch (Exception e) {
            WJLog.e(TAG, "Exception occurred while starting provisioning session", e);
            stopProvisioningSession();
            return new ProvisionableServiceResponse(ProvisionableServiceResponse.Message.FATAL_ERROR_INTERNAL_ERROR, e.getMessage());
        }

        return new ProvisionableServiceResponse(ProvisionableServiceResponse.Message.START_PROVISIONING_SESSION_SUCCEEDED);
    }

    @Override
    public ProvisionableServiceResponse handleStopProvisioningSession() {
        WJLog.d(TAG, "handleStopProvisioningSession");

        // Stopping an idle session is refused, so stopProvisioningSession does not run twice for
        // the same session through this entry point.
        if (!isSessionActive()) {
            return new ProvisionableServiceResponse(ProvisionableServiceResponse.Message.STOP_PROVISIONING_SESSION_FAILED_NOT_STARTED);
        }

        stopProvisioningSession();
        return new ProvisionableServiceResponse(ProvisionableServiceResponse.Message.STOP_PROVISIONING_SESSION_SUCCEEDED);
    }

    /**
     * Update the provisioning status, and notify the manager of the status change.
     * It is recommended that this is used if the insecureModeSupported value does not need to be set.
     *
     * @param status
     */
    @Override
    public void setProvisioningStatus(final ProvisioningStatus.State status) {
        WJLog.i(TAG, "Provisioning Status is " + status);
        // The insecure flag comes from the session options. Once stop has cleared mOptions it
        // falls back to false.
        setProvisioningStatus(status, mOptions != null && mOptions.insecureModeSupported());
    }

    /**
     * Update the provisioning status, and notify the manager of the status change.
     *
     * @param status             The new state.
     * @param insecureModeUsed   Context as to whether the state was entered while using insecure provisioning or not
     */
    private void setProvisioningStatus(final ProvisioningStatus.State status, final boolean insecureModeUsed) {
        // Keep a reference to the previous status. This is needed to know if we transitioned between states.
        // In some cases we don't want to report an update to the clients if the state did not transition.
        mPreviousProvisioningStatus = mProvisioningStatus;
        // A new status object is created on each call, even when the state is the same, and the
        // previous one is kept for the transition check.
        mProvisioningStatus = new ProvisioningStatus(status, insecureModeUsed);
        onProvisioningServiceStatusChanged();
    }

    @Override
    public void onProvisioningServiceStatusChanged() {
        final Bundle data;
        final ProvisionableServiceUpdate update;

        // A repeated state is not reported. For example, a second RETRIEVE_SUPPORTED_EVENTS
        // command sets ACTIVELY_PROVISIONING again, and nothing is sent because the previous state
        // is already ACTIVELY_PROVISIONING.
        if (shouldSendUpdate()) {
            data = new Bundle();
            data.putParcelable(STATUS, mProvisioningStatus);

            // The completion extras read mWifiAssistant, which is present here because
            // PROVISIONING_COMPLETE is set by finishProvisioningProcess while the session still
            // holds its assistants.
            if (mProvisioningStatus.getProvisioningState() == ProvisioningStatus.State.PROVISIONING_COMPLETE) {
                data.putParcelableArrayList(WIFI_NETWORKS_CONFIGURED, mWifiAssistant.getConfiguredNetworks());
                data.putBoolean(REGISTRATION_COMPLETED, mIsRegistrationSuccessful);
                data.putBoolean(VERIFY_PROVISIONING_DONE, mVerifyProvisioningDoneSuccessful);
            }

            update = new ProvisionableServiceUpdate(ProvisionableServiceUpdate.Message.PROVISIONING_SESSION_STATUS_UPDATED, data);
            sendUpdateToClients(update);

            // Also send the status update to the connected provisioner
            if (mActiveProvisionerHandle != null) {
                // Skipped while no provisioner is connected. stopProvisioningSession clears the
                // handle before it sets idle, so the idle status reaches only the client.
                sendProvisioningStatusUpdateToProvisioner(mProvisioningStatus);
            }
        }
    }

    /***
     * Method to get the package name which will be used as a client name
     * @param context The context we can use to generate the package name off of
     * @return the packageName
     */
    private String getPackageName(Context context) {
        // Getting the client name from the package name
        String packageName = null;
        // Looks up this app's own package through the package manager. If the lookup fails the
        // error is logged and null is returned, which then becomes the client name.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.packageName;
            WJLog.d(TAG, "Client name set from package info. Client name = " + packageInfo.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            WJLog.e(TAG, "PackageManager couldn't find package name");
        }

        return packageName;
    }

    /***
     * Starts a provisioning session in normal or distress mode, depending on the options.
     * @param context The context we can use to generate the package name off of
     * @param options Options that controls all the configuration
     * @param clientProvisioningConfigurationHandler Handler to be called when the configuration of the Provisionable is done
     * @throws DeviceNotRegisteredException
     * @throws DeviceAlreadyRegisteredException
     */
    private void startProvisioningSession(final Context context,
                                          final ProvisioningSessionOptions options,
                                          final ClientProvisioningConfigurationHandler clientProvisioningConfigurationHandler)
            throws RadioNotEnabledException {
        // Each session starts from a fresh Wi-Fi latch and fresh outcome flags.
        mWaitForSuccessfulWifiConnectionLatch = new CountDownLatch(1);
        // These resets come before the start checks, so even a refused start leaves the flags of
        // the previous session cleared.
        mWifiConnectionState = null;
        mWifiConnectionDetails = null;
        mIsRegistrationSuccessful = mVerifyProvisioningDoneSuccessful = false;
        mHasWifiEventReported = mHasRegisteredEventReported = mHasDoneEventReported = false;
        mProvisioningDoneResult = null;
        mProvisionableEventReporter = null;
        mIsProvisionerConnected = false;
        //Check if we can Enter Distress Mode or Not.
        if (options.isDistressMode() && !mCBLRegistrationAssistant.isDeviceRegistered()) {
            throw new DeviceNotRegisteredException("Could not start distress mode provisioning with unregistered device");
        } else if (options.isDistressMode() && !mWifiAssistant.isWifiEnabled()) {
            throw new RadioNotEnabledException("Wi-Fi must be enabled when using Distress Mode");
        } else if (!options.isDistressMode() && options.getSecurityModesSupported().contains(ProvisioningSessionOptionsBuilder.SecurityMode.AUTHENTICATED_ECDHE)
                && mCBLRegistrationAssistant.isDeviceRegistered()) {
            throw new DeviceAlreadyRegisteredException("This device is registered. ZTS can only run on an unregistered device. Provisioning Stopped.");
        } else {
            // The explicit client name wins unless it is null or empty. Both "" and null fall back
            // to the package name, which can itself be null.
            mClientName = !("".equals(options.getClientName())) && options.getClientName() != null ?
                    options.getClientName() :
                    getPackageName(context);

            WJLog.i(TAG, "Beaconing mode distress? : " + options.isDistressMode());
            WJLog.d(TAG, "client name " + mClientName);

            // The client name is passed with each session metric here and to the per-step metric
            // transformers.
            mMetricsManager.onProvisioningSessionStart(mClientName);

            //Initiate Time Sync Receiver
            mTimeSyncReceiver = new TimeSyncBroadcastReceiver(context);
            // Registered now and waited on later in completeSetup, between the Wi-Fi step and
            // registration. It is unregistered in stopProvisioningSession.
            mTimeSyncReceiver.registerTimeSyncReceiver();

            //Initiate executors
            mCompleteSetupExecutor = Executors.newSingleThreadExecutor();
            // Each executor has one thread, so the status check and the timeout task of a phase
            // never run at the same time.
            mProvisioningExecutor = Executors.newScheduledThreadPool(1);
            mAdvertisingExecutor = Executors.newScheduledThreadPool(1);

            // Add the transports we're using based on radios selected
            if (options.getSupportedRadios().contains(SupportedRadios.BLE)) {
                BleProvisionableTransport bleProvisionableTransport = new BleProvisionableTransport();
                bleProvisionableTransport.open(context, options);
                mTransports.add(bleProvisionableTransport);
            }
            // Handle at least one transport enabled.
            if (mTransports.size() == 0) {
                // Thrown after the executors and receiver already exist. The caller's catch then
                // runs stopProvisioningSession to release them.
                throw new IllegalArgumentException("No radios were enabled from options.");
            } else {
                WJLog.i(TAG, "Provisionee is advertising for connection");
                mMetricsManager.onProvisionableBeaconingStart(mClientName);
            }

            // Setup the options
            mOptions = options;

            // Reads the advertising timeout from mOptions, so it has to run after the options are
            // stored.
            startAdvertisingTimeoutTask();

            // These are the five event types reported by handleRetrieveSupportedEvents.
            registerSupportedProvisionableBLEEvents();

            // Register the provisioning manager to listen for wifi updates
            mWifiAssistant.registerProvisioningManager(this);
            // The manager registers itself first, so that scan results and connection changes
            // reach onVisibleNetworksUpdated and onWifiConnectionUpdated.
            mWifiAssistant.initialize();
            // Fresh configuration assistant for each session
            mConfigurationAssistant = new ConfigurationAssistant(mSerializer);

            // Always instantiate a new controller for each new session.
            mController = new ProvisioningController();

            // Set the ClientProvisioningConfigurationHandler
            mClientProvisioningConfigurationHandler = clientProvisioningConfigurationHandler;

            // Every built-in command UUID is bound on every transport before advertising starts,
            // so a provisioner can send commands as soon as it connects.
            for (ProvisionableTransport transport : mTransports) {
                // Bind supported commands for each transport
                for (UUID commandUuid : ProvisioningCommands.PROVISIONING_COMMANDS) {
                    transport.bindCommand(commandUuid);
                }
            }

            // Switch state for provisioning status.
            setProvisioningStatus(ProvisioningStatus.State.WAITING_FOR_PROVISIONER, options.insecureModeSupported());

            // Start advertising per transport
            for (ProvisionableTransport transport : mTransports) {
                // Advertising starts only after the status has moved to WAITING_FOR_PROVISIONER
                // and the client has been told.
                transport.startAdvertising();
            }
        }
    }

    // Registers the event types supported by this manager
    private void registerSupportedProvisionableBLEEvents() {
        // Only events of these types are offered to the provisioner; stopProvisioningSession
        // clears the registration through clearAll.
        WJLog.d(TAG, "registerSupportedProvisionableBLEEvents");
        mEventManager.registerEventType(ProvisionableEvents.WIFI_VISIBLE_NETWORKS_UPDATED_EVENT_UUID);
        mEventManager.registerEventType(ProvisionableEvents.WIFI_CONNECTION_DETAILS_UPDATED_EVENT_UUID);
        mEventManager.registerEventType(ProvisionableEvents.CBL_REGISTRATION_DETAILS_UPDATED_EVENT_UUID);
        mEventManager.registerEventType(ProvisionableEvents.PROVISIONING_DONE_SUCESS_EVENT_UUID);
        mEventManager.registerEventType(ProvisionableEvents.PROVISIONING_DONE_FAILURE_EVENT_UUID);
    }

    /**
     * Teardown runs in order: transports are closed, the handle and handlers are cleared, the
     * assistants and receiver are cleaned, the idle status is reported, and last the setup chain
     * is disposed and the executors are shut down. A timeout task can call this from its own
     * executor thread, because shutdown does not interrupt the running task.
     */
    private void stopProvisioningSession() {
        WJLog.i(TAG, "Provisioning Session Stopped");

        WJLog.d(TAG, "Closing BLE Transport i.e. Releasing BLE Server and Stop Advertising");
        for (ProvisionableTransport transport : mTransports) {
            // Closing the transports releases the BLE server and stops advertising before the list
            // is cleared.
            if (null != transport)
                transport.close();
        }

        // Cleared before the idle status is set, so the idle update is not sent to the
        // provisioner.
        mActiveProvisionerHandle = null;

        if (mTransports != null) {
            mTransports.clear();
        }

        // Release client handlers
        mCommandHandlers.clear();

        if (mEventManager != null) {
            WJLog.d(TAG, "Cleaning up Event Manager");
            // Clears the event registrations of this session.
            mEventManager.clearAll();
        }

        if (mWifiAssistant != null) {
            WJLog.d(TAG, "Cleaning up WifiAssistant");
            mWifiAssistant.cleanup();
        }

        if (mCBLRegistrationAssistant != null) {
            WJLog.d(TAG, "Cleaning up CBLRegistrationAssistant");
            mCBLRegistrationAssistant.cleanUp();
        }

        if (mTimeSyncReceiver != null) {
            mTimeSyncReceiver.unregisterTimeSyncReceiver();
        }

        // Wipe out options
        mOptions = null;
        // The assistants are set to null after cleanup. A later command that needs them would find
        // no assistant until a new session sets them again.
        mWifiAssistant = null;
        mCBLRegistrationAssistant = null;
        mTimeSyncReceiver = null;

        // Reports idle to the client with the insecure flag false. After this, isSessionActive is
        // false and a new session may start.
        setProvisioningStatus(ProvisioningStatus.State.PROVISIONING_SESSION_IDLE, false);

        if (null != mCompleteSetupDisposable) {
            // Disposing stops the setup chain if it is still running. The delayed
            // forced-disconnect subscription in onComplete is separate and is not disposed here.
            mCompleteSetupDisposable.dispose();
        }

        if (null != mCompleteSetupExecutor) {
            // shutdown lets a running setup task finish and accepts no new work. A new executor is
            // created at the next session start.
            mCompleteSetupExecutor.shutdown();
        }

        if (null != mAdvertisingExecutor) {
            mAdvertisingExecutor.shutdown();
        }

        if (null != mProvisioningExecutor) {
            mProvisioningExecutor.shutdown();
        }
    }

    /**
     * Removes the given client from the custom command handlers
     * Client can be removed because they had a RemoteException occur
     *
     * @param currentClient
     */
    private void removeClient(final ProvisionableServiceClientInterface currentClient) {
        // Removes entries through the iterator so the map can change during the loop. Every entry
        // mapped to this client goes, for example one client with two command UUIDs loses both.
        for (Iterator<Map.Entry<UUID, ProvisionableServiceClientInterface>> it = mCommandHandlers.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<UUID, ProvisionableServiceClientInterface> entry = it.next();
            if (currentClient.equals(entry.getValue())) {
                it.remove();
            }
        }
    }

    /**
     * @param update Update to send to clients
     */
    private void sendUpdateToClients(final ProvisionableServiceUpdate update) {
        WJLog.i(TAG, "Updating service clients with " + update);
        try {
            // With no registered client the update is only logged and dropped.
            if (mClient != null) {
                mClient.onProvisionableServiceUpdated(update);
            } else {
                WJLog.e(TAG, "ProvisionableServiceClientInterface is null");
            }

        } catch (RemoteException e) {
            // A failed remote call drops the client, so later updates are logged as having no
            // client until it registers again.
            WJLog.e(TAG, "Failed to make call on client, removing as client: " + e.getMessage());
            mClient = null;
        }
    }

    /**
     * Sends the provisioning status to the provisioner over every transport
     *
     * @param status
     */
    private void sendProvisioningStatusUpdateToProvisioner(final ProvisioningStatus status) {
        // Each transport decides how to deliver the status to its connected provisioner.
        for (ProvisionableTransport transport : mTransports) {
            transport.onProvisioningStatusChanged(status);
        }
    }

    @Override
    public void sendEventToProvisioner(final ProvisionableEvent event, final long timeout, final TimeUnit timeoutUnits) {
        WJLog.i(TAG, "sendEventToProvisioner");
        WJLog.d(TAG, "sendEventToProvisioner" + " event  = " + event.getEventData());

        // Post the event and notify each transport of the new event instance
        for (ProvisionableTransport transport : mTransports) {
            // The event is posted once per transport, so each transport receives its own
            // notification. With two transports the manager would hold two entries for one event.
            final ProvisionableEventNotification notification = mEventManager.postEvent(event, timeout, timeoutUnits);
            transport.onProvisionableEvent(notification);
        }
    }

    @Override
    public void onProvisionerConnected(final Object deviceHandle) throws ProvisioningException {
        WJLog.i(TAG, "Connected to Provisioner");
        // A null handle or a second connection is refused with ProvisioningException, and the
        // existing connection stays.
        if (deviceHandle == null) {
            throw new ProvisioningException("deviceHandle cannot be null.");
        } else if (mActiveProvisionerHandle != null) {
            throw new ProvisioningException("Active provisioner already exists.");
        } else {
            WJLog.i(TAG, "Provisioner " + deviceHandle + " connected.");
            // The handle is stored first and the connected flag is set before the status changes,
            // so the advertising check sees the connection on its next run.
            mActiveProvisionerHandle = deviceHandle;

            WJLog.d(TAG, "onProvisionerConnected; Setting the ProvisioningStatus.State = Connected to Provisioner");
            /*
             * Advertising is stopped once connected, but only above SDK 22.
             */

            mIsProvisionerConnected = true;

            // Reported to the client and, now that a handle is set, to the provisioner as well.
            setProvisioningStatus(ProvisioningStatus.State.CONNECTED_TO_PROVISIONER);
            // LOLLIPOP_MR1 is API 22. On API 22 and below advertising keeps running after a
            // connection.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                WJLog.d(TAG, "Build Version is " + Build.VERSION.SDK_INT + ". Hence, advertising will be stopped.");
                for (ProvisionableTransport transport : mTransports) {
                    WJLog.i(TAG, "Stopping advertising because provisionable is connected to provisioner");
                    transport.stopAdvertising();
                }
            } else {
                WJLog.d(TAG, "Build Version is " + Build.VERSION.SDK_INT + ". Hence, advertising couldn't be stopped.");
            }

            // Start the provisioning timeout
            startProvisioningTimeoutTask();
        }
    }

    @Override
    public void onProvisionerDisconnected(final Object deviceHandle) throws ProvisioningException {
        WJLog.i(TAG, "Provisioner Disconnected");
        // Refused when the handle is null, when no provisioner is connected, or when the handle
        // differs from the active one; only the active provisioner can end the connection.
        if (deviceHandle == null) {
            throw new ProvisioningException("deviceHandle cannot be null.");
        } else if (mActiveProvisionerHandle == null) {
            throw new ProvisioningException("No active provisioner to disconnect.");
        } else if (!mActiveProvisionerHandle.equals(deviceHandle)) {
            throw new ProvisioningException("deviceHandle is not the active provisioner.");
        } else {
            WJLog.i(TAG, "Provisioner " + deviceHandle + " disconnected.");
            mActiveProvisionerHandle = null;

            // Decides between completion and termination from the flags gathered by the setup
            // chain. A disconnect before setup finishes takes the terminated path.
            finishProvisioningProcess();
        }
    }

    @Override
    public void onAdvertisingStateChanged(final int status, final String msg, final SupportedRadios supportedRadios) {
        // The bundle uses plain string keys, and goes to the client only.
        final Bundle data = new Bundle();
        data.putInt("status", status);
        data.putString("msg", msg);
        data.putParcelable("radio", supportedRadios);
        sendUpdateToClients(new ProvisionableServiceUpdate(ProvisionableServiceUpdate.Message.ADVERTISING_STATUS_UPDATED, data));
    }

    /**
     * This method is called when a user registers as a command handler for custom commands.
     */
    @Override
    public void onProvisioningCommandInterfaceUpdated() {
        // Lists the UUIDs of every registered custom command in one event that times out after 30
        // seconds.
        sendEventToProvisioner(new ProvisionableCommandInterfaceUpdatedEvent(new UuidCollection(mCommandHandlers.keySet())),
                30, TimeUnit.SECONDS);
    }

    /**
     * This method is called when a user registers as an event handler for custom events.
     */
    @Override
    public void onProvisioningEventInterfaceUpdated() {
        sendEventToProvisioner(new ProvisionableCommandInterfaceUpdatedEvent(new UuidCollection(mCommandHandlers.keySet())),
                30, TimeUnit.SECONDS);
    }

    /**
     * Forwards the scan results to the provisioner as an event with a 30-second timeout; the
     * client is not told.
     */
    @Override
    public void onVisibleNetworksUpdated(final WifiScanResultCollection visibleNetworks) {
        // Send to provisioner
        sendEventToProvisioner(new VisibleNetworksUpdatedEvent(visibleNetworks), 30, TimeUnit.SECONDS);
    }

    @Override
    public void setProvisioningMethod(final ProvisioningSessionOptionsBuilder.SecurityMode method) {
        final ProvisionableServiceUpdate update;
        final Bundle data = new Bundle();
        // Sent only to the client, as a PROVISIONING_METHOD_UPDATED update.
        data.putParcelable(PROVISIONING_METHOD, method);

        update = new ProvisionableServiceUpdate(ProvisionableServiceUpdate.Message.PROVISIONING_METHOD_UPDATED, data);
        sendUpdateToClients(update);
    }

    @Override
    public void onWifiConnectionUpdated(final WifiConnectionDetails connectionDetails) {
        WJLog.i(TAG, "onWifiConnectionUpdated");
        WJLog.d(TAG, "onWifiConnectionUpdated" + " details=" + connectionDetails);

        // Caches the details so that REFRESH_WIFI_CONNECTION_DETAILS can answer without asking the
        // Wi-Fi assistant.
        mWifiConnectionDetails = connectionDetails;
        mWifiConnectionState = mWifiConnectionDetails.getConnectionState();

        // A CountDownLatch of one cannot be re-armed, so each session start creates a new one.
        if(mWifiConnectionState == WifiConnectionDetails.State.CONNECTED){
            // Counting down an already released latch has no effect, so repeated CONNECTED reports
            // are harmless.
            mWaitForSuccessfulWifiConnectionLatch.countDown();
        }

        final Bundle data = new Bundle();
        data.putParcelable(DETAILS, connectionDetails);
        // The client is updated before the provisioner receives the matching event.
        sendUpdateToClients(new ProvisionableServiceUpdate(ProvisionableServiceUpdate.Message.WIFI_CONNECTION_UPDATED, data));

        // Send to provisioner
        sendEventToProvisioner(new WifiConnectionUpdatedEvent(connectionDetails), 30, TimeUnit.SECONDS);
    }

    @Override
    public void onRegistrationUpdated(final CBLRegistrationDetails details) {
        WJLog.i(TAG, "onRegistrationUpdated" + " details=" + details);
        final Bundle data = new Bundle();
        data.putParcelable(DETAILS, details);

        // Here the provisioner receives the event before the client update.
        sendEventToProvisioner(new CBLRegistrationUpdatedEvent(details), 30, TimeUnit.SECONDS);
        sendUpdateToClients(new ProvisionableServiceUpdate(ProvisionableServiceUpdate.Message.REGISTRATION_STATUS_UPDATED, data));
    }

    @Override
    public ProvisioningCommandResponse onCommandReceived(final ProvisioningCommand command) {
        // The command must be non-null. Built-in UUIDs are matched first, in the order below.
        final UUID commandId = command.getIdentifier();

        WJLog.d(TAG, "onCommandReceived: " + command.toString());

        // Dispatch incoming provisioner commands to their handlers
        if (ProvisioningCommands.RETRIEVE_SUPPORTED_COMMANDS_UUID.equals(commandId)) {
            // Replies with the custom command UUIDs, not the built-in ones.
            return handleRetrieveSupportedCommands();
        } else if (ProvisioningCommands.RETRIEVE_SUPPORTED_EVENTS_UUID.equals(commandId)) {
            // Receiving this command means the provisioner is actively provisioning
            setProvisioningStatus(ProvisioningStatus.State.ACTIVELY_PROVISIONING);
            // This command also marks the session as actively provisioning before the supported
            // events are returned.
            return handleRetrieveSupportedEvents();
        } else if (ProvisioningCommands.RETRIEVE_EVENT_OBJECT_UUID.equals(commandId)) {
            return handleRetrieveEventObject(command);
        } else if (ProvisioningCommands.INITIATE_VISIBLE_NETWORK_SCAN_COMMAND_UUID.equals(commandId)) {
            return mWifiAssistant.handleInitiateVisibleNetworkScanCommand();
        } else if (ProvisioningCommands.GET_VISIBLE_NETWORKS_COMMAND_UUID.equals(commandId)) {
            return mWifiAssistant.handleGetVisibleNetworksCommand();
        } else if (ProvisioningCommands.SAVE_CONFIGURED_NETWORK_COMMAND_UUID.equals(commandId)) {
            // Kept in a field before its payload is handed to the Wi-Fi assistant.
            mCommand = command;
            return mWifiAssistant.handleSaveConfiguredNetworkCommand(mCommand.getData());
        } else if (ProvisioningCommands.REFRESH_WIFI_CONNECTION_DETAILS_UUID.equals(commandId)) {
            // Use the cached details if present, otherwise look them up
            if (mWifiConnectionDetails != null) {
                // Status 0 with the cached details serialized. The assistant is asked only before
                // any Wi-Fi update has arrived in this session.
                return new ProvisioningCommandResponse(ProvisioningCommands.REFRESH_WIFI_CONNECTION_DETAILS_UUID, 0, mSerializer.serialize(mWifiConnectionDetails));
            } else {
                return mWifiAssistant.handleRefreshWifiConnectionDetails();
            }
        } else if (ProvisioningCommands.DELETE_CONFIGURED_NETWORK_COMMAND_UUID.equals(commandId)) {
            return mWifiAssistant.handleDeleteConfiguredNetworkCommand(command.getData());
        } else if (ProvisioningCommands.DELETE_ALL_CONFIGURED_NETWORKS_COMMAND_UUID.equals(commandId)) {
            return mWifiAssistant.handleDeleteAllConfiguredNetworksCommand();
        } else if (ProvisioningCommands.REGISTER_WITH_CODE_BASED_LINKING.equals(commandId)) {

            mRegistrationProvisioningCommand = command;
            // The command is kept in a field before being passed to the registration assistant.
            return mCBLRegistrationAssistant.handleRegisterDeviceRequest(mRegistrationProvisioningCommand);
        } else if (ProvisioningCommands.REFRESH_CBL_REGISTRATION_DETAILS_UUID.equals(commandId)) {
            return mCBLRegistrationAssistant.handleRefreshRegistrationStateRequest();
        } else if (ProvisioningCommands.SET_CONFIGURATION_UUID.equals(commandId)) {
            // These configuration commands use the assistant created for this session, so each
            // session starts with fresh configuration.
            return mConfigurationAssistant.handleSetConfiguration(command.getData());
        } else if (ProvisioningCommands.GET_CONFIGURATION_UUID.equals(commandId)) {
            return mConfigurationAssistant.handleGetConfiguration();
        } else if (ProvisioningCommands.DELETE_CONFIGURATION_UUID.equals(commandId)) {
            return mConfigurationAssistant.handleDeleteConfiguration();
        } else if (ProvisioningCommands.DELETE_CONFIGURATION_SET_UUID.equals(commandId)) {
            return mConfigurationAssistant.handleDeleteConfigurationSet(command.getData());
        } else if (ProvisioningCommands.GET_DEVICE_DETAILS_UUID.equals(commandId)) {
            return handleDeviceDetails();
        } else if (ProvisioningCommands.PROVISIONING_COMPLETE_UUID.equals(commandId)) {
            // Replies at once; the remaining setup runs later on the complete-setup executor.
            return handleCompleteProvisioning();
        } else if (ProvisioningCommands.GET_PROVISIONING_FAILURE_CAUSE_UUID.equals(commandId)) {
            return handleGetProvisioningFailureCause();
        } else if (mCommandHandlers.containsKey(commandId)) {
            final ProvisionableServiceClientInterface client = mCommandHandlers.get(commandId);

            try {
                // forward the command to the custom Handler and return its result.
                return client.onCustomCommandReceived(command);
            } catch (RemoteException e) {
                WJLog.e(TAG, "Failed to make call on client, removing as client: " + e.getMessage());
                removeClient(client);
                // Status 1 reports the failed remote call. The client's entries are gone
                // afterwards, so the same command then falls through to status 2.
                return new ProvisioningCommandResponse(commandId, 1);
            }
        }
        // Unknown command
        return new ProvisioningCommandResponse(commandId, 2);
    }

    /**
     * Returns the serialized UUIDs of the registered custom commands.
     *
     * @return
     */
    private ProvisioningCommandResponse handleRetrieveSupportedCommands() {
        WJLog.i(TAG, "handleRetrieveSupportedCommands");
        // The reply lists only the custom command UUIDs registered by clients.
        return new ProvisioningCommandResponse(ProvisioningCommands.RETRIEVE_SUPPORTED_COMMANDS_UUID, 0, mSerializer.serialize(new UuidCollection(mCommandHandlers.keySet())));
    }

    /**
     * Queries the available provisioning events and returns serialized events.
     *
     * @return
     */
    private ProvisioningCommandResponse handleRetrieveSupportedEvents() {
        WJLog.i(TAG, "handleRetrieveSupportedEvents");
        return new ProvisioningCommandResponse(
                ProvisioningCommands.RETRIEVE_SUPPORTED_EVENTS_UUID,
                0,
                mSerializer.serialize(
                        new ProvisionableEventTypeCollection(mEventManager.getSupportedEvents())
                ));
    }

    private ProvisioningCommandResponse handleRetrieveEventObject(final ProvisioningCommand command) {
        WJLog.i(TAG, "handleRetrieveEventObject" + " command=" + command);
        // The payload has to deserialize to an Integer instance hash. A malformed payload gives
        // null, and the reply carries status 3.
        final Integer instanceHash = deserialize(command.getData(), TypeToken.of(Integer.class));

        if (instanceHash == null) {
            return new ProvisioningCommandResponse(ProvisioningCommands.RETRIEVE_EVENT_OBJECT_UUID, 3);
        }

        // First we make sure the event is still active
        final boolean isEventActive = mEventManager.hasActiveEvent(instanceHash);

        // Status -10 when the hash matches no active event, for example one already gone.
        if (!isEventActive) {
            return new ProvisioningCommandResponse(ProvisioningCommands.RETRIEVE_EVENT_OBJECT_UUID, -10);
        }

        // Next we extract the event object from the manager
        final ProvisionableEvent event = mEventManager.getEventObject(instanceHash);

        // Status -11 when the event is reported active but no object can be found for it.
        if (event == null) {
            // Event wasn't found while still active
            return new ProvisioningCommandResponse(ProvisioningCommands.RETRIEVE_EVENT_OBJECT_UUID, -11);
        }

        // Return the serialized event
        return new ProvisioningCommandResponse(ProvisioningCommands.RETRIEVE_EVENT_OBJECT_UUID, 0, mSerializer.serialize(event));
    }

    private ProvisioningCommandResponse handleDeviceDetails() {
        WJLog.i(TAG, "handleDeviceDetails");
        // Device details come from the session options, which are set only while a session runs.
        // They are sent together with the stored network sync token. Set-up options may have none.
        final DeviceDetails deviceDetails = mOptions.getDeviceDetails();
        // The token is read from the private preferences file on each request, so the reply
        // carries the currently stored value.
        SharedPreferences networkSyncTokenSharedPreferences = getNetworkSyncTokenSharedPreferences();
        String token = mNetworkSyncTokenFetcher.getStoredNetworkToken(networkSyncTokenSharedPreferences);
        DeviceDetailsProtoData details = new DeviceDetailsProtoData(deviceDetails, token);

        // The details object is built before this check, so a null DeviceDetails is still
        // serialized with the token; the branch only decides what is logged.
        if (deviceDetails != null && deviceDetails.hasLastConnectionWifiDetails()) {
            WJLog.i(TAG, "lastConnectionWifiDetails found");
            WJLog.d(TAG, deviceDetails.getLastConnectionWifiDetails().toString());
        } else {
            WJLog.i(TAG, "No lastConnectionWifiDetails present.");
        }
        return new ProvisioningCommandResponse(ProvisioningCommands.GET_DEVICE_DETAILS_UUID, 0, mSerializer.serialize(details));
    }

    private ProvisioningCommandResponse handleCompleteProvisioning() {
        WJLog.i(TAG, "handleCompleteProvisioning");
        // The FutureTask only adapts completeSetup to the executor. Nothing reads its result, and
        // the command reply is returned before the setup starts.
        final FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                completeSetup();
                return null;
            }
        });

        // The executor has one thread, so a second completion command waits until the first
        // completeSetup call has returned.
        mCompleteSetupExecutor.submit(task);
        return new ProvisioningCommandResponse(ProvisioningCommands.PROVISIONING_COMPLETE_UUID, 0);
    }

    /**
     * Any deserialization failure is logged and turned into null, so callers have to treat null as
     * a bad payload.
     */
    private <T> T deserialize(final byte[] serializedData, TypeToken<T> typeToken) {
        try {
            return mSerializer.deserialize(serializedData, typeToken);
        } catch (final Exception e) {
            WJLog.e(TAG, "Error deserializing payload for " + typeToken + ": " + e.getMessage());
            return null;
        }
    }

    private boolean shouldSendUpdate() {
        // With no previous status, which is true only before the first change, the update is sent.
        if (mPreviousProvisioningStatus == null) {
            return true;
        }
        // Only the state is compared, so a change in the insecure flag alone is not reported.
        return mProvisioningStatus.getProvisioningState() != (mPreviousProvisioningStatus.getProvisioningState());
    }

    /**
     * Runs through the remaining setup process on the complete setup executor.
     */
    private void completeSetup() {
        // The chain is subscribed on the complete-setup thread, and the latch wait blocks that
        // thread. The time sync wait, the verify step and the distress choice are built when the
        // chain is assembled, not when each step runs. In distress mode deregistration and
        // registration are replaced by Completable.complete(), so the chain goes configuration,
        // Wi-Fi, time sync, verify. Any step that errors skips the rest and reaches onError.
        WJLog.i(TAG, "Complete Setting Up Provisionee");
        /*
         * Call Code
         * 1. setConfiguration
         * 2. wifiConnection
         * 3. deviceRegistration (ZTS)
         * 4. verifyProvisioningDone
         *
         * Response Code
         * 1. handleConfigurationSent
         * 2. waitForSuccessfulWifiConnection
         * 3. handleRegistrationRequestResult (ZTS 'successful')
         * 4. handleProvisioningDoneResult
         *
         * mController and mConfigurationAssistant are both instantiated in startProvisioningSession
         */
        mCompleteSetupDisposable = setConfiguration()
                .andThen(wifiConnection())
                .andThen(mTimeSyncReceiver.waitForTimeSyncToComplete())
                .andThen(mOptions.isDistressMode() ? Completable.complete() : deregisterAlreadyRegisteredDevice())
                .andThen(mOptions.isDistressMode() ? Completable.complete() : deviceRegistration())
                .andThen(mController.verifyProvisioningDone(mClientProvisioningConfigurationHandler))
                .flatMapCompletable(handleProvisioningDoneResult())
                .subscribeWith(new DisposableCompletableObserver() {
                    // The timer runs on the default computation scheduler. After 10 000 ms it
                    // finishes the session if the provisioner has not disconnected by then.
                    @Override
                    public void onComplete() {
                        // Here we need to ungracefully finish the process if the provisioner hasn't disconnected itself
                        WJLog.d(TAG, "Provisioning Complete. Waiting for Provisioner to disconnect");
                        Completable.timer(PROVISIONER_GRACEFUL_DISCONNECT_TIME_MS, TimeUnit.MILLISECONDS)
                            .andThen(ungracefullyDisconnectIfStillConnected())
                            .subscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error is only logged and no status changes here. The session then
                        // ends through a disconnect, which finds the flags unset and terminates,
                        // or through the provisioning timeout.
                        WJLog.e(TAG, "An error occurred while provisioning", e);
                    }
                });
    }

    private Completable setConfiguration(){
        // The controller step completes first, then the handler runs. The metrics transformer
        // records both under SET_CONFIGURATION_IN_DATA_MAP.
        return mController.setConfiguration(mConfigurationAssistant)
                .andThen(handleConfigurationSent())
                .compose(new MetricsManagerCompletableTransformer(
                        mMetricsManager.getMetricsRecorderProvider(),
                        WhisperJoinMetricSourceName.SET_CONFIGURATION_IN_DATA_MAP,
                        mClientName));
    }

    private Completable wifiConnection(){
        // Connection is requested through the controller, and the step completes only when the
        // latch shows a CONNECTED state.
        return mController.connectToWifi(mWifiAssistant)
                .andThen(waitForSuccessfulWifiConnection())
                .compose(new MetricsManagerCompletableTransformer(
                        mMetricsManager.getMetricsRecorderProvider(),
                        WhisperJoinMetricSourceName.CONNECT_TO_WIFI,
                        mClientName));
    }

    private Completable deviceRegistration(){
        // The registration result is mapped to the outcome flag by
        // handleRegistrationRequestResult, and the whole step is timed as REGISTER_DEVICE.
        return mController.registerDevice(mCBLRegistrationAssistant)
                .flatMapCompletable(handleRegistrationRequestResult())
                .compose(new MetricsManagerCompletableTransformer(
                        mMetricsManager.getMetricsRecorderProvider(),
                        WhisperJoinMetricSourceName.REGISTER_DEVICE,
                        mClientName));
    }

    /**
     * Creates a reporter for telemetry events and passes the configuration data map to the client.
     * The reporter is not created if no report URL is present in the configuration.
     *
     * @return
     */
    private Completable handleConfigurationSent() {
        // Deferred so that the data map is read at subscription time, after the controller has
        // applied the configuration. Without the report URL key no reporter is created, and every
        // later report check then returns false.
        return Completable.defer(new Callable<CompletableSource>() {
            @Override
            public CompletableSource call() throws Exception {
                final String reportUrl = mConfigurationAssistant.getStringValueFromDataMap("DSS.ReportUrl");
                WJLog.d(TAG, "Reporting URL = " + reportUrl);
                if (reportUrl != null) {
                    mProvisionableEventReporter = mEventReporter.registerNewReporter(reportUrl, mEventReporter.createProvisionableInfo(mOptions));
                }

                try {
                    // Hand the configuration data map to the client
                    WJLog.d(TAG, "Sending Provisionable Client configuration data map");
                    // A RemoteException from the client becomes a chain error, so Wi-Fi and the
                    // later steps are skipped.
                    mClientProvisioningConfigurationHandler.onProvisioningConfigurationSet(mConfigurationAssistant.getConfiguration());
                } catch (RemoteException e) {
                    WJLog.e(TAG, "A remote exception occurred when sending client configuration data map", e);
                    return Completable.error(e);
                }

                return Completable.complete();
            }
        });
    }

    private Completable waitForSuccessfulWifiConnection(){
        // Blocks the setup thread for up to 30 seconds. If Wi-Fi connected earlier in the session
        // the latch is already open and the wait returns at once; otherwise, after 30 seconds, the
        // chain fails with NetworkConnectivityException.
        return Completable.defer(new Callable<CompletableSource>() {
            @Override
            public CompletableSource call() throws Exception {
                try {
                    // Released by onWifiConnectionUpdated once connected; a timeout fails the chain
                    if (!mWaitForSuccessfulWifiConnectionLatch.await(30, TimeUnit.SECONDS)) {
                        return Completable.error(new NetworkConnectivityException("Wi-Fi did not connect within 30 seconds"));
                    }
                } catch (InterruptedException e) {
                    WJLog.e(TAG, "Wifi latch was interrupted", e);
                    return Completable.error(e);
                }

                // Runs after the latch is open. The state check still guards the report, and the
                // flag stops a second report in the same session.
                if (shouldReportNetworkedEvent()) {
                    mEventReporter.reportWifiConnectionEventSuccess(mProvisionableEventReporter, mWifiConnectionDetails);
                    mHasWifiEventReported = true;
                    WJLog.i(TAG, "Networked Success Event Reported");
                }

                return Completable.complete();
            }
        });
    }

    private Completable deregisterAlreadyRegisteredDevice(){
        // Used only outside distress mode, just before deviceRegistration.
        return Completable.defer(new Callable<CompletableSource>() {
            @Override
            public CompletableSource call() throws Exception {
                // Deregister the device before registering it
                mCBLRegistrationAssistant.handleDeregisterDevice();

                return Completable.complete();
            }
        });
    }

    private Function<CBLRegistrationDetails, CompletableSource> handleRegistrationRequestResult(){
        return new Function<CBLRegistrationDetails, CompletableSource>() {
            @Override
            public CompletableSource apply(CBLRegistrationDetails details) throws Exception {
                // Only completed details count as a successful registration. An error from
                // registerDevice never reaches this function and fails the chain instead.
                mIsRegistrationSuccessful = details.getRegistrationState() == CBLRegistrationDetails.State.REGISTRATION_COMPLETE;
                // Requires a reporter, a successful registration and no earlier report in this
                // session.
                if (shouldReportRegisteredEvent()) {
                    mEventReporter.reportRegisteredEventSuccess(mProvisionableEventReporter);
                    mHasRegisteredEventReported = true;
                    WJLog.i(TAG, "Registration Complete Event Reported");
                }
                return Completable.complete();
            }
        };
    }

    private Function<ProvisioningDoneResult, CompletableSource> handleProvisioningDoneResult(){
        return new Function<ProvisioningDoneResult, CompletableSource>() {
            @Override
            public CompletableSource apply(ProvisioningDoneResult result) throws Exception {
                WJLog.d(TAG, "getProvisioningDoneResult" + " Success " + result);
                // The result is kept for failure-cause requests, and its success flag feeds
                // finishProvisioningProcess and the status check.
                mProvisioningDoneResult = result;
                mVerifyProvisioningDoneSuccessful = mProvisioningDoneResult.isSuccessful();

                ProvisionableEvent provisioningDoneEvent;
                if (mVerifyProvisioningDoneSuccessful) {
                    provisioningDoneEvent = new ProvisioningDoneSuccessEvent();
                } else {
                    // A failure result must supply an error code, since it is unboxed with
                    // intValue.
                    ProvisioningFailure provisioningFailure = new ProvisioningFailure(mProvisioningDoneResult.getErrorCode().intValue(),
                            mProvisioningDoneResult.getErrorMessage());
                    provisioningDoneEvent = new ProvisioningDoneFailureEvent(provisioningFailure);
                }

                // Send the provisioningDoneEvent to provisioner
                sendEventToProvisioner(provisioningDoneEvent, 30, TimeUnit.SECONDS);

                // Report the provisioningDoneEvent
                if (shouldReportDoneEvent()) {
                    // Requires a reporter, a successful verify, no earlier report, and either
                    // distress mode or a successful registration.
                    mEventReporter.reportDoneEventSuccess(mProvisionableEventReporter);
                    mHasDoneEventReported = true;
                    WJLog.i(TAG, "Done Event Reported");
                }

                return Completable.complete();
            }
        };
    }

    private Completable ungracefullyDisconnectIfStillConnected(){
        return Completable.defer(new Callable<CompletableSource>() {
            @Override
            public CompletableSource call() throws Exception {
                // A graceful disconnect has already run finishProvisioningProcess, which cleared
                // this flag, so the session is not finished twice along this path.
                if(!mIsProvisionerConnected){
                    WJLog.i(TAG, "Provisioner already gracefully disconnected.");
                    return Completable.complete();
                }

                WJLog.i(TAG, "Ungracefully finishing Provisioning process...");
                // Finishes the session while the handle is still set, so the final status also
                // reaches the provisioner.
                finishProvisioningProcess();
                return Completable.complete();
            }
        });
    }

    private void finishProvisioningProcess() {
        WJLog.d(TAG, "finishProvisioningProcess");
        // The session succeeds only with Wi-Fi connected, verification passed, and either distress
        // mode or a successful registration. For example, a connected non-distress run that
        // verified but failed registration is terminated: the client gets TERMINATED and then IDLE
        // from the stop.
        mIsProvisionerConnected = false;
        if (mWifiConnectionState == WifiConnectionDetails.State.CONNECTED &&
                (mOptions.isDistressMode() || mIsRegistrationSuccessful) &&
                mVerifyProvisioningDoneSuccessful) {
            mMetricsManager.onProvisioningSessionStop();
            // On success the session is not stopped, so it stays in PROVISIONING_COMPLETE until an
            // explicit stop.
            setProvisioningStatus(ProvisioningStatus.State.PROVISIONING_COMPLETE);
        } else {
            mMetricsManager.onProvisioningSessionError();
            setProvisioningStatus(ProvisioningStatus.State.PROVISIONING_TERMINATED);
            stopProvisioningSession();
        }
    }

    private ProvisioningCommandResponse handleGetProvisioningFailureCause() {

        WJLog.i(TAG, "handleGetProvisioningFailureCause");

        //Check if ProvisioningDoneResult is set.
        if(mProvisioningDoneResult != null && !mProvisioningDoneResult.isSuccessful()) {
            // Answers only after a failed verify. The failure has the same form as the one sent in
            // ProvisioningDoneFailureEvent.
            ProvisioningFailure provisioningFailure = new ProvisioningFailure(mProvisioningDoneResult.getErrorCode().intValue(),
                    mProvisioningDoneResult.getErrorMessage());

            return new ProvisioningCommandResponse(ProvisioningCommands.GET_PROVISIONING_FAILURE_CAUSE_UUID, 0, mSerializer.serialize(provisioningFailure));
        }

        WJLog.d(TAG, "getProvisioningFailureCause called when no failure exists");
        // Status -10 covers both a successful result and no result yet.
        return new ProvisioningCommandResponse(ProvisioningCommands.GET_PROVISIONING_FAILURE_CAUSE_UUID, -10);
    }

    /**
     * Each telemetry event is reported at most once per session, since the reported flags are only
     * set to true until the next session start.
     */
    private boolean shouldReportNetworkedEvent(){
        // Requires a reporter, a connected Wi-Fi state and no earlier report in this session.
        return mProvisionableEventReporter != null &&
                mWifiConnectionState == WifiConnectionDetails.State.CONNECTED &&
                !mHasWifiEventReported;
    }

    private boolean shouldReportDoneEvent(){
        return mProvisionableEventReporter != null &&
                (mOptions.isDistressMode() || mIsRegistrationSuccessful) &&
                !mHasDoneEventReported &&
                mVerifyProvisioningDoneSuccessful;
    }

    private boolean shouldReportRegisteredEvent(){
        return mProvisionableEventReporter != null && //Check if its initialized
                mIsRegistrationSuccessful &&
                !mHasRegisteredEventReported;
    }

    protected void startProvisioningTimeoutTask() {
        WJLog.d(TAG, "startProvisioningTimeoutTask");

        // The conversion truncates to whole seconds, so 120000 ms gives 120 s and 999 ms gives 0
        // s, which makes the timeout fire at once.
        final long provisioningTimeout = TimeUnit.MILLISECONDS.toSeconds(mOptions.getProvisioningTimeoutMilliseconds());

        Runnable provisioningStatusCheckTask = new Runnable() {
            @Override
            public void run() {
                // Same success condition as finishProvisioningProcess. On success the check
                // cancels itself and shuts the executor down. By default a
                // ScheduledThreadPoolExecutor still runs delayed tasks after shutdown, so the
                // timeout task runs and finds the executor shut down.
                if (mWifiConnectionState == WifiConnectionDetails.State.CONNECTED &&
                        (mOptions.isDistressMode() || mIsRegistrationSuccessful) &&
                        mVerifyProvisioningDoneSuccessful) {

                    mScheduledProvisioningTask.cancel(true);
                    mProvisioningExecutor.shutdown();
                }
            }
        };
        // First run happens immediately and then every 10 seconds until success or timeout.
        mScheduledProvisioningTask = mProvisioningExecutor
                .scheduleAtFixedRate(provisioningStatusCheckTask, EXECUTOR_TIME_DELAY, PROVISIONING_EXECUTOR_TIME_PERIOD_SEC, TimeUnit.SECONDS);

        mProvisioningExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                // Stops the periodic check, whether or not provisioning succeeded.
                mScheduledProvisioningTask.cancel(true);

                WJLog.i(TAG, "Provisioning timed out after: " + provisioningTimeout + " seconds.");

                // The executor is already shut down if provisioning succeeded in time
                if (!mProvisioningExecutor.isShutdown()) {
                    // The executor is shut down here so that this cleanup runs once.
                    WJLog.d(TAG, "Shutting down scheduled executor service for provisioning timeout.");
                    mProvisioningExecutor.shutdown();
                    mMetricsManager.onProvisioningSessionTimeout();
                    // The handle is cleared before the status changes, so TIMEOUT and TERMINATED
                    // reach only the client, which gets both because each is a new state.
                    mActiveProvisionerHandle = null;
                    setProvisioningStatus(ProvisioningStatus.State.PROVISIONING_TIMEOUT);
                    setProvisioningStatus(ProvisioningStatus.State.PROVISIONING_TERMINATED);
                    WJLog.w(TAG, "Failed to provision within Provisioning Timeout limit. Stopping Provisioning");
                    stopProvisioningSession();
                }
            }
        }, provisioningTimeout, TimeUnit.SECONDS);
    }

    protected void startAdvertisingTimeoutTask() {
        WJLog.d(TAG, "startAdvertisingTimeoutTask");

        // Same whole-second truncation as the provisioning timeout, for example 30000 ms gives 30
        // s.
        final long advertisingTimeout = TimeUnit.MILLISECONDS.toSeconds(mOptions.getAdvertisingTimeoutMilliseconds());

        Runnable advertisingStatusCheckTask = new Runnable() {
            @Override
            public void run() {
                // Polled at a microsecond period. Once a provisioner connects, the check cancels
                // itself, shuts the executor down and records the connection metric once.
                if (mIsProvisionerConnected) {

                    mScheduledAdvertisingTask.cancel(true);
                    WJLog.d(TAG, "Provisionable is connected to provisioner. Shutting down scheduled executor service for advertising timeout");
                    mAdvertisingExecutor.shutdown();

                    mMetricsManager.onProvisionableConnectedToProvisioner();
                }
            }
        };
        // Starts immediately and repeats at the 10-unit microsecond period.
        mScheduledAdvertisingTask = mAdvertisingExecutor.scheduleAtFixedRate(advertisingStatusCheckTask, EXECUTOR_TIME_DELAY, ADVERTISING_EXECUTOR_TIME_PERIOD_MICRO_SEC, TimeUnit.MICROSECONDS);

        // The executor is already shut down if a provisioner connected in time
        mAdvertisingExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                // The timeout task still runs after a shutdown, because delayed tasks are kept by
                // default, so the executor state decides what happens next.
                mScheduledAdvertisingTask.cancel(true);
                WJLog.i(TAG, "Advertising timed out after: " + advertisingTimeout + " seconds.");

                if (!mAdvertisingExecutor.isShutdown()) {
                    WJLog.d(TAG, "Shutting down scheduled executor service for advertising timeout.");
                    mAdvertisingExecutor.shutdown();
                    // A provisioner may connect after the last check but before this task. The
                    // executor is then shut down without terminating the session.
                    if (!mIsProvisionerConnected) {
                        mMetricsManager.onProvisionableAdvertisementTimeout();
                        setProvisioningStatus(ProvisioningStatus.State.ADVERTISEMENT_TIMEOUT);
                        setProvisioningStatus(ProvisioningStatus.State.PROVISIONING_TERMINATED);
                        WJLog.w(TAG, "Failed to advertise within Advertising Timeout limit. Stopping Provisioning");
                        // Ends the session from the advertising executor's own thread; shutdown
                        // there does not interrupt this task.
                        stopProvisioningSession();
                    }
                }
            }
        }, advertisingTimeout, TimeUnit.SECONDS);
    }

    @Override
    public SharedPreferences getNetworkSyncTokenSharedPreferences() {
        // MODE_PRIVATE keeps the token file readable only by this app.
        return mContext.getSharedPreferences(NETWORK_SYNC_TOKEN_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }
}
