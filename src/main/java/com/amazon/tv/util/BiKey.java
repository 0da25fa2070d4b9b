/*
 * Pairs two values into one hashable key, so a map can be indexed by both values at once. The key
 * stays mutable through set.
 */
package com.amazon.tv.util;

/**
 * A map key made of two values; two keys are equal when both values are.
 */
public class BiKey<A, B> {
    private A mFirst;
    private B mSecond;

    /**
     * Both values start null, so an empty key equals any other empty key and hashes to 0.
     */
    public BiKey() {
    }

    public BiKey(A first, B second) {
        set(first, second);
    }

    public void set(A first, B second) {
        mFirst = first;
        mSecond = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BiKey)) {
            return false;
        }
        BiKey<?, ?> other = (BiKey<?, ?>) o;
        return (mFirst == null ? other.mFirst == null : mFirst.equals(other.mFirst))
                && (mSecond == null ? other.mSecond == null : mSecond.equals(other.mSecond));
    }

    @Override
    public int hashCode() {
        // With first "a" and second null, the hash is 31 * 97 + 0 = 3007. Since set changes the
        // hash, a key must not be reset while it is stored in a hash map.
        return 31 * (mFirst == null ? 0 : mFirst.hashCode()) + (mSecond == null ? 0 : mSecond.hashCode());
    }
}
