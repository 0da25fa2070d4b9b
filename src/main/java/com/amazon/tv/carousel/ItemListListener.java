package com.amazon.tv.carousel;

/**
 * Listens for changes to the item list of a paging view.
 */
public interface ItemListListener {
}
