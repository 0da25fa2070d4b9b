/*
 * Turns the three milestone calls into report calls, each with a fixed event type and its own
 * event data. All of them go through report, which adds the correlation id and provisionable info
 * given at construction. Each call runs on the caller's thread and blocks until the service call
 * ends.
 */
package com.amazon.whisperjoin.common.sharedtypes.reporting;

import com.amazon.devicesetupservice.v1.ProvisionableInfo;
import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.DSSClient;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.data.ReportEventRequest;

import java.util.Collections;
import java.util.Map;

/**
 * Sends each event as a {@link ReportEventRequest} through {@link DSSClient#reportEvent}, tagged
 * with the correlation id and the device's {@link ProvisionableInfo}. A report that fails is
 * logged and dropped, so reporting never fails the provisioning.
 */
public class ProvisionableEventReporterImpl implements ProvisionableEventReporter {
    private static final String TAG = ProvisionableEventReporterImpl.class.getSimpleName();

    /**
     * Event type names sent to the service; package-private so that code in the same package can
     * refer to them.
     */
    static final String EVENT_NETWORKED = "NETWORKED";
    static final String EVENT_REGISTERED = "REGISTERED";
    static final String EVENT_DONE = "DONE";
    /**
     * The single key under which reportRegisteredSuccess puts the status, so a status s gives the
     * map {registrationStatus=s}.
     */
    static final String REGISTRATION_STATUS_KEY = "registrationStatus";

    private final DSSClient mDssClient;
    private final String mCorrelationId;
    private final ProvisionableInfo mProvisionableInfo;

    public ProvisionableEventReporterImpl(final DSSClient dssClient, final String correlationId,
                                          final ProvisionableInfo provisionableInfo) {
        mDssClient = dssClient;
        mCorrelationId = correlationId;
        mProvisionableInfo = provisionableInfo;
    }

    @Override
    public void reportNetworkedSuccess(final Map<String, String> wifiNetworkInfo) {
        // The map is passed on as given; ReportingDataTypesBuilder.buildWifiNetworkInfo builds one
        // in this shape.
        report(EVENT_NETWORKED, wifiNetworkInfo);
    }

    @Override
    public void reportRegisteredSuccess(final String registrationStatus) {
        report(EVENT_REGISTERED, Collections.singletonMap(REGISTRATION_STATUS_KEY, registrationStatus));
    }

    @Override
    public void reportDoneSuccess() {
        // DONE carries no data, but still sends an empty map rather than null.
        report(EVENT_DONE, Collections.emptyMap());
    }

    /**
     * Sends one event and waits for the service's answer, so events arrive in the order they
     * happened.
     */
    private void report(final String eventType, final Map<String, String> eventData) {
        // Only RuntimeException is caught, so Errors still propagate. The calling thread is
        // blocked for the whole service call.
        try {
            mDssClient.reportEvent(new ReportEventRequest(mCorrelationId, eventType, mProvisionableInfo, eventData))
                    .blockingAwait();
            WJLog.i(TAG, "Reported " + eventType);
        } catch (RuntimeException e) {
            WJLog.e(TAG, "Failed to report " + eventType, e);
        }
    }
}
