/*
 * Part of a small working replacement for the com.amazon.sics image cache (an outside library that
 * no registry serves): a disk and memory cache of images taken from local files or over HTTP.
 */
package com.amazon.sics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The image cache. Each image moves between NotLoaded, Downloaded (its file is on disk: a local
 * file, or one downloaded into the config's directory) and Available (its bitmap is decoded in
 * memory). One background thread carries out the requests, highest priority first, and the
 * observer is told on the main thread each time an image reaches a new state. A failed download
 * or decode is logged and leaves the image where it was.
 */
public class SicsCache implements ISicsCache {
    private static final String TAG = SicsCache.class.getSimpleName();
    private static final int TIMEOUT_MS = 15000;

    private final SicsConfig mConfig;
    private final ISicsObserver mObserver;
    private final Map<IFileIdentifier, Image> mImages = new HashMap<IFileIdentifier, Image>();
    private final Set<Image> mRequestedInTransaction = new LinkedHashSet<Image>();
    private int mTransactionDepth;
    private final AtomicLong mSequence = new AtomicLong();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor mLoader = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "sics-loader");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    public SicsCache(SicsConfig config, ISicsObserver observer) {
        mConfig = config;
        mObserver = observer;
    }

    @Override
    public SicsConfig getConfig() {
        return mConfig;
    }

    @Override
    public synchronized ISicsImage get(IFileIdentifier id) throws SicsException {
        if (id == null) {
            throw new SicsException("No file identifier");
        }
        Image image = mImages.get(id);
        if (image == null) {
            image = new Image(id);
            mImages.put(id, image);
        }
        return image;
    }

    @Override
    public synchronized void startTransaction(String reason) {
        mTransactionDepth++;
    }

    @Override
    public synchronized void commitTransaction() throws SicsException {
        if (mTransactionDepth == 0) {
            throw new SicsException("No transaction to commit");
        }
        mTransactionDepth--;
        if (mTransactionDepth == 0) {
            for (Image image : mRequestedInTransaction) {
                schedule(image);
            }
            mRequestedInTransaction.clear();
        }
    }

    private synchronized void onRequested(Image image) {
        if (mTransactionDepth > 0) {
            mRequestedInTransaction.add(image);
        } else {
            schedule(image);
        }
    }

    private void schedule(Image image) {
        mLoader.execute(new LoadJob(image, image.mPriority, mSequence.getAndIncrement()));
    }

    /**
     * Moves the image to the state requested last. Runs on the loader thread.
     */
    private void load(final Image image) {
        IFileIdentifier id = image.mId;
        SicsImageState before = image.mState;
        SicsImageState target = image.mRequestedState;
        File file = new File(id.getDlFilename());
        try {
            switch (target) {
                case NotLoaded:
                    image.mBitmap = null;
                    // Only a downloaded copy is removed; a local image's own file is left alone.
                    if (isDownloaded(id)) {
                        file.delete();
                    }
                    break;
                case Downloaded:
                    ensureFile(id, file);
                    image.mBitmap = null;
                    break;
                case Available:
                    ensureFile(id, file);
                    if (image.mBitmap == null) {
                        Bitmap bitmap;
                        try (InputStream in = new FileInputStream(file)) {
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                        if (bitmap == null) {
                            throw new IOException("Not an image: " + file);
                        }
                        image.mBitmap = bitmap;
                    }
                    break;
            }
            image.mState = target;
        } catch (IOException e) {
            Log.w(TAG, "Could not make " + id + " " + target, e);
        }
        if (image.mState != before) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mObserver.onImageStateChanged(image);
                }
            });
        }
    }

    private static boolean isDownloaded(IFileIdentifier id) {
        return !id.getFilename().equals(id.getDlFilename());
    }

    private void ensureFile(IFileIdentifier id, File file) throws IOException {
        if (file.isFile()) {
            return;
        }
        if (!isDownloaded(id)) {
            throw new IOException("No such file: " + file);
        }
        download(id.getFilename(), file);
    }

    private void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Written under another name first, so a cut-off download is never taken for the image.
            File partial = new File(file.getPath() + ".part");
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                ByteStreams.copy(in, out);
            }
            if (!partial.renameTo(file)) {
                throw new IOException("Could not rename " + partial + " to " + file);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A queued request: higher priorities first, then in the order made.
     */
    private final class LoadJob implements Runnable, Comparable<LoadJob> {
        private final Image mImage;
        private final long mPriority;
        private final long mSequence;

        LoadJob(Image image, long priority, long sequence) {
            mImage = image;
            mPriority = priority;
            mSequence = sequence;
        }

        @Override
        public void run() {
            load(mImage);
        }

        @Override
        public int compareTo(LoadJob other) {
            if (mPriority != other.mPriority) {
                return mPriority > other.mPriority ? -1 : 1;
            }
            return Long.compare(mSequence, other.mSequence);
        }
    }

    private final class Image implements ISicsImage {
        private final IFileIdentifier mId;
        private volatile SicsImageState mState = SicsImageState.NotLoaded;
        private volatile SicsImageState mRequestedState = SicsImageState.NotLoaded;
        private volatile long mPriority;
        private volatile Bitmap mBitmap;
        private volatile Object mUserObject;

        Image(IFileIdentifier id) {
            mId = id;
        }

        @Override
        public SicsImageState getImageState(SicsOperationProgress progress) {
            return mState;
        }

        @Override
        public IFileIdentifier getFileIdentifier() {
            return mId;
        }

        @Override
        public void requestImageState(SicsImageState state) {
            mRequestedState = state;
            onRequested(this);
        }

        @Override
        public void requestPriority(long priority) {
            mPriority = priority;
        }

        @Override
        public Drawable getDrawable() {
            Bitmap bitmap = mBitmap;
            // Each caller gets its own drawable, so alpha and filters set on it stay its own.
            return mState == SicsImageState.Available && bitmap != null
                    ? new BitmapDrawable(Resources.getSystem(), bitmap) : null;
        }

        @Override
        public void setUserObject(Object userObject) {
            mUserObject = userObject;
        }

        @Override
        public Object getUserObject() {
            return mUserObject;
        }
    }
}
