/*
 * Replaces the outside library com.amazon.whispercloak (no registry serves it): the EC J-PAKE
 * round 2 payload, bcprov's own.
 */
package com.amazon.whispercloak.jpake.ec;

import org.bouncycastle.crypto.agreement.ecjpake.ECSchnorrZKP;
import org.bouncycastle.math.ec.ECPoint;

/** Round 2: the participant id, A and the proof of knowledge of x2 * s. */
public class ECJPAKERound2Payload extends org.bouncycastle.crypto.agreement.ecjpake.ECJPAKERound2Payload {
    public ECJPAKERound2Payload(String participantId, ECPoint a, ECSchnorrZKP knowledgeProofForX2s) {
        super(participantId, a, knowledgeProofForX2s);
    }
}
