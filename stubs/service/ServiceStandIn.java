/*
 * Stand-in, for runs and tests, for the two remote services the app talks to: the sign-in and
 * bank-integration service (https://service.example) and the billing service
 * (https://billing.example/v1/billing/...). It is plain: it answers only the requests the app
 * makes, with the fields the app reads, and keeps its state in memory.
 *
 * Run from the repository root (JDK 17, no dependencies):
 *   java stubs/service/ServiceStandIn.java [port] [keystore]
 * port defaults to 443 (bound to 127.0.0.1 only), keystore to target/service/server.p12.
 * Missing files are created next to the keystore (existing ones are reused):
 *   server.p12  PKCS12 key store, self-signed RSA certificate CN=service.example with
 *               SAN service.example and billing.example, password "changeit" (made by keytool)
 *   trust.p12   PKCS12 trust store holding that certificate only, password "changeit"
 *   hosts       "127.0.0.1 service.example" and "127.0.0.1 billing.example"
 * It prints "ready" on stdout once it listens.
 *
 * Client JVM flags:
 *   -Djdk.net.hosts.file=target/service/hosts
 *   -Djavax.net.ssl.trustStore=target/service/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit
 *
 * Getting the app link for a URL the app opened: GET that URL; the answer is a 302 whose Location
 * is the link, and whose body is the link alone.
 *   Sign-in:     https://service.example/conta?modo=...#key=...&nonce=...&client=...
 *                The part after '#' never reaches a server, so replace the '#' with '&' first.
 *                Answers <scheme>://login?data=... (a signed-in account, with its billing account).
 *   Integration: https://service.example/integracao/vincular?key=...&nonce=...&handoff=app&client=...
 *                Answers <scheme>://activate?data=... (a read-only bank activation).
 *   <scheme> is bravavio-admin when client=admin, bravavio otherwise.
 * GET https://service.example/v1/snapshot (Bearer read token from the activation) serves
 * stubs/service/banks.json stamped at request time; an integer under "date", "dueDate" or
 * "closeDate" there is a day offset from today (America/Sao_Paulo).
 * Billing starts unpaid: plan "free", no selected plan, payments enabled (the app's store is the
 * billing library stand-in, which sells nothing); selecting "free" works, selecting "plus"
 * needs a paid entitlement and "master" an owner one (403 otherwise); verify never pays.
 *
 * Test-only endpoint (the app never calls it):
 *   POST https://billing.example/test/entitle
 *   {"account": "<accountId or e-mail>", "plan": "free"|"plus"|"master", "owner": true|false}
 *   Sets the entitlement (owner if "owner" is true or plan is "master", else plus for "plus",
 *   free for "free") and the selected plan (= "plan", when given). Answers the account's status.
 *   The signed-in account is e-mail cliente@service.example.
 *   POST https://billing.example/test/reset forgets every account, so a test starts unregistered.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServiceStandIn {
    static final String SERVICE = "https://service.example", BILLING = "https://billing.example";
    static final char[] PASSWORD = "changeit".toCharArray();
    static final Base64.Encoder ENC = Base64.getUrlEncoder().withoutPadding();
    static final Base64.Decoder DEC = Base64.getUrlDecoder();
    static final SecureRandom RANDOM = new SecureRandom();
    static final ZoneId ZONE = ZoneId.of("America/Sao_Paulo");
    static final Path BANKS = Path.of("stubs/service/banks.json");
    // The one identity the sign-in page hands out.
    static final String SUB = "stand-in-user", EMAIL = "cliente@service.example", NAME = "Cliente Teste";

    static final class Account {
        String id, email, name, phone = "", selectedPlan, entitlement = "free";
        boolean profileComplete;
    }

    static final Map<String, Account> accounts = new ConcurrentHashMap<>(); // accountId -> account
    static final Map<String, String> tokens = new ConcurrentHashMap<>();    // billing token -> accountId
    static final Set<String> readTokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        Path keystore = Path.of(args.length > 1 ? args[1] : "target/service/server.p12").toAbsolutePath();
        Path dir = keystore.getParent();
        Files.createDirectories(dir);
        if (!Files.exists(keystore)) keytool("-genkeypair", "-alias", "service", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=service.example", "-ext", "SAN=dns:service.example,dns:billing.example",
                "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) { keys.load(in, PASSWORD); }
        Path trust = dir.resolve("trust.p12");
        if (!Files.exists(trust)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("service", keys.getCertificate(keys.aliases().nextElement()));
            try (FileOutputStream out = new FileOutputStream(trust.toFile())) { store.store(out, PASSWORD); }
        }
        Path hosts = dir.resolve("hosts");
        if (!Files.exists(hosts)) Files.writeString(hosts, "127.0.0.1 service.example\n127.0.0.1 billing.example\n");

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ServiceStandIn::handle);
        server.start();
        System.out.println("ready https://127.0.0.1:" + port);
        System.out.flush();
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
    }

    // ---- routing ----

    static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (path) {
                case "/conta" -> link(exchange, query, "login");
                case "/integracao/vincular" -> link(exchange, query, "activate");
                case "/v1/snapshot" -> {
                    if (!readTokens.contains(bearer(exchange))) send(exchange, 401, Map.of("error", "unauthorized"));
                    else send(exchange, 200, snapshot());
                }
                case "/test/entitle" -> entitle(exchange, (Map<?, ?>) Json.parse(body));
                case "/test/reset" -> { accounts.clear(); tokens.clear(); send(exchange, 200, Map.of("ok", true)); }
                default -> {
                    if (path.startsWith("/v1/billing/")) billing(exchange, path.substring(12), body.isEmpty() ? Map.of() : (Map<?, ?>) Json.parse(body));
                    else send(exchange, 404, Map.of("error", "not found"));
                }
            }
        } catch (Exception e) {
            try { send(exchange, 500, Map.of("error", String.valueOf(e))); } catch (Exception ignored) { }
        } finally {
            exchange.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) for (String part : raw.split("[&?#]")) {
            int eq = part.indexOf('=');
            if (eq > 0) result.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    static void send(HttpExchange exchange, int code, Object json) throws Exception {
        byte[] bytes = Json.write(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    // ---- service.example: sign-in and integration links ----

    static void link(HttpExchange exchange, Map<String, String> query, String action) throws Exception {
        String key = query.get("key"), nonce = query.get("nonce");
        if (key == null || nonce == null) { send(exchange, 400, Map.of("error", "key and nonce required")); return; }
        Map<String, Object> payload = new LinkedHashMap<>();
        if (action.equals("login")) {
            Account account = account(EMAIL);
            if (account.name == null) account.name = NAME;
            tokens.put(token(EMAIL), account.id);
            payload.put("mode", "managed-onboarding-v1");
            payload.put("sub", SUB);
            payload.put("email", EMAIL);
            payload.put("name", NAME);
            payload.put("account", Map.of("mode", "subscription-account", "server", BILLING,
                    "token", token(EMAIL), "accountId", account.id, "email", EMAIL));
        } else {
            String readToken = ENC.encodeToString(bytes(32));
            readTokens.add(readToken);
            payload.put("version", 1);
            payload.put("mode", "read-only");
            payload.put("readToken", readToken);
        }
        payload.put("server", SERVICE);
        payload.put("nonce", nonce);
        payload.put("expiresAt", System.currentTimeMillis() + 10 * 60_000L);
        String link = ("admin".equals(query.get("client")) ? "bravavio-admin" : "bravavio")
                + "://" + action + "?data=" + seal(payload, key);
        byte[] text = link.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Location", link);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(302, text.length);
        exchange.getResponseBody().write(text);
    }

    /** RSA-OAEP (SHA-256, MGF1 SHA-256) wrapped AES-256-GCM, as ActivationCrypto.open reads it. */
    static String seal(Object payload, String publicKey) throws Exception {
        byte[] aesKey = bytes(32), iv = bytes(12);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(DEC.decode(publicKey))),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        aes.updateAAD("bravavio-activation-v1".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("format", "bravavio-activation");
        envelope.put("version", 1);
        envelope.put("wrappedKey", ENC.encodeToString(rsa.doFinal(aesKey)));
        envelope.put("iv", ENC.encodeToString(iv));
        envelope.put("data", ENC.encodeToString(aes.doFinal(Json.write(payload).getBytes(StandardCharsets.UTF_8))));
        return ENC.encodeToString(Json.write(envelope).getBytes(StandardCharsets.UTF_8));
    }

    static byte[] bytes(int n) { byte[] b = new byte[n]; RANDOM.nextBytes(b); return b; }

    // ---- service.example: bank snapshot ----

    static Object snapshot() throws Exception {
        Map<?, ?> data = (Map<?, ?>) Json.parse(Files.readString(BANKS));
        String now = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        List<Object> banks = new ArrayList<>();
        for (Object bank : (List<?>) data.get("banks")) {
            Map<String, Object> copy = new LinkedHashMap<>();
            copy.put("state", "ok");
            copy.put("sourceUpdatedAt", now);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) bank).entrySet()) copy.put((String) e.getKey(), dated(e.getValue()));
            banks.add(copy);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("version", 1);
        result.put("mode", "read-only");
        result.put("fetchedAt", now);
        result.put("banks", banks);
        return result;
    }

    /** Turns integer day offsets under "date", "dueDate" and "closeDate" into ISO dates. */
    static Object dated(Object value) {
        if (value instanceof List<?> list) { List<Object> out = new ArrayList<>(); for (Object o : list) out.add(dated(o)); return out; }
        if (!(value instanceof Map<?, ?> map)) return value;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String k = (String) e.getKey();
            out.put(k, e.getValue() instanceof Long days && (k.equals("date") || k.equals("dueDate") || k.equals("closeDate"))
                    ? LocalDate.now(ZONE).plusDays(days).toString() : dated(e.getValue()));
        }
        return out;
    }

    // ---- billing.example ----

    /** accountId and token are derived from the e-mail, so they stay the same across sign-ins. */
    static String accountId(String email) { return digest("account|" + email); }
    static String token(String email) { return digest("token|" + email); }

    static String digest(String text) {
        try { return ENC.encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static Account account(String email) {
        return accounts.computeIfAbsent(accountId(email), id -> { Account a = new Account(); a.id = id; a.email = email; return a; });
    }

    static Map<String, Object> status(Account a) {
        long now = System.currentTimeMillis();
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("name", a.name == null ? "" : a.name);
        profile.put("phone", a.phone);
        profile.put("email", a.email);
        profile.put("complete", a.profileComplete);
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("accountId", a.id);
        status.put("plan", a.entitlement);
        status.put("plus", !a.entitlement.equals("free"));
        status.put("serverTime", now);
        status.put("expiresAt", a.entitlement.equals("plus") ? now + 30L * 86_400_000L : 0L);
        status.put("profile", profile);
        status.put("selectedPlan", a.selectedPlan);
        status.put("paymentsEnabled", true);
        return status;
    }

    static void billing(HttpExchange exchange, String op, Map<?, ?> body) throws Exception {
        String id = tokens.get(bearer(exchange));
        Account a = id == null ? null : accounts.get(id);
        if (a == null) { send(exchange, 401, Map.of("error", "unauthorized")); return; }
        switch (op) {
            case "status", "verify" -> send(exchange, 200, status(a)); // verify: nothing gets paid here
            case "profile" -> {
                a.name = String.valueOf(body.get("name")).trim();
                a.phone = String.valueOf(body.get("phone")).trim();
                a.profileComplete = a.name.length() >= 2 && !a.phone.isEmpty();
                send(exchange, 200, status(a));
            }
            case "select-plan" -> {
                String plan = String.valueOf(body.get("plan"));
                boolean allowed = plan.equals("free")
                        || plan.equals("plus") && !a.entitlement.equals("free")
                        || plan.equals("master") && a.entitlement.equals("owner");
                if (!allowed) { send(exchange, 403, Map.of("error", "plan not available")); return; }
                a.selectedPlan = plan;
                send(exchange, 200, status(a));
            }
            case "signout" -> { tokens.remove(bearer(exchange)); send(exchange, 200, Map.of("ok", true)); }
            case "feedback" -> send(exchange, 200, Map.of("ok", true));
            default -> send(exchange, 404, Map.of("error", "not found"));
        }
    }

    static void entitle(HttpExchange exchange, Map<?, ?> body) throws Exception {
        String name = String.valueOf(body.get("account"));
        Account a = name.contains("@") ? account(name) : accounts.get(name);
        if (a == null) { send(exchange, 404, Map.of("error", "unknown account")); return; }
        Object plan = body.get("plan");
        if (Boolean.TRUE.equals(body.get("owner")) || "master".equals(plan)) a.entitlement = "owner";
        else if ("plus".equals(plan)) a.entitlement = "plus";
        else if ("free".equals(plan)) a.entitlement = "free";
        if (plan != null) a.selectedPlan = (String) plan;
        send(exchange, 200, status(a));
    }

    // ---- minimal JSON: objects are Maps, arrays Lists, integers Long, other numbers Double ----

    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.space();
            if (p.i != text.length()) throw new IllegalArgumentException("trailing JSON at " + p.i);
            return value;
        }

        void space() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++; space();
                if (s.charAt(i) == '}') { i++; return map; }
                while (true) {
                    space();
                    String key = (String) value();
                    space(); expect(':');
                    map.put(key, value());
                    space();
                    // Any character other than '}' after a member counts as the separator, so a
                    // missing or wrong comma is accepted here, where standard JSON requires a
                    // comma; arrays below are read the same way.
                    if (s.charAt(i++) == '}') return map;
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++; space();
                if (s.charAt(i) == ']') { i++; return list; }
                while (true) {
                    list.add(value());
                    space();
                    if (s.charAt(i++) == ']') return list;
                }
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                i++;
                for (char ch; (ch = s.charAt(i++)) != '"'; ) {
                    if (ch != '\\') { out.append(ch); continue; }
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n' -> out.append('\n');
                        case 't' -> out.append('\t');
                        case 'r' -> out.append('\r');
                        case 'b' -> out.append('\b');
                        case 'f' -> out.append('\f');
                        case 'u' -> { out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                        default -> out.append(e);
                    }
                }
                return out.toString();
            }
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
            return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }

        void expect(char c) { if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1)); }

        static String write(Object v) {
            StringBuilder out = new StringBuilder();
            write(v, out);
            return out.toString();
        }

        static void write(Object v, StringBuilder out) {
            if (v == null) out.append("null");
            else if (v instanceof Map<?, ?> map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), out);
                    out.append(':');
                    write(e.getValue(), out);
                }
                out.append('}');
            } else if (v instanceof List<?> list) {
                out.append('[');
                for (int k = 0; k < list.size(); k++) { if (k > 0) out.append(','); write(list.get(k), out); }
                out.append(']');
            } else if (v instanceof String str) {
                out.append('"');
                for (char c : str.toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else out.append(v); // Number, Boolean
        }
    }
}
