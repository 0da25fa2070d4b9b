/*
 * Replaces the outside library com.amazon.whispercloak (no registry serves it): the EC J-PAKE
 * round 3 (key confirmation) payload, bcprov's own.
 */
package com.amazon.whispercloak.jpake.ec;

import java.math.BigInteger;

/** Round 3: the participant id and the MAC tag that confirms both sides hold the same key. */
public class ECJPAKERound3Payload extends org.bouncycastle.crypto.agreement.ecjpake.ECJPAKERound3Payload {
    public ECJPAKERound3Payload(String participantId, BigInteger macTag) {
        super(participantId, macTag);
    }
}
