/*
 * Drives sign-in, accounts, models, the coach and sign-out through the page's HTTP API against the
 * local OpenAI stub, which install() wires in through a proxy and a trusted certificate before
 * each test's page opens. signIn follows the sign-in the way a browser would: it asks the app for
 * the authorize URL, fetches it from the stub without following redirects, and sends the path from
 * the Location header back to the app. Accounts survive closing and reopening the Page within a
 * test, which the restart test relies on. Two tests sleep: one waits out the coach's pause between
 * calls, and the other lets a one-second access token expire.
 */
package ma.atelier.music;

import static ma.atelier.music.Page.HOST;
import static ma.atelier.music.Page.json;
import static ma.atelier.music.Page.send;
import static ma.atelier.music.Page.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;
import java.net.URL;

import openai.OpenAIStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in, accounts, models, coach and sign-out over HTTP as the page calls them, against the stand-in for the OpenAI hosts. */
@RunWith(RobolectricTestRunner.class)
public class ChatGPTAccountTest {
    private OpenAIStandIn openai;
    private Page page;

    @Before public void start() throws Exception {
        // The stub is installed before the Page opens, so its proxy settings and certificate are
        // in place before any request reaches the app.
        openai = new OpenAIStandIn();
        openai.install();
        page = new Page().open();
    }

    @After public void stop() throws Exception {
        page.close();
        openai.close();
    }

    /** Starts a sign-in as the page does, follows the authorize URL as the browser does, and answers the callback page. */
    private String signIn(String body) throws Exception {
        // body is passed through to login/start: "{}" signs in a new account, while {"accountId":
        // id} signs an existing one back in.
        String url = json(page.post("/api/login/start", body)).getString("url");
        return send("GET " + callback(url) + " HTTP/1.1\r\n" + HOST);
    }

    /** The path on AtelierServer that the sign-in stand-in sends the browser back to. */
    private static String callback(String authorize) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(authorize).openConnection();
        // The stub's 302 is read here instead of followed, so the test can send the callback
        // itself with the Host line the server accepts.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        // The Location starts with the server's origin, and cutting off that many characters
        // leaves the path and query, such as "/auth/callback?code=…&state=…".
        return connection.getHeaderField("Location").substring(AtelierServer.ORIGIN.length());
    }

    private JSONObject apiStatus() throws Exception {
        return json(page.get("/api/status"));
    }

    @Test public void signInConnectsTheAccountAndLoadsItsModels() throws Exception {
        assertTrue(signIn("{}").contains("Connexion réussie."));
        JSONObject status = apiStatus();
        assertTrue(status.getBoolean("connected"));
        assertEquals("eleve1@exemple.fr", status.getString("email"));
        // The stub lists three models, but one has visibility "hide", which leaves 2; gpt-5 is the
        // first listed one, and the next line shows it is the default.
        assertEquals(2, status.getJSONArray("models").length());
        assertEquals("gpt-5", status.getString("model"));
    }

    @Test public void accountsAreKeptAcrossARestart() throws Exception {
        signIn("{}");
        // Closing and reopening the Page makes a new activity and a new server, so the account at
        // 340 must come from what was stored.
        page.close();
        page = new Page().open();
        assertEquals("eleve1@exemple.fr", apiStatus().getString("email"));
        assertTrue(apiStatus().getBoolean("connected"));
    }

    @Test public void chooseAccountSwitchesTheActiveOne() throws Exception {
        signIn("{}");
        // A second sign-in with "{}" registers a new client at the stub and adds a second account,
        // which becomes active; the first one is then inactive.
        signIn("{}");
        JSONArray accounts = apiStatus().getJSONArray("accounts");
        assertEquals(2, accounts.length());
        JSONObject first = accounts.getJSONObject(0);
        assertFalse(first.getBoolean("active"));
        assertEquals(200, status(page.post("/api/account", new JSONObject().put("id", first.getString("id")).toString())));
        assertEquals(first.getString("email"), apiStatus().getString("email"));
        // An id that matches no account is refused with 400.
        assertEquals(400, status(page.post("/api/account", "{\"id\":\"inconnu\"}")));
    }

    @Test public void chooseModelKeepsOnlyAListedModel() throws Exception {
        signIn("{}");
        assertEquals(200, status(page.post("/api/model", "{\"model\":\"gpt-5-mini\"}")));
        assertEquals("gpt-5-mini", apiStatus().getString("model"));
        // gpt-5-interne exists at the stub but is hidden, so choosing it is refused, and the
        // earlier choice stays in place.
        assertEquals(400, status(page.post("/api/model", "{\"model\":\"gpt-5-interne\"}")));
        assertEquals("gpt-5-mini", apiStatus().getString("model"));
    }

    @Test public void coachAnswersFromTheStreamOnceConnectedAndOneAtATime() throws Exception {
        String question = "{\"profile\":\"piano\",\"exercise\":\"Gamme de do\",\"question\":\"Comment garder le tempo ?\"}";
        // Before any sign-in, the coach answers 401.
        assertEquals(401, status(page.post("/api/coach", question)));
        signIn("{}");
        String answer = json(page.post("/api/coach", question)).getString("text");
        // The stub builds its answer from the question and names Lina for the piano profile, so
        // this prefix shows the question's fields reached it.
        assertTrue(answer, answer.startsWith("Lina, pour « Gamme de do » et ta question « Comment garder le tempo ? »"));
        // A second question sent right after the first is refused with 429.
        assertEquals(429, status(page.post("/api/coach", question)));
    }

    @Test public void coachRefusesABadProfileOrImage() throws Exception {
        signIn("{}");
        assertEquals("Profil invalide.", json(page.post("/api/coach", "{\"profile\":\"violon\",\"question\":\"?\"}")).getString("error"));
        // Waits long enough that the next coach call is not refused with 429 the way the call at
        // 370 was, so the answer at 377 is about the image.
        Thread.sleep(3000);
        assertEquals("Image invalide.", json(page.post("/api/coach",
                "{\"profile\":\"guitar\",\"question\":\"?\",\"image\":\"data:image/png;base64,AAAA\"}")).getString("error"));
    }

    @Test public void signOutRevokesAndKeepsTheAccountForALaterSignIn() throws Exception {
        signIn("{}");
        assertEquals("Compte déconnecté et session révoquée.", json(page.post("/api/logout", "{}")).getString("message"));
        JSONObject status = apiStatus();
        assertFalse(status.getBoolean("connected"));
        JSONObject account = status.getJSONArray("accounts").getJSONObject(0);
        assertFalse(account.getBoolean("connected"));
        // Signing in again with the stored account's id reconnects that account instead of adding
        // one, so the count stays at 1.
        assertTrue(signIn(new JSONObject().put("accountId", account.getString("id")).toString()).contains("Connexion réussie."));
        assertEquals(1, apiStatus().getJSONArray("accounts").length());
        assertTrue(apiStatus().getBoolean("connected"));
    }

    @Test public void callbackRefusesAnUnknownOrReusedStateAndAnErrorAnswer() throws Exception {
        // A state the app never issued gives the "not finished" page with the expiry reason.
        String unknown = send("GET /auth/callback?state=inconnu&code=x HTTP/1.1\r\n" + HOST);
        assertTrue(unknown.contains("Connexion non terminée.") && unknown.contains("Connexion expirée."));
        String path = callback(json(page.post("/api/login/start", "{}")).getString("url"));
        assertTrue(send("GET " + path + " HTTP/1.1\r\n" + HOST).contains("Connexion réussie."));
        // Replaying the same callback path fails, so each state works only once.
        assertTrue(send("GET " + path + " HTTP/1.1\r\n" + HOST).contains("Connexion expirée."));
        // Takes the state value out of the authorize URL's query, the part between "&state=" and
        // the next "&".
        String state = json(page.post("/api/login/start", "{}")).getString("url").split("&state=")[1].split("&")[0];
        // A provider error answer with a genuine state shows the refusal page.
        assertTrue(send("GET /auth/callback?error=access_denied&state=" + state + " HTTP/1.1\r\n" + HOST)
                .contains("Connexion refusée."));
    }

    @Test public void identityValidatorRefusesAForeignOrStaleIdentity() throws Exception {
        // JWT time claims are in seconds, so now is in seconds too.
        long now = System.currentTimeMillis() / 1000;
        JSONObject good = new JSONObject().put("iss", "https://auth.openai.com").put("aud", "client").put("sub", "eleve")
                .put("nonce", "n").put("iat", now).put("exp", now + 600);
        JSONObject keys = openai.jwks();
        // validate is given the expected audience "client", nonce "n", the stub's published keys
        // and the current time, and it returns the claims.
        assertEquals("eleve", IdentityValidator.validate(openai.sign(good), "client", "n", keys, now).getString("sub"));
        // An aud array is accepted when it contains the expected client among other values.
        good.put("aud", new JSONArray().put("autre").put("client"));
        IdentityValidator.validate(openai.sign(good), "client", "n", keys, now);
        String[] token = openai.sign(good).split("\\.");
        // Joins the header and signature of one token to the payload of another that names a
        // different subject, so only the signature check can catch it.
        String forged = token[0] + "." + openai.sign(new JSONObject(good.toString()).put("sub", "intrus")).split("\\.")[1] + "." + token[2];
        refused(forged, keys, now);
        // Each refused token differs from the good one in a single claim: aud as a string, aud as
        // an array without the client, nonce, issuer, and an exp one second in the past.
        refused(openai.sign(new JSONObject(good.toString()).put("aud", "autre")), keys, now);
        refused(openai.sign(new JSONObject(good.toString()).put("aud", new JSONArray().put("autre"))), keys, now);
        refused(openai.sign(new JSONObject(good.toString()).put("nonce", "m")), keys, now);
        refused(openai.sign(new JSONObject(good.toString()).put("iss", "https://auth.exemple.fr")), keys, now);
        refused(openai.sign(new JSONObject(good.toString()).put("exp", now - 1)), keys, now);
    }

    /**
     * A refusal must be a SecurityException; any other exception escapes and fails the test.
     */
    private static void refused(String token, JSONObject keys, long now) throws Exception {
        try {
            IdentityValidator.validate(token, "client", "n", keys, now);
            fail("accepted " + token);
        } catch (SecurityException expected) {
        }
    }

    @Test public void anAccessTokenWithUnderAMinuteLeftIsRefreshedBeforeUse() throws Exception {
        // Tokens now last 1 second, so after the 1.1-second sleep the stub's live() would refuse
        // the first access token; the 200 therefore shows the app refreshed the token before
        // calling.
        openai.expiresIn = 1;
        signIn("{}");
        Thread.sleep(1100);
        assertEquals(200, status(page.post("/api/coach", "{\"profile\":\"guitar\",\"question\":\"Et le barré ?\"}")));
    }
}
