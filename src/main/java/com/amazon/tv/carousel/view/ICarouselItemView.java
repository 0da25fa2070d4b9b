/*
 * Lets a carousel drive an item view's dimming, selection and row-or-grid mode as the focus moves.
 */
package com.amazon.tv.carousel.view;

import com.amazon.tv.carousel.adapter.CarouselAdapter1DMode;

/**
 * A view shown as an item of a carousel, which dims and highlights it as the focus moves.
 */
public interface ICarouselItemView {
    /**
     * @param amount 0 (not dimmed) to 1 (fully dimmed)
     * @return true if the amount changed
     */
    boolean setDimmedAmount(float amount);

    float getDimmedAmount();

    /**
     * Tells the view whether it sits in a single row or in a grid.
     */
    void setMode(CarouselAdapter1DMode mode);

    /**
     * @param amount 0 (not selected) to 1 (fully selected)
     * @return true if the view must be laid out again
     */
    boolean setSelectAmount(float amount);
}
