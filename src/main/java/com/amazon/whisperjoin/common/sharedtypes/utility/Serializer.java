package com.amazon.whisperjoin.common.sharedtypes.utility;

import com.google.common.reflect.TypeToken;

/**
 * Turns the protocol's objects into bytes and back. Both ends of a connection use the same
 * implementation. Bad input gives null from deserialize rather than an exception.
 */
public interface Serializer {
    <T> byte[] serialize(T object);

    <T> T deserialize(byte[] data, TypeToken<T> typeToken);
}
