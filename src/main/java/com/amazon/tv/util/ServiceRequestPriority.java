/*
 * Two urgency levels a request for a resource can carry.
 */
package com.amazon.tv.util;

/**
 * How urgently a requested resource is needed.
 */
public enum ServiceRequestPriority {
    HIGH,
    MEDIUM
}
