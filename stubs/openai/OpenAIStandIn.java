/*
 * Stand-in for the two OpenAI hosts that ChatGPTAccount calls (https://auth.openai.com and
 * https://api.openai.com/v1), which cannot be reached here. It is not the real service: a plain
 * sign-in stand-in with no form, and a model "API" that builds its answer from the question.
 * Only the tests and the README's start command run it; the app never ships it.
 *
 * It listens on this machine only: an HTTPS server with a self-signed certificate for both host
 * names, reached through a CONNECT proxy on 127.0.0.1. install() points this JVM at the proxy and
 * trusts the certificate, so the product's https URLs stay as they are.
 */
package openai;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OpenAIStandIn implements AutoCloseable {
    private static final String AUTH = "https://auth.openai.com";
    private static final String PASSWORD = "standin";
    private static final Base64.Encoder URL64 = Base64.getUrlEncoder().withoutPadding();
    /** Lifetime in seconds of the access tokens it gives from now on. */
    public volatile long expiresIn = 3600;
    private final KeyPair signing;
    private final String kid = UUID.randomUUID().toString();
    private final HttpsServer https;
    private final ServerSocket proxy;
    private final SSLContext trust;
    /** Registered clients: client id to subject and email. */
    private final Map<String, String[]> clients = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    /** Live access tokens and their end in epoch milliseconds. */
    private final Map<String, Long> access = new ConcurrentHashMap<>();
    /** Refresh tokens not revoked: token to client id and scope. */
    private final Map<String, String[]> refresh = new ConcurrentHashMap<>();
    private final JSONArray models = new JSONArray("[{\"slug\":\"gpt-5\",\"display_name\":\"GPT-5\",\"visibility\":\"list\"},"
            + "{\"slug\":\"gpt-5-mini\",\"display_name\":\"GPT-5 mini\",\"visibility\":\"list\"},"
            + "{\"slug\":\"gpt-5-interne\",\"display_name\":\"GPT-5 interne\",\"visibility\":\"hide\"}]");

    /** Create it once Robolectric has set the test up: it makes SSL contexts. */
    public OpenAIStandIn() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        signing = generator.generateKeyPair();
        KeyStore keys = certificate();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(keyManagers.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("openai", keys.getCertificate("openai"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        trust = SSLContext.getInstance("TLS");
        trust.init(null, trustManagers.getTrustManagers(), null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(server));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", this::handle);
        https.start();
        proxy = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "openai-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int proxyPort() {
        return proxy.getLocalPort();
    }

    /** Points this JVM's https at the proxy and trusts the stand-in's certificate. */
    public void install() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxyPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(trust.getSocketFactory());
    }

    @Override public void close() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        proxy.close();
        https.stop(0);
    }

    /** A self-signed certificate for both host names, made by the JDK's keytool. */
    private static KeyStore certificate() throws Exception {
        File file = File.createTempFile("openai", ".p12");
        file.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "openai", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=auth.openai.com", "-ext", "SAN=dns:auth.openai.com,dns:api.openai.com",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool: " + output);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(file)) {
            keys.load(input, PASSWORD.toCharArray());
        }
        Files.delete(file.toPath());
        return keys;
    }

    /** The CONNECT proxy: tunnels to the HTTPS server for the two OpenAI hosts, refuses the rest. */
    private void accept() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client), "openai-tunnel").start();
            } catch (Exception closed) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket browser = client) {
            InputStream input = browser.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int next = input.read();
                if (next < 0) return;
                head.write(next);
            }
            String[] line = head.toString("ISO-8859-1").split("\r\n")[0].split(" ");
            OutputStream output = browser.getOutputStream();
            if (line.length < 2 || !"CONNECT".equals(line[0])
                    || !line[1].matches("(auth|api)\\.openai\\.com:443")) {
                output.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket("127.0.0.1", https.getAddress().getPort())) {
                output.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                output.flush();
                Thread back = new Thread(() -> pipe(server, browser), "openai-tunnel-back");
                back.start();
                pipe(browser, server);
                back.join();
            }
        } catch (Exception ignored) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (Exception ignored) {
        }
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String route = exchange.getRequestMethod() + " " + (host == null ? "" : host.replace(":443", ""))
                    + exchange.getRequestURI().getPath();
            switch (route) {
                case "GET auth.openai.com/.well-known/openid-configuration":
                    send(exchange, 200, new JSONObject().put("issuer", AUTH)
                            .put("authorization_endpoint", AUTH + "/api/accounts/authorize")
                            .put("token_endpoint", AUTH + "/api/accounts/oauth/token")
                            .put("jwks_uri", AUTH + "/.well-known/jwks.json")
                            .put("revocation_endpoint", AUTH + "/oauth/revoke"));
                    break;
                case "GET auth.openai.com/.well-known/jwks.json":
                    send(exchange, 200, jwks());
                    break;
                case "GET auth.openai.com/api/accounts/authorize":
                    authorize(exchange, form(exchange.getRequestURI().getRawQuery()));
                    break;
                case "POST auth.openai.com/api/accounts/oauth/token":
                    token(exchange, form(body(exchange)));
                    break;
                case "POST auth.openai.com/oauth/revoke":
                    refresh.remove(form(body(exchange)).getOrDefault("token", ""));
                    send(exchange, 200, new JSONObject());
                    break;
                case "GET api.openai.com/v1/models":
                    if (live(exchange)) send(exchange, 200, new JSONObject().put("models", models));
                    break;
                case "POST api.openai.com/v1/responses":
                    if (live(exchange)) respond(exchange, new JSONObject(body(exchange)));
                    break;
                default:
                    send(exchange, 404, error("not_found"));
            }
        } catch (Exception exception) {
            try {
                send(exchange, 400, error(String.valueOf(exception.getMessage())));
            } catch (Exception ignored) {
            }
        }
    }

    /** The sign-in stand-in: no form, it signs the client's person in and goes straight back. */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws Exception {
        String client = query.getOrDefault("client_id", "");
        String redirect = query.get("redirect_uri");
        if ("dynamic_agent_client".equals(client)) {
            client = "client-" + UUID.randomUUID();
            clients.put(client, new String[]{"user-" + UUID.randomUUID(), "eleve" + (clients.size() + 1) + "@exemple.fr"});
        }
        if (!clients.containsKey(client) || redirect == null || !"code".equals(query.get("response_type"))
                || !"S256".equals(query.get("code_challenge_method")) || !query.containsKey("code_challenge")) {
            send(exchange, 400, error("invalid_request"));
            return;
        }
        String code = random();
        Map<String, String> grant = new HashMap<>(query);
        grant.put("client_id", client);
        codes.put(code, grant);
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), "UTF-8")
                + "&client_id=" + URLEncoder.encode(client, "UTF-8"));
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange, Map<String, String> request) throws Exception {
        String client = request.getOrDefault("client_id", "");
        JSONObject answer = new JSONObject();
        if ("authorization_code".equals(request.get("grant_type"))) {
            Map<String, String> grant = codes.remove(request.getOrDefault("code", ""));
            String verifier = request.getOrDefault("code_verifier", "");
            if (grant == null || !client.equals(grant.get("client_id"))
                    || !String.valueOf(request.get("redirect_uri")).equals(grant.get("redirect_uri"))
                    || !URL64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.UTF_8))).equals(grant.get("code_challenge"))) {
                send(exchange, 400, error("invalid_grant"));
                return;
            }
            String[] person = clients.get(client);
            long now = System.currentTimeMillis() / 1000;
            String refreshToken = random();
            refresh.put(refreshToken, new String[]{client, grant.getOrDefault("scope", "")});
            answer.put("refresh_token", refreshToken).put("scope", grant.getOrDefault("scope", ""))
                    .put("id_token", sign(new JSONObject().put("iss", AUTH).put("aud", client)
                            .put("sub", person[0]).put("email", person[1])
                            .put("nonce", grant.getOrDefault("nonce", "")).put("iat", now).put("exp", now + 3600)));
        } else if ("refresh_token".equals(request.get("grant_type"))) {
            String[] grant = refresh.get(request.getOrDefault("refresh_token", ""));
            if (grant == null || !grant[0].equals(client)) {
                send(exchange, 400, error("invalid_grant"));
                return;
            }
            answer.put("scope", grant[1]);
        } else {
            send(exchange, 400, error("unsupported_grant_type"));
            return;
        }
        String token = random();
        access.put(token, System.currentTimeMillis() + expiresIn * 1000);
        send(exchange, 200, answer.put("access_token", token).put("token_type", "Bearer").put("expires_in", expiresIn));
    }

    /** Answers a coaching request as a server-sent event stream built from the request's input. */
    private void respond(HttpExchange exchange, JSONObject request) throws Exception {
        boolean listed = false;
        for (int index = 0; index < models.length(); index++)
            listed |= models.getJSONObject(index).getString("slug").equals(request.optString("model"))
                    && "list".equals(models.getJSONObject(index).getString("visibility"));
        // This stub accepts only streamed requests and answers 400 otherwise, unlike the OpenAI
        // Responses API, where stream is optional and a request without it gets a single JSON
        // response.
        if (!listed || !request.optBoolean("stream")) {
            send(exchange, 400, error("invalid_request"));
            return;
        }
        JSONArray content = request.getJSONArray("input").getJSONObject(0).getJSONArray("content");
        JSONObject context = new JSONObject();
        boolean image = false;
        for (int index = 0; index < content.length(); index++) {
            JSONObject part = content.getJSONObject(index);
            if ("input_text".equals(part.optString("type"))) context = new JSONObject(part.getString("text"));
            image |= "input_image".equals(part.optString("type"));
        }
        String text = ("piano".equals(context.optString("profile")) ? "Lina" : "Yanis")
                + ", pour « " + context.optString("exercise", "ton exercice") + " » et ta question « "
                + context.optString("question") + " » : " + (image ? "d’après la photo, " : "")
                + "reprends le passage lentement, une mesure à la fois, puis enchaîne-le deux fois sans t’arrêter.";
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream output = exchange.getResponseBody();
        // The stream here has only text deltas and a final response.completed; the OpenAI API also
        // sends other events first, such as response.created.
        for (String word : text.split("(?<= )"))
            event(output, new JSONObject().put("type", "response.output_text.delta").put("delta", word));
        event(output, new JSONObject().put("type", "response.completed").put("response", new JSONObject()
                .put("status", "completed").put("output", new JSONArray().put(new JSONObject().put("type", "message")
                        .put("content", new JSONArray().put(new JSONObject().put("type", "output_text").put("text", text)))))));
    }

    private static void event(OutputStream output, JSONObject event) throws Exception {
        output.write(("event: " + event.getString("type") + "\ndata: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
        output.flush();
    }

    /** True for a live Bearer access token; answers 401 otherwise. */
    private boolean live(HttpExchange exchange) throws Exception {
        String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Long end = header.startsWith("Bearer ") ? access.get(header.substring(7)) : null;
        if (end != null && end > System.currentTimeMillis()) return true;
        send(exchange, 401, error("invalid_token"));
        return false;
    }

    public JSONObject jwks() throws Exception {
        RSAPublicKey key = (RSAPublicKey) signing.getPublic();
        return new JSONObject().put("keys", new JSONArray().put(new JSONObject().put("kty", "RSA").put("kid", kid)
                .put("use", "sig").put("alg", "RS256")
                .put("n", unsigned(key.getModulus())).put("e", unsigned(key.getPublicExponent()))));
    }

    /** An RS256 JSON Web Token over these claims, signed with the key that jwks() publishes. */
    public String sign(JSONObject claims) throws Exception {
        String body = URL64.encodeToString(new JSONObject().put("alg", "RS256").put("typ", "JWT").put("kid", kid)
                .toString().getBytes(StandardCharsets.UTF_8)) + "."
                + URL64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(signing.getPrivate());
        signer.update(body.getBytes(StandardCharsets.US_ASCII));
        return body + "." + URL64.encodeToString(signer.sign());
    }

    private static String unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        int skip = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
        return URL64.encodeToString(java.util.Arrays.copyOfRange(bytes, skip, bytes.length));
    }

    private static String random() {
        byte[] bytes = new byte[32];
        new java.security.SecureRandom().nextBytes(bytes);
        return URL64.encodeToString(bytes);
    }

    private static JSONObject error(String code) throws Exception {
        return new JSONObject().put("error", code);
    }

    private static String body(HttpExchange exchange) throws Exception {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String raw) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (raw != null && !raw.isEmpty()) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                    URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
