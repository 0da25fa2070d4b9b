/*
 * Stand-in for the outside services the program names, none of which can be had here: the Device
 * Setup Service (Wi-Fi sync tokens, event reports), the remote-config service and the
 * connectivity check URL. One HTTP server on loopback does their work. Its data files sit beside
 * it on the class path: configurations/<clientId>.json (the stored configuration documents) and
 * setup-service-key.pem (the setup service's signing key pair).
 */
package standin;

import com.amazon.whisperjoin.devicesetupserviceandroidclient.data.GetWiFiSyncAuthTokenRequest;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.data.ReportEventRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in server. {@link #start()} binds a free port on 127.0.0.1 and points the setting
 * {@code ffs.service.baseUrl} at it. Endpoints:
 * <ul>
 * <li>POST /v1/getWiFiSyncAuthToken: checks the request's ECDSA signature with the key or leaf
 * certificate it carries; 200 with a fresh random token, or 400.</li>
 * <li>POST /v1/reportEvent: logs and keeps the report; 200.</li>
 * <li>GET /configurations/{clientId}: the stored document (needs x-amz-access-token); 401 without
 * the token, 404 for an unknown client id.</li>
 * <li>GET /generate_204: 204, the Internet is reachable.</li>
 * </ul>
 * From a shell: {@code java -cp <classes and dependencies> standin.StandInServer}.
 */
public final class StandInServer {
    private static final String BASE_URL_PROPERTY = "ffs.service.baseUrl";
    private static final String KEY_FILE = "setup-service-key.pem";
    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
    private static final String CONFIGURATIONS_PATH = "/configurations/";

    private final HttpServer mServer;
    private final Gson mGson = new Gson();
    private final SecureRandom mRandom = new SecureRandom();
    private final List<String> mIssuedTokens = new CopyOnWriteArrayList<>();
    private final List<String> mReports = new CopyOnWriteArrayList<>();
    private volatile int mFailureCode;
    private volatile Long mFailureRetryAfterMs;

    private StandInServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/v1/getWiFiSyncAuthToken", this::handleTokenRequest);
        mServer.createContext("/v1/reportEvent", this::handleReport);
        mServer.createContext(CONFIGURATIONS_PATH, this::handleConfiguration);
        mServer.createContext("/generate_204", exchange -> reply(exchange, 204, null));
    }

    /**
     * Starts a server on a free loopback port and sets {@code ffs.service.baseUrl} to its base URL.
     */
    public static StandInServer start() {
        final StandInServer server;
        try {
            server = new StandInServer();
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in server cannot bind", e);
        }
        server.mServer.start();
        final int port = server.mServer.getAddress().getPort();
        System.setProperty(BASE_URL_PROPERTY, "http://127.0.0.1:" + port);
        System.out.println("Stand-in server on port " + port);
        return server;
    }

    public static void main(final String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /** Stops the server. The setting keeps its value, so nothing turns to an outside address. */
    public void stop() {
        mServer.stop(0);
    }

    /**
     * Test hook: token requests answer httpCode (with header Retry-After in ms when retryAfterMs is
     * set) until called again with 0.
     */
    public void failTokenRequests(final int httpCode, final Long retryAfterMs) {
        mFailureRetryAfterMs = retryAfterMs;
        mFailureCode = httpCode;
    }

    /** The tokens issued so far, oldest first. */
    public List<String> getIssuedTokens() {
        return mIssuedTokens;
    }

    /** The JSON bodies of the reports received so far, oldest first. */
    public List<String> getReports() {
        return mReports;
    }

    /** Signs the message with the setup service's private key: DER SHA256withECDSA. */
    public static byte[] signAsSetupService(final byte[] message) {
        try {
            final PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(
                    new PKCS8EncodedKeySpec(readKeyFilePart("PRIVATE KEY")));
            final Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(key);
            signature.update(message);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Setup service key unusable", e);
        }
    }

    /** The setup service's public key, X.509 DER. */
    public static byte[] getSetupServicePublicKeyDer() {
        return readKeyFilePart("PUBLIC KEY");
    }

    private void handleTokenRequest(final HttpExchange exchange) throws IOException {
        final String body = readBody(exchange);
        if (mFailureCode != 0) {
            if (mFailureRetryAfterMs != null) {
                exchange.getResponseHeaders().set("Retry-After", mFailureRetryAfterMs.toString());
            }
            reply(exchange, mFailureCode, message("Failing as asked"));
            return;
        }
        final GetWiFiSyncAuthTokenRequest request;
        final boolean verified;
        try {
            request = mGson.fromJson(body, GetWiFiSyncAuthTokenRequest.class);
            verified = verifySignature(request);
        } catch (GeneralSecurityException | RuntimeException e) {
            log("Bad token request: " + e);
            reply(exchange, 400, message("Malformed request: " + e.getMessage()));
            return;
        }
        if (!verified) {
            log("Token request with a bad signature");
            reply(exchange, 400, message("Signature does not verify"));
            return;
        }
        final byte[] tokenBytes = new byte[32];
        mRandom.nextBytes(tokenBytes);
        final String token = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);
        mIssuedTokens.add(token);
        log("Issued a Wi-Fi sync token");
        final JsonObject answer = new JsonObject();
        answer.addProperty("wiFiSyncAuthToken", token);
        reply(exchange, 200, answer.toString());
    }

    /**
     * The device signs (chain + "true" + signingDateMs) with its certificate's key, or
     * (PEM public key + "false" + signingDateMs) with that key.
     */
    private static boolean verifySignature(final GetWiFiSyncAuthTokenRequest request)
            throws GeneralSecurityException {
        final String signed;
        final PublicKey key;
        if (request.isUsesCertChain()) {
            signed = request.getPemCertChain();
            key = CertificateFactory.getInstance("X.509").generateCertificates(
                    new ByteArrayInputStream(signed.getBytes(StandardCharsets.US_ASCII)))
                    .iterator().next().getPublicKey();
        } else {
            signed = request.getPemPublicKey();
            key = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(pemBody(signed, "PUBLIC KEY")));
        }
        final Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initVerify(key);
        signature.update((signed + request.isUsesCertChain() + request.getSigningDateMs())
                .getBytes(StandardCharsets.UTF_8));
        return signature.verify(Base64.getDecoder().decode(request.getB64Signature()));
    }

    private void handleReport(final HttpExchange exchange) throws IOException {
        final String body = readBody(exchange);
        final ReportEventRequest report;
        try {
            report = mGson.fromJson(body, ReportEventRequest.class);
        } catch (RuntimeException e) {
            reply(exchange, 400, message("Malformed report"));
            return;
        }
        if (report == null || report.getEventType() == null) {
            reply(exchange, 400, message("No event type"));
            return;
        }
        mReports.add(body);
        log("Report: " + body);
        reply(exchange, 200, "{}");
    }

    private void handleConfiguration(final HttpExchange exchange) throws IOException {
        final String clientId =
                exchange.getRequestURI().getPath().substring(CONFIGURATIONS_PATH.length());
        log("Configuration request for " + clientId + ", client info "
                + exchange.getRequestHeaders().getFirst("x-amz-client-info"));
        if (exchange.getRequestHeaders().getFirst("x-amz-access-token") == null) {
            reply(exchange, 401, message("No access token"));
            return;
        }
        try (InputStream document = StandInServer.class.getResourceAsStream(
                "configurations/" + clientId + ".json")) {
            if (document == null) {
                reply(exchange, 404, message("Unknown client id " + clientId));
                return;
            }
            reply(exchange, 200, new String(document.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readKeyFilePart(final String type) {
        try (InputStream in = StandInServer.class.getResourceAsStream(KEY_FILE)) {
            return pemBody(new String(in.readAllBytes(), StandardCharsets.US_ASCII), type);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("Cannot read " + KEY_FILE + " from the class path", e);
        }
    }

    /** The DER bytes of the first PEM block of the given type. */
    private static byte[] pemBody(final String pem, final String type) {
        final String begin = "-----BEGIN " + type + "-----";
        final int start = pem.indexOf(begin) + begin.length();
        final int end = pem.indexOf("-----END " + type + "-----", start);
        return Base64.getMimeDecoder().decode(pem.substring(start, end));
    }

    private String readBody(final HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String message(final String text) {
        final JsonObject json = new JsonObject();
        json.addProperty("message", text);
        return json.toString();
    }

    private static void reply(final HttpExchange exchange, final int code, final String body)
            throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static void log(final String line) {
        System.out.println("StandInServer: " + line);
    }
}
