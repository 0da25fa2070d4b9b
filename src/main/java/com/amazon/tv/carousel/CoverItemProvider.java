/*
 * Describes one carousel item to the cover that draws it: where its image comes from, which image
 * id is cached for given URL parameters, its title, and whether it is drawn as one cover, a stack
 * or a collage. Stacks and collages also supply an adapter of their own covers.
 */
package com.amazon.tv.carousel;

import com.amazon.sics.IFileIdentifier;
import com.amazon.tv.carousel.adapter.CarouselAdapter1D;
import com.amazon.tv.sics.ImageManager;

/**
 * An item shown as a cover: its image, title and how the cover presents it.
 *
 * @param <T> the type of the content the item stands for
 */
public interface CoverItemProvider<T> {
    /**
     * @return the URL or local path of the cover image, or null/empty when it has none
     */
    String getImageUrl();

    /**
     * @return the image id cached for these URL parameters, or null
     */
    IFileIdentifier getCachedFileId(ImageManager.UrlParams params);

    /**
     * Stores the image id obtained for these parameters, so that getCachedFileId can return it
     * later instead of null.
     */
    void setCachedFileId(ImageManager.UrlParams params, IFileIdentifier fileId);

    /**
     * @return the title, used for the missing-image banner and as the content description
     */
    String getTitle();

    /**
     * @return true if the item is a stack of covers, whose items come from the stack adapter
     */
    boolean isStack();

    /**
     * @return true if the item is shown as a 2x2 collage of covers
     */
    boolean isCollage();

    /**
     * @return the adapter of the covers of a stack or collage item, which the cover observes, or
     * null
     */
    CarouselAdapter1D<?> getStackAdapter();

    /**
     * @return true to show the missing-image placeholder in front of the image
     */
    boolean showMissingImage();

    /**
     * @return true to draw an image with a transparent corner smaller, over the app tile
     */
    boolean scaleSemiTransparentImageDown();
}
