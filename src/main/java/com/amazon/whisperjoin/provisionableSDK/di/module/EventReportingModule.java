/*
 * Builds the event-reporting chain: providesDSSServiceConfiguration picks the prod configuration,
 * providesDSSClient combines it with a Context into a DSSClient, and
 * providesProvisionableEventReporter wraps that client in a ProvisionableEventReporting.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import android.content.Context;

import com.amazon.whisperjoin.devicesetupserviceandroidclient.DSSClient;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.internal.retrofit.DSSClientImpl;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.internal.retrofit.DSSServiceConfiguration;
import com.amazon.whisperjoin.provisionableSDK.reporting.ProvisionableEventReporting;

public class EventReportingModule {
    public ProvisionableEventReporting providesProvisionableEventReporter(final DSSClient dssClient) {
        return new ProvisionableEventReporting(dssClient);
    }

    /**
     * Each call builds a new client through DSSClientImpl.create; the Context and configuration
     * are passed through unchanged.
     */
    public DSSClient providesDSSClient(final Context context,
                                       final DSSServiceConfiguration dssServiceConfiguration) {
        return DSSClientImpl.create(
                context,
                dssServiceConfiguration);
    }

    public DSSServiceConfiguration providesDSSServiceConfiguration() {
        return DSSServiceConfiguration.prod();
    }
}
