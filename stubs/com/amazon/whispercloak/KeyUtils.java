/*
 * Replaces the outside library com.amazon.whispercloak (no registry serves it): EC public keys from
 * DER, their SubjectPublicKeyInfo, PEM text of keys and certificates and certificate chains from
 * PEM, on the JDK's providers and spongycastle's ASN.1 and PEM classes.
 */
package com.amazon.whispercloak;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemWriter;

/** Conversions between the encodings of EC public keys and X.509 certificates. */
public class KeyUtils {

    /** @param derEncodedPublicKey an EC public key as X.509 SubjectPublicKeyInfo DER */
    public PublicKey getPublicKeyFromDerEncodedByteArray(byte[] derEncodedPublicKey)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(derEncodedPublicKey));
    }

    /** @return the key's SubjectPublicKeyInfo, ready to add to a DER sequence */
    public ASN1Encodable getDerPublicKeyInfo(PublicKey publicKey) {
        return SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
    }

    /** @return the "PUBLIC KEY" PEM text of an X.509 SubjectPublicKeyInfo DER key */
    public String getPemEncodedPublicKey(byte[] derEncodedPublicKey) {
        return toPem("PUBLIC KEY", derEncodedPublicKey);
    }

    /**
     * @throws IllegalArgumentException if the certificate cannot be encoded
     */
    public String getPemEncodedX509Certificate(X509Certificate certificate) {
        try {
            return toPem("CERTIFICATE", certificate.getEncoded());
        } catch (CertificateException e) {
            throw new IllegalArgumentException("Could not encode the certificate", e);
        }
    }

    /**
     * @param pemCertificateChain one or more concatenated "CERTIFICATE" PEM blocks
     * @throws IllegalArgumentException if the text holds no readable certificate
     */
    public List<X509Certificate> getX509CertificateChainFromPemString(String pemCertificateChain) {
        try {
            List<X509Certificate> chain = new ArrayList<>();
            for (java.security.cert.Certificate certificate : CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(pemCertificateChain.getBytes(StandardCharsets.UTF_8)))) {
                chain.add((X509Certificate) certificate);
            }
            if (chain.isEmpty()) {
                throw new IllegalArgumentException("No certificate in the PEM text");
            }
            return chain;
        } catch (CertificateException e) {
            throw new IllegalArgumentException("Could not read the PEM certificate chain", e);
        }
    }

    /**
     * @return the certificate of the chain that issued none of the others (the first if all did)
     */
    public X509Certificate getLeafCertificate(List<X509Certificate> certificateChain) {
        for (X509Certificate candidate : certificateChain) {
            boolean isIssuer = false;
            for (X509Certificate other : certificateChain) {
                isIssuer |= other != candidate
                        && other.getIssuerX500Principal().equals(candidate.getSubjectX500Principal());
            }
            if (!isIssuer) {
                return candidate;
            }
        }
        return certificateChain.get(0);
    }

    private static String toPem(String type, byte[] der) {
        StringWriter writer = new StringWriter();
        try (PemWriter pemWriter = new PemWriter(writer)) {
            pemWriter.writeObject(new PemObject(type, der));
        } catch (IOException e) {
            throw new IllegalStateException("Could not write PEM text", e);
        }
        return writer.toString();
    }
}
