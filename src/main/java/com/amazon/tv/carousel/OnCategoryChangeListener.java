package com.amazon.tv.carousel;

/**
 * Listens for changes to the category a carousel shows.
 */
public interface OnCategoryChangeListener {
}
