/*
 * Wraps another session manager and puts a trust negotiation in front of its command handling.
 * When a provisioning session starts, the security modes in the session options decide which of
 * the three injected trust providers are kept, and each kept provider is initialized when a
 * provisioner connects. Negotiation commands are offered to those providers in list order, and the
 * first one that answers becomes the selected provider for the connection. Once that provider
 * reports its negotiation complete, every other command is decrypted with its encryption provider,
 * handled by the wrapped manager, and its response encrypted. All remaining calls pass straight
 * through.
 */
package com.amazon.whisperjoin.provisionableSDK;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommands;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.ProvisionableEvent;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.DecryptionFailedException;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.EncryptionFailedException;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.TrustProvider;
import com.amazon.whisperjoin.common.sharedtypes.exceptions.TrustCommandNotHandledException;
import com.amazon.whisperjoin.common.sharedtypes.exceptions.TrustProviderInitializationFailedException;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.ProvisioningStatus;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.registration.CBLRegistrationDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiScanResultCollection;
import com.amazon.whisperjoin.common.sharedtypes.radios.SupportedRadios;
import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.amazon.whisperjoin.provisionableSDK.assistants.CBLRegistrationAssistant;
import com.amazon.whisperjoin.provisionableSDK.assistants.ProvisionerSessionManager;
import com.amazon.whisperjoin.provisionableSDK.exceptions.ProvisioningException;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * SecureSessionManager is a decorator of ProvisionerSessionManager that will handle all the trust
 * commands (ECDHE/PAKE) and then delegate everything else to the Decorated Session Manager.
 * Trust commands are normally the first commands since they are required to setup the secure
 * channel for provisioning.
 */
public class SecureSessionManager implements ProvisionerSessionManager {
    private static final String TAG = SecureSessionManager.class.getName();

    /**
     * Commands whose identifier is in this set are answered only by the trust providers and never
     * reach the wrapped manager, even after negotiation has completed.
     */
    private static final Set<UUID> AUTH_COMMANDS = ImmutableSet.<UUID>builder()
            .add(ProvisioningCommands.AUTHENTICATED_ECDHE_COMMAND_UUID)
            .add(ProvisioningCommands.UNAUTHENTICATED_ECDHE_COMMAND_UUID)
            .add(ProvisioningCommands.JPAKE_ROUND1_COMMAND_UUID)
            .add(ProvisioningCommands.JPAKE_ROUND2_COMMAND_UUID)
            .add(ProvisioningCommands.JPAKE_ROUND3_COMMAND_UUID)
            .add(ProvisioningCommands.JPAKE_CERT_VALIDATION_COMMAND_UUID)
            .build();

    /**
     * Wrapped manager that receives every forwarded call, and each non-negotiation command once it
     * has been decrypted.
     */
    private final ProvisionerSessionManager mDelegate;
    /**
     * Provider whose encryption is used for traffic after negotiation. It is null until some
     * provider returns a response to a negotiation command, and it is reset to null after a
     * disconnect, so each connection has to negotiate again.
     */
    private TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> mSelectedTrustProvider;
    private final TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> mAuthenticatedEcdheTrustProvider;
    private final TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> mUnauthenticatedEcdheTrustProvider;
    private final TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> mJPAKETrustProvider;
    /**
     * Providers tried for negotiation commands, in this order. The list is rebuilt at each session
     * start and its providers are initialized at each provisioner connection.
     */
    private List<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> mSupportedTrustProviderList;

    /**
     * Starts with an empty provider list, so no negotiation command can get a provider's answer
     * until handleStartProvisioningSession fills it.
     */
    public SecureSessionManager(
            ProvisionerSessionManager sessionManager,
            TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> authenticatedEcdheProvider,
            TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> unauthenticatedEcdheProvider,
            TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> jPakeTrustProvider) {
        mDelegate = sessionManager;
        mAuthenticatedEcdheTrustProvider = authenticatedEcdheProvider;
        mUnauthenticatedEcdheTrustProvider = unauthenticatedEcdheProvider;
        mJPAKETrustProvider = jPakeTrustProvider;
        mSupportedTrustProviderList = new LinkedList<>();
    }

    /**
     * Keeps the passed list itself rather than a copy, so setSupportedTrustProviders later clears
     * and refills the caller's list and the caller sees those changes.
     */
    SecureSessionManager(
            ProvisionerSessionManager sessionManager,
            TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> authenticatedEcdheProvider,
            TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> unauthenticatedEcdheProvider,
            TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> jPakeTrustProvider,
            List<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> supportedTrustProviderList) {
        mDelegate = sessionManager;
        mAuthenticatedEcdheTrustProvider = authenticatedEcdheProvider;
        mUnauthenticatedEcdheTrustProvider = unauthenticatedEcdheProvider;
        mJPAKETrustProvider = jPakeTrustProvider;
        mSupportedTrustProviderList = supportedTrustProviderList;
    }

    @Override
    public void sendEventToProvisioner(
            ProvisionableEvent event,
            long duration,
            TimeUnit unit) {
        mDelegate.sendEventToProvisioner(event, duration, unit);
    }

    /**
     * A command passes through up to three stages: an optional JPAKE initialization, negotiation
     * by the provider list, and then either decrypted delegation or rejection with status 5.
     */
    @Override
    public ProvisioningCommandResponse onCommandReceived(
            ProvisioningCommand command) {
        try {
                // JPAKE Secure Session Negotiation takes several rounds
                // Round 1 Message will initialize JPAKETrustProvider
                if(command.getIdentifier().equals(ProvisioningCommands.JPAKE_ROUND1_COMMAND_UUID)){
                    WJLog.d(TAG, "Initializing JPAKESessionNegotiator for JPAKE Trust Provider");
                    setProvisioningMethod(ProvisioningSessionOptionsBuilder.SecurityMode.JPAKE);
                    // Runs even if JPAKE is not among the session's security modes. The same
                    // command then continues into the negotiation loop below, which produces its
                    // actual response.
                    mJPAKETrustProvider.initialize();
                }
        } catch (TrustProviderInitializationFailedException e) {
            // An initialization failure answers with status 5 and skips the negotiation loop
            // entirely.
            return new ProvisioningCommandResponse(command.getIdentifier(), 5);
        }

        // Trust negotiation commands are handled by the supported trust providers
        if (AUTH_COMMANDS.contains(command.getIdentifier())) {

            // Only the two ECDHE commands record a provisioning method here; JPAKE rounds after
            // the first leave the method set by round 1 in place.
            if(command.getIdentifier().equals(ProvisioningCommands.AUTHENTICATED_ECDHE_COMMAND_UUID)) {
                WJLog.i(TAG,"ZTS Setup");
                this.setProvisioningMethod(ProvisioningSessionOptionsBuilder.SecurityMode.AUTHENTICATED_ECDHE);
            }
            else if(command.getIdentifier().equals(ProvisioningCommands.UNAUTHENTICATED_ECDHE_COMMAND_UUID)) {
                WJLog.i(TAG,"Manual Setup");
                this.setProvisioningMethod(ProvisioningSessionOptionsBuilder.SecurityMode.UNAUTHENTICATED_ECDHE);
            }
            // Providers are asked in list order. A null response means that provider passes on
            // this command, so the next one is asked.
            for (TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> provider :
                    mSupportedTrustProviderList) {
                try {
                    ProvisioningCommandResponse response = provider.handleRequest(command);
                    if (response == null) {
                        continue;
                    }

                    // Each answered negotiation round sets the status again and reselects the
                    // provider, so the provider that answered the latest round is the one whose
                    // encryption later commands use.
                    this.setProvisioningStatus(ProvisioningStatus.State.AUTHORIZING_PROVISIONER);
                    mSelectedTrustProvider = provider;
                    return response;
                } catch (TrustCommandNotHandledException e) {
                    // An exception from any provider ends the loop at once with status 5, and
                    // providers after it are not asked.
                    return new ProvisioningCommandResponse(command.getIdentifier(), 5);
                }
            }
            // Reached when the list is empty or every provider returned null.
            return new ProvisioningCommandResponse(command.getIdentifier(), 2);
        }

        // Both checks are needed. A selected provider only means it answered a round, not that its
        // negotiation has finished.
        if (mSelectedTrustProvider != null && mSelectedTrustProvider.isSessionNegotiationComplete()) {
            return processCommand(command);
        }

        // Without a completed trust negotiation, no command is passed on to the delegate
        // Session Manager.
        return new ProvisioningCommandResponse(command.getIdentifier(), 5);
    }

    @Override
    public void setProvisioningMethod(ProvisioningSessionOptionsBuilder.SecurityMode mode) {
        mDelegate.setProvisioningMethod(mode);
    }

    @Override
    public ProvisioningStatus getProvisioningStatus() {
        return mDelegate.getProvisioningStatus();
    }

    @Override
    public boolean isSessionActive() {
        return mDelegate.isSessionActive();
    }

    @Override
    public boolean isActiveProvisioner(Object identifier) {
        return mDelegate.isActiveProvisioner(identifier);
    }

    @Override
    public ProvisionableServiceResponse handleRegisterForCallbacks(
            ProvisionableServiceClientInterface client)
    {
        return mDelegate.handleRegisterForCallbacks(client);
    }

    @Override
    public ProvisionableServiceResponse handleUnregisterSingleCallback() {
        return mDelegate.handleUnregisterSingleCallback();
    }

    @Override
    public ProvisionableServiceResponse handleUnregisterForCallbacks(
            ProvisionableServiceClientInterface client)
    {
        return mDelegate.handleUnregisterForCallbacks(client);
    }

    @Override
    public ProvisionableServiceResponse handleStartProvisioningSession(
            Context context,
            ProvisioningSessionOptions options,
            ClientProvisioningConfigurationHandler handler,
            CBLRegistrationAssistant cblRegistrationAssistant) {
        // The list is rebuilt here, before delegating, so the later onProvisionerConnected
        // initializes the providers for this session's modes. A connection before any session
        // start initializes none.
        setSupportedTrustProviders(options.getSecurityModesSupported());
        return mDelegate.handleStartProvisioningSession(
                context,
                options,
                handler,
                cblRegistrationAssistant);
    }

    @Override
    public ProvisionableServiceResponse handleStopProvisioningSession() {
        return mDelegate.handleStopProvisioningSession();
    }

    @Override
    public void onProvisionerConnected(
            Object identifier)
            throws TrustProviderInitializationFailedException, ProvisioningException
    {
        // Providers are initialized in list order before the delegate hears of the connection. If
        // one throws, the later providers stay uninitialized and the delegate is not notified.
        for(TrustProvider<ProvisioningCommand, ProvisioningCommandResponse> trustProvider : mSupportedTrustProviderList ) {
            trustProvider.initialize();
        }
        mDelegate.onProvisionerConnected(identifier);
    }

    @Override
    public void onProvisionerDisconnected(
            Object identifier)
            throws ProvisioningException
    {
        mDelegate.onProvisionerDisconnected(identifier);
        // The selection is dropped only after the delegate returns normally; if the delegate
        // throws, the previous provider stays selected.
        mSelectedTrustProvider = null;
    }

    @Override
    public void onProvisioningServiceStatusChanged() {
        mDelegate.onProvisioningServiceStatusChanged();
    }

    @Override
    public void onAdvertisingStateChanged(
            int state,
            String message,
            SupportedRadios activeRadios)
    {
        mDelegate.onAdvertisingStateChanged(state, message, activeRadios);
    }

    @Override
    public void onProvisioningCommandInterfaceUpdated() {
        mDelegate.onProvisioningCommandInterfaceUpdated();
    }

    @Override
    public void onProvisioningEventInterfaceUpdated() {
        mDelegate.onProvisioningEventInterfaceUpdated();
    }

    @Override
    public void onVisibleNetworksUpdated(
            WifiScanResultCollection scanResults) {
        mDelegate.onVisibleNetworksUpdated(scanResults);
    }

    @Override
    public void onWifiConnectionUpdated(
            WifiConnectionDetails wifiConnectionDetails) {
        mDelegate.onWifiConnectionUpdated(wifiConnectionDetails);
    }

    @Override
    public void onRegistrationUpdated(CBLRegistrationDetails registrationDetails) {
        mDelegate.onRegistrationUpdated(registrationDetails);
    }

    @Override
    public void setProvisioningStatus(ProvisioningStatus.State state) {
        mDelegate.setProvisioningStatus(state);
    }

    /*
     * Decrypts the command and encrypts the response using the selected trust provider.
     */
    private ProvisioningCommandResponse processCommand(ProvisioningCommand command) {
        try {
            ProvisioningCommand decryptedCommand = command;
            // Commands with null or empty data are passed on unchanged, since there is nothing to
            // decrypt.
            if (command.getData() != null && command.getData().length > 0) {
                byte[] unencryptedCommandData = mSelectedTrustProvider
                        .getEncryptionProvider()
                        .decrypt(command.getData());
                decryptedCommand = new ProvisioningCommand(
                        command.getIdentifier(),
                        unencryptedCommandData);
            }

            // The delegate sees the plaintext command and answers in plaintext. It must return a
            // non-null response, because the response data is read straight away.
            ProvisioningCommandResponse response =
                    mDelegate.onCommandReceived(decryptedCommand);

            // Only non-empty response data is encrypted; the identifier and status are carried
            // over as they are.
            if (response.getData() != null && response.getData().length > 0) {
                response = new ProvisioningCommandResponse(
                        response.getIdentifier(),
                        response.getStatus(),
                        mSelectedTrustProvider.getEncryptionProvider().encrypt(response.getData()));
            }
            return response;
        } catch (DecryptionFailedException decryptionException) {
            WJLog.e(TAG, String.format(
                    Locale.ENGLISH,
                    "Failed to deserialize command(%s)",
                    command.getIdentifier()),
                    decryptionException);
            // A decryption failure means the delegate never saw the command, and the answer is
            // status 3.
            return new ProvisioningCommandResponse(command.getIdentifier(), 3);
        } catch (EncryptionFailedException exception) {
            WJLog.e(TAG, String.format(
                Locale.ENGLISH,
                "Failed to encrypt response of command(%s)",
                command.getIdentifier()),
                exception);
            // Here the delegate has already handled the command, but its reply is replaced by a
            // status 1 response with no data.
            return new ProvisioningCommandResponse(command.getIdentifier(), 1);
        }
    }

    /**
     * Process the security mode into the supported list of providers
     * @param securityModes: Supported security modes
     */
    private void setSupportedTrustProviders(Set<ProvisioningSessionOptionsBuilder.SecurityMode> securityModes)
    {
        //Clear existing supported providers
        mSupportedTrustProviderList.clear();

        //Set supported Trust Providers
        for(ProvisioningSessionOptionsBuilder.SecurityMode mode : securityModes) {
            // The iteration order of the passed set decides the order in which onCommandReceived
            // tries the providers.
            switch (mode)
            {
                case AUTHENTICATED_ECDHE:
                    mSupportedTrustProviderList.add(mAuthenticatedEcdheTrustProvider);
                    break;

                case UNAUTHENTICATED_ECDHE:
                    mSupportedTrustProviderList.add(mUnauthenticatedEcdheTrustProvider);
                    break;

                case JPAKE:
                    mSupportedTrustProviderList.add(mJPAKETrustProvider);
                    break;

                // Every current SecurityMode constant has a case, so this branch matters only if
                // the enum gains a constant, which would then add no provider.
                default:
                    break;
            }
        }
    }

    /**
     * @return List of supported trust providers, in the order they are tried
     */
    public List<TrustProvider<ProvisioningCommand, ProvisioningCommandResponse>> getSupportedTrustProviderList() {
        // Returns a read-only view over the live list rather than a snapshot, so it reflects later
        // session starts.
        return Collections.unmodifiableList(mSupportedTrustProviderList);
    }

    @Override
    public SharedPreferences getNetworkSyncTokenSharedPreferences(){
        return mDelegate.getNetworkSyncTokenSharedPreferences();
    }
}
