package com.amazon.tv.carousel;

/**
 * Listens for changes to the region of interest of a paging view.
 */
public interface RegionOfInterestListener {
}
