/*
 * Copies bundled raw resources out to their registered file paths on a background executor, so
 * they can be read like any other image file. The path-to-resource map decides what counts as a
 * resource image. A concurrent set records which paths have been written, and getImageState reads
 * both. Readiness lives only in memory, so a new loader reports REGISTERED until load runs again.
 */
package com.amazon.tv.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.tv.concurrent.AsyncTaskManager;
import com.amazon.tv.concurrent.TaskType;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes images bundled as app resources available as files. Each resource image has a local file
 * path; {@link #load(String, Callback)} writes the resource there, after which the image cache
 * loads it like any local file.
 */
public class ResourceImageLoader {
    private static final String TAG = ResourceImageLoader.class.getSimpleName();

    public enum State {
        /** Not a resource image. */
        UNREGISTERED,
        /** A resource image whose file is not written yet. */
        REGISTERED,
        /** A resource image whose file is written. */
        READY
    }

    /**
     * Told on the main thread when a resource image's file is written.
     */
    public interface Callback {
        void onResourceImageLoaded(String path);
    }

    private final Context mContext;
    private final Map<String, Integer> mResourceIds;
    /**
     * Concurrent because the worker thread adds to it while other threads read it through
     * getImageState.
     */
    private final Set<String> mReady = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Bound to the main looper, so callbacks run on the main thread whatever thread called load.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param context        used to read the resources
     * @param resourceImages the resource id of each resource image, by its local file path
     */
    public ResourceImageLoader(Context context, Map<String, Integer> resourceImages) {
        // Only the application context is kept, so the loader does not hold on to a shorter-lived
        // caller context.
        mContext = context.getApplicationContext();
        // The map is kept as given, not copied. Later changes by its owner change which paths
        // count as resource images.
        mResourceIds = resourceImages;
    }

    public boolean isResourceImage(String path) {
        return mResourceIds.containsKey(path);
    }

    public State getImageState(String path) {
        if (!isResourceImage(path)) {
            return State.UNREGISTERED;
        }
        return mReady.contains(path) ? State.READY : State.REGISTERED;
    }

    /**
     * Writes the resource image to its path off the main thread, then tells the callback. A
     * failed write is logged and leaves the image REGISTERED.
     */
    public void load(final String path, final Callback callback) {
        final Integer resId = mResourceIds.get(path);
        // An unregistered path does nothing: no task runs and the callback is never called.
        if (resId == null) {
            return;
        }
        AsyncTaskManager.getExecutor(TaskType.SHORT_LIVED).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writeResource(resId, new File(path));
                } catch (IOException e) {
                    Log.w(TAG, "Could not write resource image " + path, e);
                    return;
                }
                // The path is marked ready only after the write finished, so READY never comes
                // before a complete file. A second load of the same path rewrites the file and
                // posts the callback again.
                mReady.add(path);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResourceImageLoaded(path);
                    }
                });
            }
        });
    }

    private void writeResource(int resId, File file) throws IOException {
        // Parent directories are made first. If that fails, opening the output stream throws, and
        // load logs the failure.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Both streams close when the copy ends or throws, the output stream first.
        try (InputStream in = mContext.getResources().openRawResource(resId);
             OutputStream out = new FileOutputStream(file)) {
            ByteStreams.copy(in, out);
        }
    }
}
