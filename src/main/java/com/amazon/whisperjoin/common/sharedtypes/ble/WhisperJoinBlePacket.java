/*
 * Splits a serialized message into numbered chunks that each fit one GATT value. Each chunk
 * carries its key, index and more flag. createPackets is the sending side, and the public
 * constructor rebuilds chunks that were read back. All chunks of one message share the random key
 * drawn in createPackets, so they can be grouped by key.
 */
package com.amazon.whisperjoin.common.sharedtypes.ble;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * One chunk of a serialized message. A message too long for one GATT value is split into chunks
 * sharing a key, indexed from 0, each but the last flagged as having more chunks after it. The
 * receiver joins the payloads in index order to rebuild the message.
 */
public class WhisperJoinBlePacket {
    /**
     * Payload bytes per chunk. A serialized chunk (Base64 payload plus its header fields) stays
     * under 512 bytes, the longest GATT value.
     */
    public static final int MAX_PAYLOAD_SIZE = 256;

    /**
     * One generator is shared by every call. Keys are random ints, so any value can occur,
     * negative ones included.
     */
    private static final Random sRandom = new Random();

    private final int mPacketKey;
    private final int mChunkIndex;
    private final boolean mHasAdditionalChunks;
    private final byte[] mPayload;

    public WhisperJoinBlePacket(int packetKey, int chunkIndex, boolean hasAdditionalChunks,
                                byte[] payload) {
        mPacketKey = packetKey;
        mChunkIndex = chunkIndex;
        mHasAdditionalChunks = hasAdditionalChunks;
        // The payload array is stored and later returned as is, not copied.
        mPayload = payload;
    }

    /**
     * Splits a message into chunks of at most {@link #MAX_PAYLOAD_SIZE} bytes under a fresh key.
     * An empty message gives one empty chunk.
     *
     * @param data the serialized message
     * @return the chunks in index order
     */
    public static List<WhisperJoinBlePacket> createPackets(byte[] data) {
        int key = sRandom.nextInt();
        List<WhisperJoinBlePacket> packets = new ArrayList<>();
        int index = 0;
        int offset = 0;
        do {
            // 600 bytes give chunks of 256, 256 and 88 bytes with indexes 0 to 2 and more flags
            // true, true, false. Exactly 512 bytes give two full chunks, the second flagged false.
            int end = Math.min(offset + MAX_PAYLOAD_SIZE, data.length);
            packets.add(new WhisperJoinBlePacket(key, index++, end < data.length,
                    Arrays.copyOfRange(data, offset, end)));
            offset = end;
        } while (offset < data.length);
        return packets;
    }

    public int getPacketKey() {
        return mPacketKey;
    }

    public int getChunkIndex() {
        return mChunkIndex;
    }

    public boolean hasAdditionalChunks() {
        return mHasAdditionalChunks;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    @Override
    public String toString() {
        // Logs the payload length, never its bytes.
        return MoreObjects.toStringHelper(this)
                .add("key", mPacketKey)
                .add("index", mChunkIndex)
                .add("more", mHasAdditionalChunks)
                .add("payloadLength", mPayload == null ? 0 : mPayload.length)
                .toString();
    }
}
