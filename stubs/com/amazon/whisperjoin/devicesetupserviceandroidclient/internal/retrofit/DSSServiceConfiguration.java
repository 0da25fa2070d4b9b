/*
 * Stand-in for the Device Setup Service client library's service configuration (cloud-service
 * client no registry serves). The service's addresses are placeholders; the system property
 * ffs.service.baseUrl, when set, points both stages at the stand-in server (standin.StandInServer).
 */
package com.amazon.whisperjoin.devicesetupserviceandroidclient.internal.retrofit;

/**
 * Which stage of the Device Setup Service a client talks to.
 */
public final class DSSServiceConfiguration {
    /** The setting that points every outside address at this machine. */
    private static final String BASE_URL_PROPERTY = "ffs.service.baseUrl";
    private static final String PROD_BASE_URL = "https://dss.setup.example/";
    private static final String GAMMA_BASE_URL = "https://dss-gamma.setup.example/";

    private final String mBaseUrl;
    private final boolean mLogHttpBodies;

    private DSSServiceConfiguration(final String baseUrl, final boolean logHttpBodies) {
        final String override = System.getProperty(BASE_URL_PROPERTY);
        mBaseUrl = override != null ? override + "/" : baseUrl;
        mLogHttpBodies = logHttpBodies;
    }

    public static DSSServiceConfiguration prod() {
        return new DSSServiceConfiguration(PROD_BASE_URL, false);
    }

    /**
     * @param logHttpBodies whether requests and answers are logged in full
     */
    public static DSSServiceConfiguration gamma(final boolean logHttpBodies) {
        return new DSSServiceConfiguration(GAMMA_BASE_URL, logHttpBodies);
    }

    /** The service's base URL, ending in "/". */
    String getBaseUrl() {
        return mBaseUrl;
    }

    boolean isLogHttpBodies() {
        return mLogHttpBodies;
    }
}
