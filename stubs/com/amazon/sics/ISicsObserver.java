/*
 * Part of a small working replacement for the com.amazon.sics image cache (an outside library that
 * no registry serves): a disk and memory cache of images taken from local files or over HTTP.
 */
package com.amazon.sics;

/**
 * Told by the cache, on the main thread, when an image reaches a new state.
 */
public interface ISicsObserver {
    /**
     * The image has moved to the state {@code image.getImageState(SicsOperationProgress.Current)}.
     */
    void onImageStateChanged(ISicsImage image);
}
