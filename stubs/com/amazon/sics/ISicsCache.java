/*
 * Part of a small working replacement for the com.amazon.sics image cache (an outside library that
 * no registry serves): a disk and memory cache of images taken from local files or over HTTP.
 */
package com.amazon.sics;

/**
 * The image cache. Requests made on its images between {@link #startTransaction(String)} and
 * {@link #commitTransaction()} are carried out together after the commit; transactions may nest,
 * and the outermost commit carries them out.
 */
public interface ISicsCache {
    SicsConfig getConfig();

    /**
     * @return the image of this identifier, the same object on every call
     */
    ISicsImage get(IFileIdentifier id) throws SicsException;

    void startTransaction(String reason) throws SicsException;

    void commitTransaction() throws SicsException;
}
