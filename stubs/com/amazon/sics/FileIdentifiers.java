/*
 * Part of a small working replacement for the com.amazon.sics image cache (an outside library that
 * no registry serves): a disk and memory cache of images taken from local files or over HTTP.
 */
package com.amazon.sics;

import java.io.File;

/**
 * Makes {@link IFileIdentifier}s. The version of an identifier tells apart the contents a source
 * had at different times; identifiers of different versions name different images.
 */
public final class FileIdentifiers {

    private FileIdentifiers() {
    }

    /**
     * @return the identifier of an existing local file, version 0; null if there is no such file
     */
    public static IFileIdentifier valueOf(String path) {
        return path != null && new File(path).isFile() ? new FileId(path, path, 0L) : null;
    }

    /**
     * @return the identifier of a local image, kept at its own path
     */
    public static IFileIdentifier valueOf(String path, long version) {
        return new FileId(path, path, version);
    }

    /**
     * @return the identifier of an image downloaded from a URL into a local file
     */
    public static IFileIdentifier valueOf(String url, String dlPath, long version) {
        return new FileId(url, dlPath, version);
    }

    private static final class FileId implements IFileIdentifier {
        private final String mFilename;
        private final String mDlFilename;
        private final long mVersion;

        FileId(String filename, String dlFilename, long version) {
            mFilename = filename;
            mDlFilename = dlFilename;
            mVersion = version;
        }

        @Override
        public String getFilename() {
            return mFilename;
        }

        @Override
        public String getDlFilename() {
            return mDlFilename;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FileId)) {
                return false;
            }
            FileId other = (FileId) o;
            return mFilename.equals(other.mFilename) && mDlFilename.equals(other.mDlFilename)
                    && mVersion == other.mVersion;
        }

        @Override
        public int hashCode() {
            return (mFilename.hashCode() * 31 + mDlFilename.hashCode()) * 31 + Long.hashCode(mVersion);
        }

        @Override
        public String toString() {
            return mFilename + " -> " + mDlFilename + " v" + mVersion;
        }
    }
}
