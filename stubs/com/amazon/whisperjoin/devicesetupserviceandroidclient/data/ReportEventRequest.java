/*
 * Stand-in for the Device Setup Service client library's event report (cloud-service client no
 * registry serves). Its JSON is the body of POST v1/reportEvent.
 */
package com.amazon.whisperjoin.devicesetupserviceandroidclient.data;

import com.amazon.devicesetupservice.v1.ProvisionableInfo;

import java.util.Map;

import lombok.Value;

/**
 * One provisioning event ("NETWORKED", "REGISTERED" or "DONE") of the device described by
 * provisionableInfo, within the set-up named by correlationId.
 */
@Value
public class ReportEventRequest {
    String correlationId;
    String eventType;
    ProvisionableInfo provisionableInfo;
    Map<String, String> eventData;
}
