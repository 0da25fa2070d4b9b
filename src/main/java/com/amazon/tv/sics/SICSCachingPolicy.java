/*
 * Holds which image variant one cover caches its images in. Callers set it and call update before
 * resolving a stack, and update does nothing.
 */
package com.amazon.tv.sics;

/**
 * The caching policy of one cover: which image variant (URL parameters) its images are cached
 * in.
 */
public class SICSCachingPolicy {
    /**
     * Covers that are never given parameters cache in the carousel variant.
     */
    private ImageManager.UrlParams mImageUrlParams = ImageManager.UrlParams.FOR_CAROUSEL;

    public void setImageUrlParams(ImageManager.UrlParams imageUrlParams) {
        mImageUrlParams = imageUrlParams;
    }

    /**
     * Brings the policy up to date before a stack's images are resolved. The policy holds no
     * state beyond its URL parameters, which are always current, so there is nothing to do.
     */
    public void update() {
    }
}
