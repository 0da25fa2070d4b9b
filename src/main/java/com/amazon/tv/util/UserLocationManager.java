package com.amazon.tv.util;

import java.util.Locale;

public class UserLocationManager {
    private static final String DEFAULT_COUNTRY_OF_RESIDENCE = Locale.US.getCountry();

    private static final UserLocationManager sInstance = new UserLocationManager();


    private UserLocation mUserLocation = new UserLocation(DEFAULT_COUNTRY_OF_RESIDENCE, null);

    public UserLocation getUserLocation() {
        return mUserLocation;
    }

    /**
     * Sets the user's location, whose marketplace gives the locale of views that follow it.
     */
    public static void setUserLocation(UserLocation userLocation) {
        sInstance.mUserLocation = userLocation;
    }

    /**
     * Null until a location with a marketplace is set, which means the default locale.
     */
    public static String getPreferredMarketplace() {
        return sInstance.getUserLocation().getPreferredMarketplace();
    }

}
