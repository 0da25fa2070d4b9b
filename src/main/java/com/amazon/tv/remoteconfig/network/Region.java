/*
 * The fixed set of regions a remote config client can be pointed at.
 */
package com.amazon.tv.remoteconfig.network;

/**
 * Regions of the remote config server; each has its own base URL in NetworkModule.
 */
public enum Region {
    NA, EU, FE
}
