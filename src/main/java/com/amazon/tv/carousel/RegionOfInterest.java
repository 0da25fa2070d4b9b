/*
 * A mutable position range whose public fields callers read and write directly.
 */
package com.amazon.tv.carousel;

/**
 * A range of item positions, from {@code first} (inclusive) to {@code second} (exclusive).
 */
public class RegionOfInterest {
    public int first;
    public int second;
}
