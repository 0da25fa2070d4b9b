/*
 * Part of a small working replacement for the com.amazon.sics image cache (an outside library that
 * no registry serves): a disk and memory cache of images taken from local files or over HTTP.
 */
package com.amazon.sics;

import android.graphics.drawable.Drawable;

/**
 * One image of the cache. Its requests take effect when the cache's transaction is committed.
 */
public interface ISicsImage {
    SicsImageState getImageState(SicsOperationProgress progress);

    IFileIdentifier getFileIdentifier();

    /**
     * Asks the cache to move the image to this state.
     */
    void requestImageState(SicsImageState state);

    /**
     * Sets the priority of the image's request; higher ones are served first.
     */
    void requestPriority(long priority);

    /**
     * @return a new drawable of the image while it is Available, otherwise null
     */
    Drawable getDrawable();

    void setUserObject(Object userObject);

    Object getUserObject();
}
