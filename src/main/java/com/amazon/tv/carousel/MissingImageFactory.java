/*
 * Maps an item to the image id drawn in place of its missing cover.
 */
package com.amazon.tv.carousel;

import com.amazon.sics.IFileIdentifier;

/**
 * Chooses the placeholder image shown for an item whose cover image is missing.
 */
public interface MissingImageFactory {
    IFileIdentifier getMissingImage(CoverItemProvider<?> item);
}
