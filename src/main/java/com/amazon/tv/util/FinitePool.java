/*
 * Recycles objects. acquire takes a kept object or makes one through the factory, and release puts
 * an object back on a bounded stack for the next acquire.
 */
package com.amazon.tv.util;

import java.util.ArrayDeque;

/**
 * A pool that keeps at most a set number of released objects for reuse. It is not thread-safe.
 *
 * @param <T> the pooled type
 */
public class FinitePool<T> {

    /**
     * Makes a new object when the pool is empty.
     */
    public interface Factory<T> {
        T create();
    }

    private final int mLimit;
    private final Factory<T> mFactory;
    private final ArrayDeque<T> mFree = new ArrayDeque<T>();

    public FinitePool(int limit, Factory<T> factory) {
        mLimit = limit;
        mFactory = factory;
    }

    /**
     * @return a released object, or a new one when none is kept; never null
     */
    public T acquire() {
        // poll returns null on an empty deque, and that null sends the call to the factory.
        T object = mFree.poll();
        return object != null ? object : mFactory.create();
    }

    /**
     * Keeps the object for reuse, unless the pool is full or already holds it.
     */
    public void release(T object) {
        // The contains check stops one object from being kept twice and handed to two callers. A
        // limit of 0 or less keeps nothing.
        if (mFree.size() < mLimit && !mFree.contains(object)) {
            mFree.push(object);
        }
    }
}
