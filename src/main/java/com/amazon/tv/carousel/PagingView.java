/*
 * Lets other code read a paging view's adapter and shown range, reload its images, and register
 * for range or item-list changes.
 */
package com.amazon.tv.carousel;

import android.widget.Adapter;

/**
 * A view that shows a run of items from an adapter and loads their images.
 */
public interface PagingView {
    Adapter getAdapter();

    /**
     * Loads the images of the items shown again.
     */
    void refreshImages();

    /**
     * @return the positions of the items the view shows
     */
    RegionOfInterest getRegionOfInterest();

    /**
     * Listeners are added and removed in pairs; each remove takes the instance that was added.
     */
    void addRegionOfInterestListener(RegionOfInterestListener regionOfInterestListener);

    void removeRegionOfInterestListener(RegionOfInterestListener regionOfInterestListener);

    void addItemListListener(ItemListListener itemListListener);

    void removeItemListListener(ItemListListener itemListListener);
}
