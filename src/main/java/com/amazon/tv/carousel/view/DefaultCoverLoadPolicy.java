/*
 * Lets every cover show its image as soon as it has one, in any order.
 */
package com.amazon.tv.carousel.view;

/**
 * The policy of covers outside a carousel that has its own: every cover shows its image as soon
 * as it has one.
 */
public class DefaultCoverLoadPolicy implements CoverLoadPolicy {
    /**
     * The policy has no state, so one instance serves every caller.
     */
    private static final DefaultCoverLoadPolicy sInstance = new DefaultCoverLoadPolicy();

    private DefaultCoverLoadPolicy() {
    }

    public static CoverLoadPolicy getInstance() {
        return sInstance;
    }

    @Override
    public boolean getLoadLeftToRight() {
        return false;
    }

    @Override
    public boolean canShowImage(int adapterIndex) {
        return true;
    }
}
