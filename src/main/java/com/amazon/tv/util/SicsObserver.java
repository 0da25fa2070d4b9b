/*
 * Keeps one view in step with one cached image. observeImageState binds this observer to the
 * manager for an id. The manager's callbacks then show the image when it becomes available and
 * hide it when it is evicted. Only one id is bound at a time, and the image state is always read
 * fresh from the manager.
 */
package com.amazon.tv.util;

import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsOperationProgress;
import com.amazon.tv.sics.ImageManagerObserver;
import com.amazon.tv.sics.ImageManager;

/**
 * Observes one image of an {@link ImageManager} at a time and shows or hides it as the image
 * becomes available or is evicted.
 */
public abstract class SicsObserver implements ImageManagerObserver {
    private final ImageManager mImageManager;
    /**
     * The id bound to the manager, or null when nothing is observed. It is set and cleared
     * together with the binding.
     */
    private IFileIdentifier mObservedId;

    /**
     * @param imageManager the manager to observe, or null for {@link ImageManager#getInstance()}
     */
    protected SicsObserver(ImageManager imageManager) {
        mImageManager = imageManager;
    }

    /**
     * Shows the observed image, which is available.
     *
     * @return true if a drawable was shown
     */
    protected abstract boolean showImage();

    /**
     * Hides the observed image, which is not (or no longer) available.
     */
    protected abstract void hideImage();

    private ImageManager getImageManager() {
        // Read on every call, so a null manager follows whatever getInstance returns at that
        // moment.
        return mImageManager != null ? mImageManager : ImageManager.getInstance();
    }

    /**
     * @return the observed image, or null when none is observed or the cache has none
     */
    public ISicsImage getObservingImage() {
        return mObservedId == null ? null : getImageManager().getSicsImage(mObservedId);
    }

    /**
     * @return true when the observed image is available to draw
     */
    public boolean isDrawableReady() {
        ISicsImage image = getObservingImage();
        // Only the Current progress state counts, and a missing image counts as not ready.
        return image != null
                && image.getImageState(SicsOperationProgress.Current) == SicsImageState.Available;
    }

    /**
     * Observes the given image instead of the one observed so far, and shows it at once if it is
     * available, or hides the old one.
     */
    public void observeImageState(IFileIdentifier id) {
        // The previous id is unbound before anything else, so a null id just stops observing and
        // nothing is shown or hidden.
        deregisterImageObservation();
        if (id == null) {
            return;
        }
        mObservedId = id;
        // Binding comes before the readiness check, so later changes to the image reach this
        // observer through its callbacks.
        getImageManager().bindImage(id, this);
        if (isDrawableReady()) {
            showImage();
        } else {
            hideImage();
        }
    }

    /**
     * Stops observing; what is shown stays as it is.
     */
    public void deregisterImageObservation() {
        if (mObservedId != null) {
            getImageManager().unbindImage(mObservedId, this);
            mObservedId = null;
        }
    }

    @Override
    public void refreshImageDisplay() {
        // This never hides: an image that is not ready leaves the display as it is. Hiding happens
        // only in observeImageState and on eviction.
        if (isDrawableReady()) {
            showImage();
        }
    }

    @Override
    public void onImageEvicted(ISicsImage image) {
        hideImage();
    }
}
