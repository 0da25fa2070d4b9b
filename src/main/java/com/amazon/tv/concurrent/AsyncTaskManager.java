/*
 * Chooses the executor for background work by task type. It returns a configured short- or
 * long-lived pool if one exists, and otherwise AsyncTask's thread pool while the default fallback
 * is enabled. Once initSerialExecutor() has been called, callers can ask for a serialized
 * executor. Both serialized executors feed one shared queue, so tasks sent to either run one at a
 * time in the order submitted, each on its own underlying pool.
 */
package com.amazon.tv.concurrent;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncTaskManager {
    private static boolean sUseDefaultExecutor = true;
    private static SerialExecutor sSerialExecutor;
    private static ThreadPoolExecutor sShortLivedBgExecutor;
    private static ThreadPoolExecutor sLongLivedBgExecutor;
    private static final ExecutorService DEFAULT_EXECUTOR;

    static {
        DEFAULT_EXECUTOR = (ExecutorService) AsyncTask.THREAD_POOL_EXECUTOR;
    }

    public static void initSerialExecutor() {
        if (null == sSerialExecutor) {
            sSerialExecutor = new SerialExecutor();
        }
    }

    public static ExecutorService getExecutor(TaskType taskType) {
        return getExecutor(taskType, false);
    }

    public static ExecutorService getExecutor(TaskType taskType, boolean isSerialized) {
        // Serializing is silently skipped when initSerialExecutor() has not run, and the plain
        // executor is returned instead.
        boolean serialize = isSerialized && (null != sSerialExecutor);
        switch (taskType) {
            case SHORT_LIVED:
                if (null != sShortLivedBgExecutor) {
                    return serialize ? sSerialExecutor.mShortLivedExecutor : sShortLivedBgExecutor;
                } else if (sUseDefaultExecutor) {
                    return serialize ? sSerialExecutor.mShortLivedExecutor : DEFAULT_EXECUTOR;
                } else {
                    // Reached only when no short-lived pool exists and the default fallback is
                    // turned off.
                    throw new IllegalStateException("Caller asked for short lived executor but did not initialize it");
                }
            case LONG_LIVED:
                if (null != sLongLivedBgExecutor) {
                    return serialize ? sSerialExecutor.mLongLivedExecutor : sLongLivedBgExecutor;
                } else if (sUseDefaultExecutor) {
                    return serialize ? sSerialExecutor.mLongLivedExecutor : DEFAULT_EXECUTOR;
                } else {
                    throw new IllegalStateException("Caller asked for long lived executor but did not initialize it");
                }
        }
        return null;
    }

    /**
     * One queue and one active slot are shared by the short- and long-lived wrappers, so a long
     * task also delays short tasks queued behind it.
     */
    private static class SerialExecutor {

        private class ShortLivedSerialExecutor extends AbstractSerialExecutor {
            public ShortLivedSerialExecutor() {
                super(sShortLivedBgExecutor);
            }
        }

        private class LongLivedSerialExecutor extends AbstractSerialExecutor {
            public LongLivedSerialExecutor() {
                super(sLongLivedBgExecutor);
            }
        }

        /**
         * Each wrapper fixes its underlying pool when the SerialExecutor is built, and falls back
         * to the default executor when that pool is null.
         */
        private final ExecutorService mShortLivedExecutor = new ShortLivedSerialExecutor();
        private final ExecutorService mLongLivedExecutor = new LongLivedSerialExecutor();

        private final ArrayDeque<SerialTask> mTasks = new ArrayDeque<>();
        private SerialTask mActive;

        public synchronized void execute(final Runnable runnable, Executor executor) {
            // The wrapper's finally block starts the next task even when this runnable throws, so
            // one failure does not stall the queue.
            mTasks.offer(new SerialTask(executor) {
                public void run() {
                    try {
                        runnable.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // When a task is already active, the new one waits until that task's finally block
            // calls scheduleNext.
            if (mActive == null) {
                scheduleNext();
            }
        }

        private synchronized void scheduleNext() {
            // Sets mActive to null when the queue is empty, so the next execute call starts work
            // right away.
            if ((mActive = mTasks.poll()) != null) {
                mActive.getExecutor().execute(mActive);
            }
        }

        private abstract class AbstractSerialExecutor extends AbstractExecutorService {

            private final ExecutorService mExecutor;

            public AbstractSerialExecutor(ThreadPoolExecutor executor) {
                super();
                mExecutor = (null == executor) ? DEFAULT_EXECUTOR : executor;
            }

            /**
             * Lifecycle calls go straight to the underlying pool, which may be the shared default
             * executor or a pool that other callers also use.
             */
            @Override
            public void shutdown() {
                mExecutor.shutdown();
            }

            @Override
            public List<Runnable> shutdownNow() {
                return mExecutor.shutdownNow();
            }

            @Override
            public boolean isShutdown() {
                return mExecutor.isShutdown();
            }

            @Override
            public boolean isTerminated() {
                return mExecutor.isTerminated();
            }

            @Override
            public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
                return mExecutor.awaitTermination(timeout, unit);
            }

            @Override
            public void execute(final Runnable r) {
                // Every submit or invokeAll call inherited from AbstractExecutorService goes
                // through here, so it joins the shared serial queue.
                SerialExecutor.this.execute(r, mExecutor);
            }
        }

        private abstract class SerialTask implements Runnable {
            private final Executor mExecutor;

            SerialTask(Executor executor) {
                mExecutor = executor;
            }

            public Executor getExecutor() {
                return mExecutor;
            }
        }
    }

}
