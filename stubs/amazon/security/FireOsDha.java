/*
 * Stand-in for the TV platform's amazon.security.FireOsDha, the device's attestation key (device
 * platform, not served by any registry). One software EC P-256 key pair per process stands in for
 * the key kept in the device's hardware; its certificate chain is one self-signed certificate.
 */
package amazon.security;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class FireOsDha {
    private static final int VERSION = 2;
    private static final long VALIDITY_MS = TimeUnit.DAYS.toMillis(3650);

    private static KeyPair sKeyPair;
    private static byte[] sCertificateChain;

    private FireOsDha() {
    }

    /**
     * Gives access to the process's attestation key, creating it on first use.
     */
    public static FireOsDha createInstance() {
        synchronized (FireOsDha.class) {
            if (sKeyPair == null) {
                try {
                    final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                    generator.initialize(new ECGenParameterSpec("secp256r1"));
                    sKeyPair = generator.generateKeyPair();
                } catch (final GeneralSecurityException e) {
                    throw new IllegalStateException("Cannot create the attestation key", e);
                }
            }
        }
        return new FireOsDha();
    }

    /**
     * Signs a SHA-256 digest with ECDSA; the DER signature verifies as SHA256withECDSA over the
     * message the digest was taken of.
     */
    public byte[] sign(final byte[] sha256Digest) throws GeneralSecurityException {
        final Signature signature = Signature.getInstance("NONEwithECDSA");
        signature.initSign(sKeyPair.getPrivate());
        signature.update(sha256Digest);
        return signature.sign();
    }

    /**
     * Returns the public key, X.509 (SubjectPublicKeyInfo) DER encoded.
     */
    public byte[] getPubKey() {
        return sKeyPair.getPublic().getEncoded();
    }

    public int getVersion() {
        return VERSION;
    }

    /**
     * Returns the PEM chain of the key: one self-signed certificate over it.
     */
    public byte[] getCertificateChain() {
        synchronized (FireOsDha.class) {
            if (sCertificateChain == null) {
                try {
                    final byte[] der = createSelfSignedCertificate();
                    final String pem = "-----BEGIN CERTIFICATE-----\n"
                            + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                            + "\n-----END CERTIFICATE-----\n";
                    sCertificateChain = pem.getBytes(StandardCharsets.US_ASCII);
                } catch (final GeneralSecurityException | IOException e) {
                    throw new IllegalStateException("Cannot create the attestation certificate", e);
                }
            }
            return sCertificateChain;
        }
    }

    private static byte[] createSelfSignedCertificate() throws GeneralSecurityException, IOException {
        final AlgorithmIdentifier signatureAlgorithm =
                new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        final X500Name name = new X500Name("CN=Device Attestation Key");
        final long now = System.currentTimeMillis();

        final V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        generator.setSerialNumber(new ASN1Integer(new BigInteger(64, new SecureRandom())));
        generator.setSignature(signatureAlgorithm);
        generator.setIssuer(name);
        generator.setSubject(name);
        generator.setStartDate(new Time(new Date(now - TimeUnit.DAYS.toMillis(1))));
        generator.setEndDate(new Time(new Date(now + VALIDITY_MS)));
        generator.setSubjectPublicKeyInfo(
                SubjectPublicKeyInfo.getInstance(sKeyPair.getPublic().getEncoded()));
        final TBSCertificate tbsCertificate = generator.generateTBSCertificate();

        final Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(sKeyPair.getPrivate());
        signature.update(tbsCertificate.getEncoded(ASN1Encoding.DER));

        final ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbsCertificate);
        certificate.add(signatureAlgorithm);
        certificate.add(new DERBitString(signature.sign()));
        return new DERSequence(certificate).getEncoded(ASN1Encoding.DER);
    }
}
