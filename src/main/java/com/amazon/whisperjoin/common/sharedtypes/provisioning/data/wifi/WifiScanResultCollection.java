/*
 * Wraps the list of networks a scan found; the list is stored as given, not copied.
 */
package com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The networks seen by a Wi-Fi scan, one entry per network.
 */
public class WifiScanResultCollection {
    private final List<WifiScanResult> mScanResults;

    /** An empty collection, before any scan. */
    public WifiScanResultCollection() {
        // Starts from an empty ArrayList, so size() is 0.
        this(new ArrayList<>());
    }

    public WifiScanResultCollection(List<WifiScanResult> scanResults) {
        mScanResults = scanResults;
    }

    public int size() {
        return mScanResults.size();
    }

    public Collection<WifiScanResult> getSetCollection() {
        // Returns the stored list itself, so changes made through it, or through the list passed
        // to the constructor, show in size().
        return mScanResults;
    }
}
