package com.amazon.tv.carousel.adapter;

import android.widget.BaseAdapter;

/**
 * An adapter of the items of a one-row carousel, or of a stack of covers.
 *
 * @param <T> the type of the items
 */
public abstract class CarouselAdapter1D<T> extends BaseAdapter {
}
