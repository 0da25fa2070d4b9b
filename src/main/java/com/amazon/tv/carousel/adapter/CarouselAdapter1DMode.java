/*
 * Chooses whether a carousel shows one row or a grid.
 */
package com.amazon.tv.carousel.adapter;

/**
 * How a carousel lays out its items: one row, or a two-dimensional grid.
 */
public enum CarouselAdapter1DMode {
    ONE_D,
    TWO_D
}
