/*
 * Stand-in for the Device Setup Service's model class ProvisionableInfo (cloud-service model no
 * registry serves): the device facts sent with each event report.
 */
package com.amazon.devicesetupservice.v1;

import lombok.Setter;

/**
 * The reporting device, as the service's JSON names its fields.
 */
@Setter
public class ProvisionableInfo {
    private String deviceModel;
    private String deviceSerial;
    private String firmwareVersion;
    private String hardwareVersion;
    private String manufacturer;
    private String deviceName;
    private String softwareVersionIndex;
    private String sdkVersion;
}
