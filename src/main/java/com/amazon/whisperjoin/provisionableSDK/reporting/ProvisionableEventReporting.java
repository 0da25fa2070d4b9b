/*
 * Creates per-device event reporters backed by the DSS client and sends WiFi, registration and
 * completion events through them. createProvisionableInfo builds the ProvisionableInfo that
 * registerNewReporter needs along with a correlation id. The reporter that registerNewReporter
 * returns is what the report methods take. Each report method rejects a null argument before
 * delegating to that reporter.
 */
package com.amazon.whisperjoin.provisionableSDK.reporting;

import com.amazon.devicesetupservice.v1.ProvisionableInfo;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;
import com.amazon.whisperjoin.common.sharedtypes.reporting.ProvisionableEventReporter;
import com.amazon.whisperjoin.common.sharedtypes.reporting.ProvisionableEventReporterImpl;
import com.amazon.whisperjoin.common.sharedtypes.reporting.ReportingDataTypesBuilder;
import com.amazon.whisperjoin.common.sharedtypes.utility.HexStringConverter;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.DSSClient;
import com.amazon.whisperjoin.provisionableSDK.BuildConfig;
import com.amazon.whisperjoin.provisionableSDK.ProvisioningSessionOptions;

import org.apache.commons.lang.Validate;

public class ProvisionableEventReporting {

    /**
     * Shared by every reporter this instance creates.
     */
    private final DSSClient mDssClient;
    /**
     * Fixed text sent with each successful registration report.
     */
    public static final String REGISTRATION_COMPLETE = "REGISTRATION_COMPLETE";

    public ProvisionableEventReporting(final DSSClient dssClient) {
        mDssClient = dssClient;
    }

    /**
     * Report the connection details to Service.
     *
     * @param provisionableEventReporter the reporter for this Provisionable
     * @param wifiConnectionDetails get WiFi connection details
     */
    public void reportWifiConnectionEventSuccess(
        ProvisionableEventReporter provisionableEventReporter, WifiConnectionDetails wifiConnectionDetails) {
        // Validate.notNull throws IllegalArgumentException on null, so a missing reporter or
        // missing details fails here rather than inside the reporter.
        Validate.notNull(provisionableEventReporter);
        Validate.notNull(wifiConnectionDetails);

        // The connection details are converted into the reporting network-info type before being
        // sent.
        provisionableEventReporter
                .reportNetworkedSuccess(ReportingDataTypesBuilder.buildWifiNetworkInfo(wifiConnectionDetails));
    }

    /**
     * Report successful registration to Service.
     *
     * @param provisionableEventReporter reporter for this Provisionable
     */
    public void reportRegisteredEventSuccess(ProvisionableEventReporter provisionableEventReporter) {
        Validate.notNull(provisionableEventReporter);
        provisionableEventReporter.reportRegisteredSuccess(REGISTRATION_COMPLETE);
    }

    /**
     * Report success that the Provisionable has provisioned.
     *
     * @param provisionableEventReporter reporter for this Provisionable
     */
    public void reportDoneEventSuccess(ProvisionableEventReporter provisionableEventReporter) {
        Validate.notNull(provisionableEventReporter);
        provisionableEventReporter.reportDoneSuccess();
    }

    /**
     * Creates an event reporting registration object.
     *
     * @param correlationId correlationId of the device
     * @param provisionableInfo provisionableInfo
     * @return ProvisionableEventReporter
     */
    public ProvisionableEventReporter registerNewReporter (final String correlationId, final ProvisionableInfo provisionableInfo) {

        // Inputs are not checked here; each call builds a new reporter bound to this instance's
        // client.
        return new ProvisionableEventReporterImpl(
                mDssClient,
                correlationId,
                provisionableInfo
        );
    }

    /**
     * Gets the provisionable info from the provisioning session options.
     *
     * @param provisioningSessionOptions the Provisionable option
     * @return ProvisionableInfo provisionableInfo
     */
    public ProvisionableInfo createProvisionableInfo(ProvisioningSessionOptions provisioningSessionOptions) {
        final ProvisionableInfo provisionableInfo = new ProvisionableInfo();

        // Each getter is called on the options directly, so null options or null device details
        // throw NullPointerException.
        provisionableInfo.setDeviceModel(provisioningSessionOptions.getDeviceDetails().getDeviceModelNumber());
        provisionableInfo.setDeviceSerial(provisioningSessionOptions.getDeviceDetails().getDeviceSerialNumber());
        provisionableInfo.setFirmwareVersion(provisioningSessionOptions.getDeviceDetails().getDeviceFirmwareRevision());
        provisionableInfo.setHardwareVersion(provisioningSessionOptions.getDeviceDetails().getDeviceHardwareRevision());
        provisionableInfo.setManufacturer(provisioningSessionOptions.getDeviceDetails().getManufacturer());
        provisionableInfo.setDeviceName(provisioningSessionOptions.getDeviceName());
        // The capability index bytes are converted to text by HexStringConverter before being
        // stored.
        provisionableInfo.setSoftwareVersionIndex(HexStringConverter.byteArrayToString(provisioningSessionOptions.getDeviceCapabilityIndex()));
        // Records the SDK's build version constant.
        provisionableInfo.setSdkVersion(BuildConfig.BrazilFullMajorVersion);

        return provisionableInfo;
    }
}
