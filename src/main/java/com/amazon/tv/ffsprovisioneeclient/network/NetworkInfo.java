package com.amazon.tv.ffsprovisioneeclient.network;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * Stores WiFi network information.
 */
@AllArgsConstructor
@Builder
@Getter
public class NetworkInfo {
    /**
     * Network interface type, e.g. "wifi".
     */
    private final String networkInterface;

    /**
     * WiFi network ssid
     */
    private final String ssid;

    /**
     * WiFi authentication type
     */
    private final String authType;

    /**
     * WiFi state based on UCINEvents
     */
    @Builder.Default
    private final int wifiState = UCINEvent.NO_REASON_IDENTIFIER.getEvent();
}
