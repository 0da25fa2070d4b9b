/*
 * Serializer backed by one shared Gson instance. serialize writes the object as JSON and encodes
 * it as UTF-8; deserialize decodes the UTF-8 text and parses it as the requested type. Byte arrays
 * pass through a Base64 adapter in both directions. Any failure while reading gives null rather
 * than an exception, so callers must check the result.
 */
package com.amazon.whisperjoin.common.sharedtypes.protobuf;

import android.util.Base64;

import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The wire encoding of every object sent between a provisioner and the device: UTF-8 JSON of the
 * object's fields, with byte arrays as Base64 strings. An object is written as its runtime type,
 * so a subclass keeps its own fields; the reader names the concrete type it expects.
 */
public class ProtocolBuffersSerializer implements Serializer {
    /**
     * Gson is thread-safe once built, so a single static instance is shared. nullSafe writes JSON
     * null for a null array and reads it back as null, so the adapter itself never receives null.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(byte[].class, new ByteArrayAdapter().nullSafe())
            .create();

    @Override
    public <T> byte[] serialize(T object) {
        return GSON.toJson(object).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return the object, or null if the bytes are null, empty or not an encoding of the type
     */
    @Override
    public <T> T deserialize(byte[] data, TypeToken<T> typeToken) {
        try {
            return GSON.fromJson(new String(data, StandardCharsets.UTF_8), typeToken.getType());
        } catch (Exception e) {
            // Catching Exception also covers a null data array, which throws in the String
            // constructor, and malformed JSON or Base64; all of these return null.
            return null;
        }
    }

    /** Byte arrays as Base64 strings. */
    private static final class ByteArrayAdapter extends TypeAdapter<byte[]> {
        @Override
        public void write(JsonWriter out, byte[] value) throws IOException {
            // NO_WRAP keeps the Base64 text on one line with no newline characters inside the JSON
            // string.
            out.value(Base64.encodeToString(value, Base64.NO_WRAP));
        }

        @Override
        public byte[] read(JsonReader in) throws IOException {
            // DEFAULT decoding accepts the NO_WRAP output. Malformed Base64 throws
            // IllegalArgumentException, which deserialize turns into null.
            return Base64.decode(in.nextString(), Base64.DEFAULT);
        }
    }
}
