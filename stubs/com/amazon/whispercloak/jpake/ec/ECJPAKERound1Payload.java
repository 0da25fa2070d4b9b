/*
 * Replaces the outside library com.amazon.whispercloak (no registry serves it): the EC J-PAKE
 * round 1 payload, bcprov's own.
 */
package com.amazon.whispercloak.jpake.ec;

import org.bouncycastle.crypto.agreement.ecjpake.ECSchnorrZKP;
import org.bouncycastle.math.ec.ECPoint;

/** Round 1: the participant id, G*x1, G*x2 and the proofs of knowledge of x1 and x2. */
public class ECJPAKERound1Payload extends org.bouncycastle.crypto.agreement.ecjpake.ECJPAKERound1Payload {
    public ECJPAKERound1Payload(String participantId, ECPoint gx1, ECPoint gx2,
                                ECSchnorrZKP knowledgeProofForX1, ECSchnorrZKP knowledgeProofForX2) {
        super(participantId, gx1, gx2, knowledgeProofForX1, knowledgeProofForX2);
    }
}
