package com.amazon.tv.carousel.minidetails;

/**
 * Listens to a mini details view on behalf of the screen that shows it.
 */
public interface IMiniDetailsListener {
}
