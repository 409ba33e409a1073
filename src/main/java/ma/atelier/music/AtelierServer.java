package ma.atelier.music;

import android.content.Context;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class AtelierServer extends NanoHTTPD {
    static final int PORT = 4318;
    static final String ORIGIN = "http://127.0.0.1:" + PORT;
    private final Context context;
    private final ChatGPTAccount accounts;
    private final String session = ChatGPTAccount.random();
    private final String csrf = ChatGPTAccount.random();
    private final String bootstrap = ChatGPTAccount.random();
    private boolean coaching = false;
    private long lastCoach = 0;
    AtelierServer(Context context) throws Exception {
        super("127.0.0.1", PORT);
        this.context = context.getApplicationContext();
        accounts = new ChatGPTAccount(context);
    }
    @Override public Response serve(IHTTPSession request) {
        String path = request.getUri();
        Map<String, String> headers = request.getHeaders();
        if (!("127.0.0.1:" + PORT).equals(headers.get("host"))) return json(403, error("Hôte non autorisé."));
        if (path.equals("/auth/callback")) {
            try {
                accounts.complete(request.getParms());
                return callback("Connexion réussie.", "Tu peux revenir à Atelier. Ton forfait ChatGPT est connecté sur cet appareil.");
            } catch (Exception exception) {
                return callback("Connexion non terminée.", exception.getMessage());
            }
        }
        if (!cookie(request) && !IdentityValidator.constantEqual(bootstrap, headers.get("x-atelier-bootstrap")))
            return json(403, error("Ouvre Atelier depuis son icône Android."));
        if (path.startsWith("/api/")) {
            String origin = headers.get("origin");
            if (origin != null && !ORIGIN.equals(origin)) return json(403, error("Origine non autorisée."));
            if (request.getMethod() == Method.POST && !IdentityValidator.constantEqual(csrf, headers.get("x-atelier-csrf")))
                return json(403, error("Recharge l’atelier avant de poursuivre."));
            try {
                JSONObject body = new JSONObject();
                if (request.getMethod() == Method.POST) {
                    long length = Long.parseLong(headers.getOrDefault("content-length", "0"));
                    if (length < 2 || length > 500000) return json(413, error("Demande trop volumineuse ou incomplète."));
                    if (!headers.getOrDefault("content-type", "").startsWith("application/json"))
                        return json(415, error("Format non accepté."));
                    Map<String, String> files = new HashMap<>();
                    request.parseBody(files);
                    body = new JSONObject(files.getOrDefault("postData", "{}"));
                }
                if (path.equals("/api/status") && request.getMethod() == Method.GET) {
                    if (accounts.connected()) { try { accounts.loadModels(); } catch (Exception ignored) {} }
                    return json(200, accounts.status().put("csrf", csrf));
                }
                if (path.equals("/api/login/start") && request.getMethod() == Method.POST)
                    return json(200, new JSONObject().put("url", accounts.begin(ORIGIN + "/auth/callback", body.optString("accountId", null))));
                if (path.equals("/api/logout") && request.getMethod() == Method.POST)
                    return json(200, new JSONObject().put("message", accounts.logout()));
                if (path.equals("/api/account") && request.getMethod() == Method.POST) {
                    accounts.chooseAccount(body.getString("id"));
                    return json(200, new JSONObject().put("ok", true));
                }
                if (path.equals("/api/model") && request.getMethod() == Method.POST) {
                    accounts.chooseModel(body.getString("model"));
                    return json(200, new JSONObject().put("ok", true));
                }
                if (path.equals("/api/coach") && request.getMethod() == Method.POST) {
                    synchronized (this) {
                        if (coaching || System.currentTimeMillis() - lastCoach < 3000)
                            return json(429, error("Le professeur prépare déjà une réponse."));
                        if (!accounts.connected()) return json(401, error("Connecte ton compte ChatGPT depuis les réglages."));
                        coaching = true;
                        lastCoach = System.currentTimeMillis();
                    }
                    try {
                        return json(200, new JSONObject().put("text", accounts.coach(body)).put("provider", "chatgpt-plan"));
                    } finally {
                        synchronized (this) { coaching = false; }
                    }
                }
                return json(404, error("Fonction inconnue."));
            } catch (Exception exception) {
                return json(400, error(exception.getMessage() == null ? "La demande n’a pas abouti." : exception.getMessage()));
            }
        }
        if (request.getMethod() != Method.GET && request.getMethod() != Method.HEAD)
            return json(405, error("Méthode non autorisée."));
        if (path.contains("..") || path.contains("\\") || path.contains("%") || path.contains("\u0000")) return json(403, error("Chemin non autorisé."));
        String asset = "www/" + (path.equals("/") ? "index.html" : path.substring(1));
        try {
            InputStream input = context.getAssets().open(asset);
            Response response = secure(newChunkedResponse(Response.Status.OK, mime(path), input));
            if (path.equals("/")) response.addHeader("Set-Cookie", "atelier_session=" + session + "; HttpOnly; SameSite=Strict; Path=/");
            response.addHeader("Content-Security-Policy", "default-src 'self'; script-src 'self' 'wasm-unsafe-eval' 'unsafe-eval'; style-src 'self' 'unsafe-inline' https://fonts.googleapis.com; font-src 'self' https://fonts.gstatic.com; img-src 'self' data: blob:; media-src 'self' blob:; connect-src 'self'; worker-src 'self' blob:; frame-src 'none'; frame-ancestors 'none'; form-action 'none'; base-uri 'self'");
            return response;
        } catch (IOException exception) { return json(404, error("Ressource indisponible.")); }
    }
    String bootstrap() { return bootstrap; }
    private boolean cookie(IHTTPSession request) {
        String header = request.getHeaders().get("cookie");
        if (header == null) return false;
        for (String part : header.split(";")) if (IdentityValidator.constantEqual(part.trim(), "atelier_session=" + session)) return true;
        return false;
    }
    private Response json(int status, JSONObject body) {
        return secure(newFixedLengthResponse(Response.Status.lookup(status), "application/json; charset=utf-8", body.toString()));
    }
    private JSONObject error(String message) { try { return new JSONObject().put("error", message); } catch (Exception ignored) { return new JSONObject(); } }
    private Response secure(Response response) {
        response.addHeader("X-Content-Type-Options", "nosniff");
        response.addHeader("Referrer-Policy", "no-referrer");
        response.addHeader("Cache-Control", "no-store");
        response.addHeader("X-Frame-Options", "DENY");
        response.addHeader("Cross-Origin-Resource-Policy", "same-origin");
        return response;
    }
    private Response callback(String title, String body) {
        String html = "<!doctype html><html lang=\"fr\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><meta charset=\"utf-8\"><title>Connexion Atelier</title><body style=\"font:18px system-ui;background:#f7f7f2;color:#203b39;padding:35px;line-height:1.7\"><h1>" + escape(title) + "</h1><p>" + escape(body) + "</p><a style=\"display:block;background:#234c46;color:white;text-align:center;border-radius:12px;padding:15px;text-decoration:none\" href=\"ateliermusic://connected\">Revenir à Atelier</a><p style=\"font-size:13px\">Si le bouton ne s’ouvre pas, reviens à l’application depuis son icône.</p></body></html>";
        return secure(newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html));
    }
    private static String escape(String value) { return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    private static String mime(String path) {
        if (path.equals("/") || path.endsWith(".html")) return "text/html; charset=utf-8";
        if (path.endsWith(".mjs") || path.endsWith(".js")) return "text/javascript; charset=utf-8";
        if (path.endsWith(".css")) return "text/css; charset=utf-8";
        if (path.endsWith(".wasm")) return "application/wasm";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".webmanifest")) return "application/manifest+json";
        if (path.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }
}
