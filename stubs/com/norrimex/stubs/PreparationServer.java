/*
 * Stand-in for the organizer's server at https://play.norrimex.app, the only origin that
 * PreparationClient contacts, for device preparation. It serves HTTPS on 127.0.0.1 port 443; the
 * JVM's hosts-file setting (jdk.net.hosts.file) points the name at this machine, and the
 * self-signed certificate made at start is trusted through the client's default SSL settings.
 * The organizer issues single-use codes for a role, valid five minutes; redeem binds a code to the
 * device nonce and answers a permit valid 60 s; consume checks the permit and answers the device
 * token. Any other path is 404. Started on its own, it prints a code for each role.
 */
package com.norrimex.stubs;

import com.norrimex.app.PreparationProtocol;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONObject;

public final class PreparationServer {
    public static final String HOST = "play.norrimex.app";
    private static final long CODE_MS = 5 * 60_000L;
    private static final long PERMIT_MS = 60_000L;
    private static PreparationServer running;

    private record Code(String role, long expiresAt) {}

    private record Permit(String role, String device, long expiresAt) {}

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Permit> permits = new HashMap<>();

    /** Starts the server once for this JVM and makes the client trust its certificate. */
    public static synchronized PreparationServer start() throws Exception {
        if (running == null) running = new PreparationServer();
        return running;
    }

    public static void main(String[] args) throws Exception {
        PreparationServer server = start();
        for (String role : new String[] {"table", "cards", "overhead"}) {
            System.out.println(role + ": " + server.issue(role));
        }
        System.out.println("Serving https://" + HOST + " on 127.0.0.1:443; the codes are valid five minutes.");
    }

    private PreparationServer() throws Exception {
        char[] password = hex(16).toCharArray();
        Path file = Files.createTempDirectory("norrimex-preparation").resolve("server.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", HOST, "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", new String(password), "-keypass", new String(password))
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IllegalStateException(output);
        KeyStore identity = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file.toFile())) {
            identity.load(in, password);
        }
        Files.delete(file);
        Files.delete(file.getParent());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(identity, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry(HOST, identity.getCertificate(HOST));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Issues a single-use code for table, cards or overhead, as the organizer's tablet does. */
    public synchronized String issue(String role) {
        if (!Set.of("table", "cards", "overhead").contains(role)) throw new IllegalArgumentException(role);
        StringBuilder code = new StringBuilder();
        while (code.length() < 6) {
            String alphabet = PreparationProtocol.CODE_ALPHABET;
            code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        codes.put(code.toString(), new Code(role, System.currentTimeMillis() + CODE_MS));
        return code.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        String answer = "{\"error\":\"not-found\"}";
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/api/device/preparation/")) {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readNBytes(4096), StandardCharsets.UTF_8));
                JSONObject result = switch (path) {
                    case "/api/device/preparation/redeem" -> redeem(body);
                    case "/api/device/preparation/consume" -> consume(body);
                    default -> null;
                };
                if (result != null) {
                    status = 200;
                    answer = result.toString();
                }
            }
        } catch (Exception refused) {
            status = 403;
            answer = "{\"error\":\"refused\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private synchronized JSONObject redeem(JSONObject body) throws Exception {
        String device = body.getString("device");
        Code code = codes.remove(body.getString("code"));
        long now = System.currentTimeMillis();
        if (code == null || now >= code.expiresAt() || !device.matches("[a-f0-9]{64}")
                || !PreparationProtocol.PURPOSE.equals(body.getString("purpose"))) {
            throw new SecurityException("code");
        }
        String permit = hex(32);
        long expiresAt = now + PERMIT_MS;
        permits.put(permit, new Permit(code.role(), device, expiresAt));
        return new JSONObject().put("role", code.role()).put("permit", permit).put("device", device)
                .put("purpose", PreparationProtocol.PURPOSE).put("expiresAt", expiresAt);
    }

    private synchronized JSONObject consume(JSONObject body) throws Exception {
        Permit permit = permits.remove(body.getString("permit"));
        if (permit == null || System.currentTimeMillis() >= permit.expiresAt()
                || !permit.device().equals(body.getString("device")) || !permit.role().equals(body.getString("role"))
                || !PreparationProtocol.PURPOSE.equals(body.getString("purpose"))) {
            throw new SecurityException("permit");
        }
        return new JSONObject().put("role", permit.role()).put("device", permit.device())
                .put("purpose", PreparationProtocol.PURPOSE).put("authorized", true).put("token", "pcd1_" + hex(32));
    }

    private String hex(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte value : raw) out.append(String.format("%02x", value));
        return out.toString();
    }
}
