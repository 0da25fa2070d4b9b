/*
 * Part of a small working replacement for the com.amazon.sics image cache (an outside library that
 * no registry serves): a disk and memory cache of images taken from local files or over HTTP.
 */
package com.amazon.sics;

/**
 * Names an image: where it comes from and the file it is kept in. Equal identifiers name the
 * same image.
 */
public interface IFileIdentifier {
    /**
     * @return the image's source: a local path, or the URL it is downloaded from
     */
    String getFilename();

    /**
     * @return the local file the image is kept in; for a local image, its own path
     */
    String getDlFilename();
}
