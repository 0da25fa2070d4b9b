/*
 * Part of a small working replacement for the com.amazon.sics image cache (an outside library that
 * no registry serves): a disk and memory cache of images taken from local files or over HTTP.
 */
package com.amazon.sics;

/**
 * How far an image is loaded.
 */
public enum SicsImageState {
    /** Neither on disk nor in memory. */
    NotLoaded,
    /** Its file is on disk. */
    Downloaded,
    /** Decoded in memory, ready to draw. */
    Available
}
