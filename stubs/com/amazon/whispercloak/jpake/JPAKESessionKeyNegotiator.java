/*
 * Replaces the outside library com.amazon.whispercloak (no registry serves it): the steps of an EC
 * J-PAKE session key negotiation with a peer that holds the same password.
 */
package com.amazon.whispercloak.jpake;

import com.amazon.whispercloak.jpake.ec.ECJPAKEParticipant;
import com.amazon.whispercloak.jpake.ec.ECJPAKERound1Payload;
import com.amazon.whispercloak.jpake.ec.ECJPAKERound2Payload;
import com.amazon.whispercloak.jpake.ec.ECJPAKERound3Payload;

import java.math.BigInteger;

import javax.crypto.SecretKey;

/**
 * Negotiates a session key by EC J-PAKE. The steps run in order: round 1 create/validate, round 2
 * create/validate, key material, round 3 create/validate. A received payload that fails
 * validation (a wrong password at round 3) throws {@link IllegalStateException}.
 */
public interface JPAKESessionKeyNegotiator {
    ECJPAKERound1Payload createRound1PayloadToSend();

    void validateRound1PayloadReceived(ECJPAKERound1Payload payload);

    ECJPAKERound2Payload createRound2PayloadToSend();

    void validateRound2PayloadReceived(ECJPAKERound2Payload payload);

    BigInteger computeCommonKeyMaterial();

    ECJPAKERound3Payload createRound3PayloadToSend(BigInteger keyingMaterial);

    void validateRound3PayloadReceived(ECJPAKERound3Payload payload, BigInteger keyingMaterial);

    /** @return the AES key for {@link com.amazon.whispercloak.cipher.AesGcmCipher} */
    SecretKey deriveSessionKey(BigInteger keyingMaterial);

    ECJPAKEParticipant getParticipant();
}
