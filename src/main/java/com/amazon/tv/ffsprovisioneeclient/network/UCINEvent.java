/*
 * Lists the network event codes carried in NetworkInfo.wifiState, read from an intent's "reason"
 * extra; NetworkHelper compares the raw ints from getEvent() against them.
 */
package com.amazon.tv.ffsprovisioneeclient.network;

/**
 * Enum for UCINEvents detected.
 */
public enum UCINEvent {
    NO_REASON_IDENTIFIER(-1),
    NET_UNIFIED_CONNECTED(1),
    NET_UNIFIED_BAD_PASSWORD(2),
    NET_UNIFIED_SHORT_DISCONNECT(3),
    NET_UNIFIED_LONG_DISCONNECT(4),
    NET_UNIFIED_ROUTER_UNREACHABLE(5),
    NET_UNIFIED_INET_LONG_UNREACHABLE(6),
    NET_UNIFIED_INET_REACHABLE(7);

    private final int event;

    UCINEvent(final int event) {
        this.event = event;
    }

    public int getEvent() {
        return this.event;
    }
}
