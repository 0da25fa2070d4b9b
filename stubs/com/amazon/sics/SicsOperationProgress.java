/*
 * Part of a small working replacement for the com.amazon.sics image cache (an outside library that
 * no registry serves): a disk and memory cache of images taken from local files or over HTTP.
 */
package com.amazon.sics;

/**
 * Which state of an image is asked for.
 */
public enum SicsOperationProgress {
    /** The state the image is in now. */
    Current
}
