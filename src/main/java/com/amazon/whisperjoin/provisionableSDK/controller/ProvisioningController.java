package com.amazon.whisperjoin.provisionableSDK.controller;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.registration.CBLRegistrationDetails;
import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.amazon.whisperjoin.provisionableSDK.ClientProvisioningConfigurationHandler;
import com.amazon.whisperjoin.provisionableSDK.assistants.CBLRegistrationAssistant;
import com.amazon.whisperjoin.provisionableSDK.assistants.ConfigurationAssistant;
import com.amazon.whisperjoin.provisionableSDK.assistants.WifiAssistant;
import com.amazon.whisperjoin.provisionableSDK.assistants.provisioningdone.ProvisioningDoneResult;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.Validate;

/**
 * ProvisioningController class which executes the control flow of a provisioning session. It
 * provides the required functionality required by the Provisioning Service and executes the
 * provisioning asynchronously.
 * Assistants are used for the actual operations such as writing the data map and connecting to wifi.
 */
public class ProvisioningController {
    private static final String TAG = ProvisioningController.class.getSimpleName();
    /**
     * Upper bound for the client's provisioning-done check. If it takes longer, the Single
     * returned by verifyProvisioningDone fails with a TimeoutException instead of emitting a
     * result.
     */
    private static final long VERIFY_PROVISIONING_DONE_TIME_SEC = 90;

    /**
     * Function which provides a Completable instance which will write a configuration to a data map
     * once it is subscribed to using the { ConfigurationAssistant#setConfigurationInDataMap()}
     * function.
     *
     * @param assistant ConfigurationAssistant object which writes the configuration to the data map
     * @return Completable instance which writes a configuration to a data map once subscribed to
     */
    public Completable setConfiguration(final ConfigurationAssistant assistant) {
        Validate.notNull(assistant, "Configuration Assistant can't be null.");
        // defer postpones the write until subscription, so nothing happens when this method
        // returns. Each new subscription repeats the write. Anything thrown inside call() reaches
        // the subscriber as onError, not the caller.
        return Completable.defer(new Callable<CompletableSource>() {
            @Override
            public CompletableSource call() throws Exception {
                WJLog.i(TAG, "Provisioning Controller - setConfigurationInDataMap");
                // Runs synchronously on the subscribing thread. The Completable completes only
                // after this returns without throwing.
                assistant.setConfigurationInDataMap();
                return Completable.complete();
            }
        });
    }

    /**
     * Function which provides a Completable instance which will connect the provisionee to a wifi
     * network, once subscribed to, using the { WifiAssistant#connectToConfiguredNetwork()}
     * function.
     * @param assistant WifiAssistant object which performs the connection operation.
     * @return Completable instance which connects a provisionee to a wifi network once subscribed to
     */
    public Completable connectToWifi(final WifiAssistant assistant) {
        Validate.notNull(assistant, "Wifi Assistant can't be null");
        // Same deferral as setConfiguration: the connection attempt starts on each subscription,
        // not here.
        return Completable.defer(new Callable<CompletableSource>() {
            @Override
            public CompletableSource call() throws Exception {
                WJLog.i(TAG, "Provisioning Controller - connectToWifi");
                // Blocking call. An exception fails the Completable, and success is signalled only
                // after it returns.
                assistant.connectToConfiguredNetwork();
                return Completable.complete();
            }
        });
    }

    /**
     * Function which provides a Single<CBLRegistrationDetails> instance which will fetch the CBL Registration
     * details for the provisionee, once subscribed to, using the { CBLRegistrationAssistant#handleDeviceRegistration()}
     * function.
     * @param assistant CBLRegistrationAssistant object which performs the CBL Registration fetching operation.
     * @return Single instance which provides registration details for the provisionee once subscribed to.
     */
    public Single<CBLRegistrationDetails> registerDevice(final CBLRegistrationAssistant assistant) {
        Validate.notNull(assistant, "CBLRegistration Assistant can't be null");
        // Registration is fetched on each subscription. Resubscribing, for example in a retry,
        // performs the registration again.
        return Single.defer(new Callable<SingleSource<? extends CBLRegistrationDetails>>() {
            @Override
            public SingleSource<? extends CBLRegistrationDetails> call() throws Exception {
                WJLog.i(TAG, "Provisioning Controller - registerDevice");
                // Single.just rejects null, so a null result from the assistant arrives downstream
                // as a NullPointerException error.
                return Single.just(assistant.handleDeviceRegistration());
            }
        });
    }

    /**
     * Asks the client's configuration handler to verify whether provisioning completed, timing out
     * after {@link #VERIFY_PROVISIONING_DONE_TIME_SEC} seconds.
     * @param clientProvisioningConfigurationHandler Configuration handler
     * @return whether provisioning completed successfully.
     */
    public Single<ProvisioningDoneResult> verifyProvisioningDone(final ClientProvisioningConfigurationHandler clientProvisioningConfigurationHandler) {
        // Deferred like the others, so the handler is asked only when subscribed, once per
        // subscription.
        return Single.defer(new Callable<SingleSource<? extends ProvisioningDoneResult>>() {
            @Override
            public SingleSource<? extends ProvisioningDoneResult> call() throws Exception {
                WJLog.d(TAG, "Requesting client verify provisioning done");
                return Single.just(clientProvisioningConfigurationHandler.verifyProvisioningDone());
            }
        }).timeout(VERIFY_PROVISIONING_DONE_TIME_SEC, TimeUnit.SECONDS);
    }
}
