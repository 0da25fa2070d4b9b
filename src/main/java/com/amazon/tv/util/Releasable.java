/*
 * A single-call contract for freeing resources once an object leaves the screen.
 */
package com.amazon.tv.util;

/**
 * An object that holds resources it can let go of when no longer shown.
 */
public interface Releasable {
    void release();
}
