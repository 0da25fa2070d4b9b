/*
 * Replaces the outside library com.amazon.whispercloak (no registry serves it): EC J-PAKE on NIST
 * P-256 through bcprov's ECJPAKEParticipant; the session key is the SHA-256 digest of the keying
 * material.
 */
package com.amazon.whispercloak.jpake;

import com.amazon.whispercloak.jpake.ec.ECJPAKEParticipant;
import com.amazon.whispercloak.jpake.ec.ECJPAKERound1Payload;
import com.amazon.whispercloak.jpake.ec.ECJPAKERound2Payload;
import com.amazon.whispercloak.jpake.ec.ECJPAKERound3Payload;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.ecjpake.ECJPAKECurves;

/** A single-use EC J-PAKE negotiation on NIST P-256. */
public class JPAKESessionKeyNegotiatorImpl implements JPAKESessionKeyNegotiator {
    private final ECJPAKEParticipant mParticipant;

    /**
     * @param participantId this side's id; the peer's must differ
     * @param password the shared password, e.g. the barcode PIN
     */
    public JPAKESessionKeyNegotiatorImpl(String participantId, String password) {
        mParticipant = new ECJPAKEParticipant(participantId, password.toCharArray(), ECJPAKECurves.NIST_P256);
    }

    @Override
    public ECJPAKERound1Payload createRound1PayloadToSend() {
        org.bouncycastle.crypto.agreement.ecjpake.ECJPAKERound1Payload payload = mParticipant.createRound1PayloadToSend();
        return new ECJPAKERound1Payload(payload.getParticipantId(), payload.getGx1(), payload.getGx2(),
                payload.getKnowledgeProofForX1(), payload.getKnowledgeProofForX2());
    }

    @Override
    public void validateRound1PayloadReceived(ECJPAKERound1Payload payload) {
        try {
            mParticipant.validateRound1PayloadReceived(payload);
        } catch (CryptoException e) {
            throw new IllegalStateException("Round 1 payload failed validation", e);
        }
    }

    @Override
    public ECJPAKERound2Payload createRound2PayloadToSend() {
        org.bouncycastle.crypto.agreement.ecjpake.ECJPAKERound2Payload payload = mParticipant.createRound2PayloadToSend();
        return new ECJPAKERound2Payload(payload.getParticipantId(), payload.getA(), payload.getKnowledgeProofForX2s());
    }

    @Override
    public void validateRound2PayloadReceived(ECJPAKERound2Payload payload) {
        try {
            mParticipant.validateRound2PayloadReceived(payload);
        } catch (CryptoException e) {
            throw new IllegalStateException("Round 2 payload failed validation", e);
        }
    }

    @Override
    public BigInteger computeCommonKeyMaterial() {
        return mParticipant.calculateKeyingMaterial();
    }

    @Override
    public ECJPAKERound3Payload createRound3PayloadToSend(BigInteger keyingMaterial) {
        org.bouncycastle.crypto.agreement.ecjpake.ECJPAKERound3Payload payload = mParticipant.createRound3PayloadToSend(keyingMaterial);
        return new ECJPAKERound3Payload(payload.getParticipantId(), payload.getMacTag());
    }

    @Override
    public void validateRound3PayloadReceived(ECJPAKERound3Payload payload, BigInteger keyingMaterial) {
        try {
            mParticipant.validateRound3PayloadReceived(payload, keyingMaterial);
        } catch (CryptoException e) {
            throw new IllegalStateException("Round 3 payload failed validation", e);
        }
    }

    @Override
    public SecretKey deriveSessionKey(BigInteger keyingMaterial) {
        try {
            return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keyingMaterial.toByteArray()), "AES");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    @Override
    public ECJPAKEParticipant getParticipant() {
        return mParticipant;
    }
}
