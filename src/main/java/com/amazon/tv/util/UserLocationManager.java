package com.amazon.tv.util;

import java.util.Locale;

public class UserLocationManager {
    private static UserLocationManager sInstance;

    private static final String DEFAULT_COUNTRY_OF_RESIDENCE = Locale.US.getCountry();


    private UserLocation mUserLocation;

    public UserLocation getUserLocation() {
        return mUserLocation;
    }

    /**
     * Needs sInstance and its user location to be non-null, or this throws NullPointerException.
     */
    public static String getPreferredMarketplace() {
        return sInstance.getUserLocation().getPreferredMarketplace();
    }

}
