/*
 * Validates a read-only activation record and uses it to fetch one JSON snapshot over HTTPS.
 * snapshot always runs validateActivation first, so the URL and tokens it sends come from the
 * rebuilt copy rather than from the caller's object. The Connections hook lets a caller choose how
 * the URL is opened; the one-argument overload uses URL.openConnection. bankFailure turns one bank
 * entry of a snapshot into a short Portuguese message for the user.
 */
package com.bravavio.financeiro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class BankClient {
    public static JSONObject validateActivation(JSONObject a) throws Exception {
        // optInt returns 0 for a missing key, so an activation without a version fails here just
        // as a wrong one does.
        if (a.optInt("version") != 1 || !a.optString("mode").equals("read-only")) throw new Exception("Ativação inválida: é necessário acesso somente de consulta.");
        URI u = new URI(a.optString("server"));
        if (!"https".equals(u.getScheme()) || u.getHost() == null || u.getUserInfo() != null || u.getQuery() != null || u.getFragment() != null || (u.getPath() != null && !u.getPath().isEmpty() && !u.getPath().equals("/"))) throw new Exception("A ativação precisa indicar um servidor HTTPS válido.");
        // matches must cover the whole string, so the token has to be 43 to 128 URL-safe
        // characters with nothing around them.
        if (!a.optString("readToken").matches("[A-Za-z0-9_-]{43,128}")) throw new Exception("Código de acesso inválido.");
        JSONObject result = Engine.obj("version", 1, "mode", "read-only", "server", u.toString().replaceAll("/+$", ""), "readToken", a.getString("readToken"));
        if (a.has("siteAccessToken")) {
            String token = a.optString("siteAccessToken");
            // The site token is accepted only when NativeBackend.privateOrigin approves the
            // server. It must be 32 to 16000 characters, and CR or LF are refused because the
            // token is later written into a request header.
            if (!NativeBackend.privateOrigin(result.optString("server")) || token.length() < 32 || token.length() > 16000 || token.indexOf('\r') >= 0 || token.indexOf('\n') >= 0) throw new Exception("Ativação privada inválida.");
            Engine.put(result, "siteAccessToken", token);
        }
        return result;
    }

    public static String bankFailure(JSONObject bank) {
        // Any id other than "itau" is labelled Nubank.
        String name = bank.optString("id").equals("itau") ? "Itaú" : "Nubank";
        JSONObject diagnostic = bank.optJSONObject("diagnostic");
        String code = diagnostic == null ? "" : diagnostic.optString("code");
        // A needs_consent state takes priority over any diagnostic code. A missing diagnostic
        // gives an empty code, which falls through to the generic message.
        return name + (bank.optString("state").equals("needs_consent") ? ": renove a autorização no Meu Pluggy." : code.equals("ITEM_UPDATING") ? ": o banco está atualizando os dados. Tente novamente em alguns minutos." : code.equals("PROVIDER_RATE_LIMITED") ? ": limite de consultas atingido. Aguarde e tente novamente." : ": o banco não retornou dados completos. Confira a integração privada.");
    }

    public interface Connections {
        URLConnection open(URL url) throws IOException;
    }

    public static JSONObject snapshot(JSONObject a) throws Exception {
        return snapshot(a, u -> u.openConnection());
    }

    public static JSONObject snapshot(JSONObject a, Connections connections) throws Exception {
        a = validateActivation(a);
        URL url = new URL(a.getString("server") + "/v1/snapshot");
        // The cast requires the opener to return an HTTPS connection. The validated https scheme
        // makes the default opener do so.
        HttpsURLConnection connection = (HttpsURLConnection) connections.open(url);
        // A 3xx response is not followed, so it reaches the non-200 error, and the bearer headers
        // are sent only to the validated server.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(45000);
        connection.setRequestProperty("Authorization", "Bearer " + a.getString("readToken"));
        if (a.has("siteAccessToken")) connection.setRequestProperty("OAI-Sites-Authorization", "Bearer " + a.getString("siteAccessToken"));
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-store");
        try {
            int status = connection.getResponseCode();
            // Refused credentials get their own message asking the user to reactivate; every other
            // non-200 status is reported by number.
            if (status == 401 || status == 403) throw new Exception("Acesso de consulta recusado. Reative a conexão.");
            if (status != 200) throw new Exception("A consulta não foi concluída (HTTP " + status + "). Tente novamente.");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int size;
                while ((size = input.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                    // The size is checked after each chunk, so reading stops once the body passes
                    // 4,000,000 bytes, at most one buffer beyond the limit.
                    if (output.size() > 4_000_000) throw new Exception("Resposta maior que o limite de consulta.");
                }
            }
            JSONObject snapshot = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            // The snapshot must repeat version 1 and read-only mode and carry exactly two banks.
            if (snapshot.optInt("version") != 1 || !snapshot.optString("mode").equals("read-only") || snapshot.optJSONArray("banks") == null || snapshot.getJSONArray("banks").length() != 2) throw new Exception("Resposta de consulta inválida.");
            return snapshot;
        } finally {
            // Runs after success and after every thrown error, including a bad status and an
            // oversized body.
            connection.disconnect();
        }
    }
}
