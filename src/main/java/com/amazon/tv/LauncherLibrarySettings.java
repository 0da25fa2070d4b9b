/*
 * Holds one process-wide settings object for the TV UI library, with animation tuning values in
 * name-keyed maps and a few display options. Integer and pixel values live in separate maps, so
 * one name can hold a value of each kind.
 */
package com.amazon.tv;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide settings of the bundled TV UI library: the tuning values of its animations, by
 * name, and the library's display options.
 */
public class LauncherLibrarySettings {
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final LauncherLibrarySettings sInstance = new LauncherLibrarySettings();

    /**
     * Guarded by this object's lock through the synchronized add and get methods.
     */
    private final Map<String, Integer> mAnimInts = new HashMap<String, Integer>();
    private final Map<String, Float> mAnimPixels = new HashMap<String, Float>();
    private boolean mCrossFadeMiniDetails;

    private LauncherLibrarySettings() {
    }

    public static LauncherLibrarySettings getInstance() {
        return sInstance;
    }

    /**
     * Whether mini details cross-fade between two views instead of showing one.
     */
    public boolean getCrossFadeMiniDetails() {
        return mCrossFadeMiniDetails;
    }

    /**
     * Set before mini details containers are made; each keeps the number of views it was made with.
     */
    public void setCrossFadeMiniDetails(boolean crossFadeMiniDetails) {
        mCrossFadeMiniDetails = crossFadeMiniDetails;
    }

    /**
     * The drawable shown as the application's window background.
     */
    public int getBackgroundResourceId() {
        // Always the platform's black color resource, whatever else has been set.
        return android.R.color.black;
    }

    /**
     * Stores an integer tuning value, replacing any earlier value of that name.
     */
    public synchronized void addAnimInt(String name, int value) {
        mAnimInts.put(name, value);
    }

    /**
     * @return the integer tuning value of that name, or 0 if none was added
     */
    public synchronized int getAnimInt(String name) {
        Integer value = mAnimInts.get(name);
        // A missing name reads as 0, so a stored 0 and an absent value look the same;
        // getAnimInt("x") gives 0 before addAnimInt("x", 300) and 300 after it.
        return value == null ? 0 : value;
    }

    /**
     * Stores a tuning value in pixels, replacing any earlier value of that name.
     */
    public synchronized void addAnimPixel(String name, float value) {
        mAnimPixels.put(name, value);
    }
}
