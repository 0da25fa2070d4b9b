package com.amazon.tv.carousel.view;

/**
 * Decides when the covers of a carousel may show their images.
 */
public interface CoverLoadPolicy {
    /**
     * @return true if images are revealed in order, left to right, as
     * {@link #canShowImage(int)} allows
     */
    boolean getLoadLeftToRight();

    /**
     * @return true if the cover at this adapter position may show its image now
     */
    boolean canShowImage(int adapterIndex);
}
