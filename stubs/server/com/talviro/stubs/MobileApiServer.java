package com.talviro.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the shop's mobile API (https://shop.example/mobile_api/), which can't be had here.
 * It serves registerandroid over https for shop.example, keeps each registration it is sent, and
 * answers {"status":"ok"} for one with an android id, {"status":"error"} for one without.
 *
 * The app's AppApi is left as it is: this server is its https proxy (https.proxyHost and
 * https.proxyPort point at it, and it tunnels CONNECT shop.example:443 into its own TLS), and a
 * trust store with its certificate becomes the JVM's (javax.net.ssl.trustStore). Both are set by
 * start(), before the app's first request. The certificate is made once per JVM and kept in a
 * system property, since the app's client keeps the trust of its first request.
 */
public final class MobileApiServer {

    private static final String CERTIFICATE_PROPERTY = "talviro.stubs.shop_example_pem";
    private static MobileApiServer instance;

    private final MockWebServer server = new MockWebServer();
    private final List<Map<String, String>> registrations = new ArrayList<>();
    private MockResponse next_answer;

    /**
     * Starts the stand-in once and points the JVM's https proxy and trust store at it.
     */
    public static synchronized MobileApiServer start() throws Exception {
        if (instance == null) {
            instance = new MobileApiServer();
            instance.listen();
        }
        return instance;
    }

    private void listen() throws Exception {
        String pem = System.getProperty(CERTIFICATE_PROPERTY);
        if (pem == null) {
            HeldCertificate made = new HeldCertificate.Builder().addSubjectAlternativeName("shop.example").build();
            pem = made.certificatePem() + made.privateKeyPkcs8Pem();
            System.setProperty(CERTIFICATE_PROPERTY, pem);
        }
        HeldCertificate certificate = HeldCertificate.decode(pem);

        KeyStore trust_store = KeyStore.getInstance("PKCS12");
        trust_store.load(null, null);
        trust_store.setCertificateEntry("shop.example", certificate.certificate());
        File trust_file = File.createTempFile("shop-example", ".p12");
        trust_file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trust_file)) {
            trust_store.store(out, "stand-in".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trust_file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        HandshakeCertificates server_certificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        server.useHttps(server_certificates.sslSocketFactory(), true);
        server.setProtocols(List.of(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                // every connection opens with the proxy's CONNECT, then turns to TLS
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("CONNECT".equals(request.getMethod())) {
                    return peek();
                }
                return answer(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        if (next_answer != null) {
            MockResponse answer = next_answer;
            next_answer = null;
            return answer;
        }
        HttpUrl url = request.getRequestUrl();
        if (url == null || !"shop.example".equals(request.getHeader("Host")) || !"/mobile_api/registerandroid/".equals(url.encodedPath())) {
            return new MockResponse().setResponseCode(404);
        }
        Map<String, String> registration = new HashMap<>();
        for (String name : new String[]{"android_id", "notification_token", "app_version", "phone_model", "sdk_version"}) {
            String value = url.queryParameter(name);
            if (value != null) {
                registration.put(name, value);
            }
        }
        registrations.add(registration);
        notifyAll();
        String android_id = registration.get("android_id");
        String status = android_id != null && !android_id.isEmpty() ? "ok" : "error";
        return new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"status\":\"" + status + "\"}");
    }

    /**
     * The registrations sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> registrations() {
        return new ArrayList<>(registrations);
    }

    /**
     * Waits up to timeout_ms for a registration whose field holds value; null when none came.
     */
    public synchronized Map<String, String> awaitRegistration(String field, String value, long timeout_ms) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout_ms;
        while (System.currentTimeMillis() < end) {
            for (Map<String, String> registration : registrations) {
                if (value.equals(registration.get(field))) {
                    return registration;
                }
            }
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return null;
    }

    /**
     * The next request gets this answer instead, as a faulty server would give it.
     */
    public synchronized void answerNext(String content_type, String body) {
        next_answer = new MockResponse().setHeader("Content-Type", content_type).setBody(body);
    }
}
