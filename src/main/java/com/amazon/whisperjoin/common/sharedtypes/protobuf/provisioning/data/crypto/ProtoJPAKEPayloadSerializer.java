/*
 * Binary codec for EC J-PAKE round payloads, built on Data streams. serialize picks the round from
 * the object's class and writes a tag byte, the participant id, then the round's fields in a fixed
 * order. deserialize reads the tag and rebuilds the matching payload by reading the fields in that
 * same order, decoding points on the curve captured at construction. Both sides must build the
 * serializer from the same group, or the points will not decode. A truncated, oversized or
 * mistyped input gives null rather than an exception.
 */
package com.amazon.whisperjoin.common.sharedtypes.protobuf.provisioning.data.crypto;

import com.amazon.whispercloak.jpake.ec.ECJPAKERound1Payload;
import com.amazon.whispercloak.jpake.ec.ECJPAKERound2Payload;
import com.amazon.whispercloak.jpake.ec.ECJPAKERound3Payload;
import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.google.common.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.math.BigInteger;

import org.bouncycastle.crypto.agreement.ecjpake.ECJPAKECurve;
import org.bouncycastle.crypto.agreement.ecjpake.ECSchnorrZKP;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Serializes the three EC J-PAKE round payloads. The bytes are a type tag (1, 2 or 3), the
 * participant id, then each point (compressed encoding) and number (two's complement) as a
 * length-prefixed byte string. Decoding puts the points back on the group's curve; bad input gives
 * null.
 */
public class ProtoJPAKEPayloadSerializer implements Serializer {
    /**
     * Tag values are part of the byte format, so changing one breaks decoding of bytes written
     * with the old value.
     */
    private static final byte ROUND1 = 1;
    private static final byte ROUND2 = 2;
    private static final byte ROUND3 = 3;

    /**
     * The curve used to decode every received point; it is fixed for the lifetime of this
     * serializer.
     */
    private final ECCurve mCurve;

    /**
     * @param group the curve group of the J-PAKE participant; points are decoded on the curve of
     *              its generator, the one the participant computes on
     */
    public ProtoJPAKEPayloadSerializer(ECJPAKECurve group) {
        // Points are decoded on the generator's own curve object so they can be combined with the
        // participant's local points.
        mCurve = group.getG().getCurve();
    }

    /**
     * @throws IllegalArgumentException if the object is not an EC J-PAKE round payload
     */
    @Override
    public <T> byte[] serialize(T object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Field order for each round must match the reader below exactly. For round 1 the
            // order is Gx1, Gx2, then the proof for X1 and the proof for X2.
            if (object instanceof ECJPAKERound1Payload) {
                ECJPAKERound1Payload payload = (ECJPAKERound1Payload) object;
                out.writeByte(ROUND1);
                // writeUTF writes a two-byte length followed by modified UTF-8, so an id "a" takes
                // three bytes: 00 01 61. Ids longer than 65535 encoded bytes throw.
                out.writeUTF(payload.getParticipantId());
                writePoint(out, payload.getGx1());
                writePoint(out, payload.getGx2());
                writeProof(out, payload.getKnowledgeProofForX1());
                writeProof(out, payload.getKnowledgeProofForX2());
            } else if (object instanceof ECJPAKERound2Payload) {
                ECJPAKERound2Payload payload = (ECJPAKERound2Payload) object;
                out.writeByte(ROUND2);
                out.writeUTF(payload.getParticipantId());
                writePoint(out, payload.getA());
                writeProof(out, payload.getKnowledgeProofForX2s());
            } else if (object instanceof ECJPAKERound3Payload) {
                ECJPAKERound3Payload payload = (ECJPAKERound3Payload) object;
                out.writeByte(ROUND3);
                out.writeUTF(payload.getParticipantId());
                // BigInteger.toByteArray is two's complement with a sign byte when needed; for
                // example, 255 is written as length 00 00 00 02, then 00 FF.
                writeBytes(out, payload.getMacTag().toByteArray());
            } else {
                // Any other type, including null, is rejected here instead of writing an empty or
                // partial payload.
                throw new IllegalArgumentException("Not an EC J-PAKE round payload: " + object);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            // Writing to an in-memory buffer is not expected to fail. The checked exception is
            // rethrown unchecked so serialize keeps the Serializer signature.
            throw new IllegalStateException("Could not write the payload", e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialize(byte[] data, TypeToken<T> typeToken) {
        try {
            // A null data array throws here and, like any other read failure, ends in the catch
            // below that returns null.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            final byte type = in.readByte();
            final String participantId = in.readUTF();
            final Object payload;
            if (type == ROUND1) {
                // Java evaluates arguments left to right, so these reads consume Gx1, Gx2 and then
                // both proofs, in the same order the writer used.
                payload = new ECJPAKERound1Payload(participantId, readPoint(in), readPoint(in), readProof(in), readProof(in));
            } else if (type == ROUND2) {
                payload = new ECJPAKERound2Payload(participantId, readPoint(in), readProof(in));
            } else if (type == ROUND3) {
                // new BigInteger on the two's complement bytes restores the value; the bytes 00 FF
                // read back as 255.
                payload = new ECJPAKERound3Payload(participantId, new BigInteger(readBytes(in)));
            } else {
                // An unknown tag gives null without reading any further.
                return null;
            }
            // If the caller asks for one round but the bytes hold another, the result is null
            // rather than a ClassCastException later at the caller.
            return typeToken.getRawType().isInstance(payload) ? (T) payload : null;
        } catch (Exception e) {
            // Bad lengths, invalid point encodings, truncated input and reflection failures all
            // end here and give null.
            return null;
        }
    }

    private static void writeProof(DataOutputStream out, ECSchnorrZKP proof) throws IOException {
        writePoint(out, proof.getV());
        // The proof is written as its point V followed by its number r; readProof expects exactly
        // this order.
        writeBytes(out, proof.getr().toByteArray());
    }

    /**
     * The proof class offers no public constructor, so a received proof is rebuilt through its
     * package-private one.
     */
    private ECSchnorrZKP readProof(DataInputStream in) throws Exception {
        final ECPoint v = readPoint(in);
        final BigInteger r = new BigInteger(readBytes(in));
        // setAccessible is applied on every call. If the constructor signature differs, reflection
        // throws and deserialize returns null.
        final Constructor<ECSchnorrZKP> constructor = ECSchnorrZKP.class.getDeclaredConstructor(ECPoint.class, BigInteger.class);
        constructor.setAccessible(true);
        return constructor.newInstance(v, r);
    }

    private static void writePoint(DataOutputStream out, ECPoint point) throws IOException {
        // Compressed encoding is one prefix byte plus the field size; on a 256-bit curve that is
        // 33 bytes.
        writeBytes(out, point.getEncoded(true));
    }

    private ECPoint readPoint(DataInputStream in) throws IOException {
        // An encoding that is not a valid point of this curve throws, which deserialize turns into
        // null.
        return mCurve.decodePoint(readBytes(in));
    }

    private static void writeBytes(DataOutputStream out, byte[] value) throws IOException {
        // A four-byte big-endian length precedes the bytes, so the reader knows exactly how many
        // to take.
        out.writeInt(value.length);
        out.write(value);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        final int length = in.readInt();
        // The length is checked against the bytes remaining before any array is allocated. A
        // corrupted length such as 2147483647 is rejected here instead of allocating about 2 GB.
        if (length < 0 || length > in.available()) {
            throw new IOException("Bad length " + length);
        }
        final byte[] value = new byte[length];
        in.readFully(value);
        return value;
    }
}
