/*
 * Holds a country of residence and a preferred marketplace, and compares them by value, so two
 * instances with equal strings are equal and hash alike.
 */
package com.amazon.tv.util;

public class UserLocation {
    public String getPreferredMarketplace() {
        return mPreferredMarketplace;
    }

    private String mCountryOfResidence;
    private String mPreferredMarketplace;

    public UserLocation(String countryOfResidence, String preferredMarketplace) {
        mCountryOfResidence = countryOfResidence;
        mPreferredMarketplace = preferredMarketplace;
    }

    @Override
    public int hashCode() {
        // Either field may be null, and a null contributes 0, so a location with both fields null
        // hashes to 0.
        int result = (mCountryOfResidence != null ? mCountryOfResidence.hashCode() : 0);
        result = 31 * result + (mPreferredMarketplace != null ? mPreferredMarketplace.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An exact class match is required, so a subclass instance never equals a UserLocation.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UserLocation that = (UserLocation) o;

        // Two nulls count as equal, but a null against a non-null does not.
        if (mCountryOfResidence != null ? !mCountryOfResidence.equals(that.mCountryOfResidence) : that.mCountryOfResidence != null) {
            return false;
        }
        if (mPreferredMarketplace != null ? !mPreferredMarketplace.equals(that.mPreferredMarketplace) : that.mPreferredMarketplace != null) {
            return false;
        }

        return true;
    }
}
