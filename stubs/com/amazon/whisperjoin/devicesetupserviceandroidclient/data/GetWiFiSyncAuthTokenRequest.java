/*
 * Stand-in for the Device Setup Service client library's token request (cloud-service client no
 * registry serves). Its JSON is the body of POST v1/getWiFiSyncAuthToken.
 */
package com.amazon.whisperjoin.devicesetupserviceandroidclient.data;

import lombok.Value;

/**
 * A token request signed by the device: either the PEM certificate chain (usesCertChain true) or
 * the PEM public key, with the signing time and the Base64 DER ECDSA signature over
 * (chain or key) + usesCertChain + signingDateMs.
 */
@Value
public class GetWiFiSyncAuthTokenRequest {
    String pemCertChain;
    String pemPublicKey;
    boolean usesCertChain;
    long signingDateMs;
    String b64Signature;
}
