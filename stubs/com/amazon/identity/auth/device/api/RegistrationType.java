/*
 * Stand-in for the sign-in service's registration types (sign-in service, not served by any
 * registry). Only registration with a pre-authorized link code is used.
 */
package com.amazon.identity.auth.device.api;

public enum RegistrationType {
    WITH_LINK_CODE
}
