/*
 * Replaces the outside library com.amazon.whispercloak (no registry serves it): an EC J-PAKE
 * participant on bcprov's ECJPAKEParticipant that also tells the curve group it works on.
 */
package com.amazon.whispercloak.jpake.ec;

import org.bouncycastle.crypto.agreement.ecjpake.ECJPAKECurve;

/** An EC J-PAKE participant that knows its curve group, which payload decoding needs. */
public class ECJPAKEParticipant extends org.bouncycastle.crypto.agreement.ecjpake.ECJPAKEParticipant {
    private final ECJPAKECurve mGroup;

    public ECJPAKEParticipant(String participantId, char[] password, ECJPAKECurve group) {
        super(participantId, password, group);
        mGroup = group;
    }

    public ECJPAKECurve getGroup() {
        return mGroup;
    }
}
