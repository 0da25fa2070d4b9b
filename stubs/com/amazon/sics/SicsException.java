/*
 * Part of a small working replacement for the com.amazon.sics image cache (an outside library that
 * no registry serves): a disk and memory cache of images taken from local files or over HTTP.
 */
package com.amazon.sics;

/**
 * A request the image cache cannot carry out.
 */
public class SicsException extends Exception {
    public SicsException(String message) {
        super(message);
    }
}
