/*
 * Replaces the outside library com.amazon.whispercloak (no registry serves it): SHA256withECDSA
 * verification with the JDK's providers.
 */
package com.amazon.whispercloak.signature;

import com.amazon.whispercloak.KeyUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

/** Verifies ECDSA signatures made over SHA-256. */
public class SignatureVerifier {
    /**
     * @param message the signed bytes
     * @param derEncodedPublicKey the signer's EC public key as X.509 SubjectPublicKeyInfo DER
     * @param derEncodedSignature the ASN.1 DER ECDSA signature
     * @return true when the signature verifies
     */
    public boolean isValidSignature(byte[] message, byte[] derEncodedPublicKey, byte[] derEncodedSignature)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException,
            InvalidKeyException, SignatureException {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(new KeyUtils().getPublicKeyFromDerEncodedByteArray(derEncodedPublicKey));
        verifier.update(message);
        return verifier.verify(derEncodedSignature);
    }
}
