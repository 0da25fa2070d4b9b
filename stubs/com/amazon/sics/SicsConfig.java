/*
 * Part of a small working replacement for the com.amazon.sics image cache (an outside library that
 * no registry serves): a disk and memory cache of images taken from local files or over HTTP.
 */
package com.amazon.sics;

import java.io.File;

/**
 * The settings of an image cache.
 */
public final class SicsConfig {
    private final File mDlCacheDir;

    /**
     * @param dlCacheDir the directory downloaded images are kept in
     */
    public SicsConfig(File dlCacheDir) {
        mDlCacheDir = dlCacheDir;
    }

    public File getDlCacheDir() {
        return mDlCacheDir;
    }
}
