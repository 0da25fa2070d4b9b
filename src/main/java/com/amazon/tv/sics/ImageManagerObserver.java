package com.amazon.tv.sics;

import com.amazon.sics.ISicsImage;

/**
 * Told by the {@link ImageManager} about changes to an image it is bound to.
 */
public interface ImageManagerObserver {
    /**
     * The image may have become available; show it if it is.
     */
    void refreshImageDisplay();

    /**
     * The image is no longer loaded and must not be drawn.
     *
     * @param image the evicted image, or null if the cache has none
     */
    void onImageEvicted(ISicsImage image);
}
