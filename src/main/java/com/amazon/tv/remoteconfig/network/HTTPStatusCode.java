/*
 * Maps the outcome of a configuration sync to a fixed set of constants, which fromInteger finds by
 * their integer code.
 */
package com.amazon.tv.remoteconfig.network;

/**
 * Outcome of a configuration sync: an HTTP status of the server's answer, or a failure on this
 * side (NETWORK_ERROR: no connected network, IO_ERROR: the call failed in transport).
 */
public enum HTTPStatusCode {
    SUCCESS(200),
    NOT_FOUND(404),
    INTERNAL_SERVER_ERROR(500),
    /**
     * Negative codes cannot clash with real HTTP statuses.
     */
    NETWORK_ERROR(-1),
    IO_ERROR(-2);

    private final int mCode;

    HTTPStatusCode(int code) {
        mCode = code;
    }

    /**
     * @return the constant of this HTTP status; any status without one maps to
     * INTERNAL_SERVER_ERROR, never null.
     */
    public static HTTPStatusCode fromInteger(int httpCode) {
        // Searches the five constants in order; fromInteger(403) gives INTERNAL_SERVER_ERROR and
        // fromInteger(-2) gives IO_ERROR.
        for (HTTPStatusCode statusCode : values()) {
            if (statusCode.mCode == httpCode) {
                return statusCode;
            }
        }
        return INTERNAL_SERVER_ERROR;
    }
}
