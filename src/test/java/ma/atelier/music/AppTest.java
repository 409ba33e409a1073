/*
 * Runs MainActivity under Robolectric through Page, which opens the real activity and talks raw
 * HTTP to its server's port over a socket. The tests check four things: the start-up load and URL
 * routing, the headers on the page and its script, the status codes of the server's refusals, and
 * the photo picker's round trip through onActivityResult. The picker test never opens the page,
 * because it needs no HTTP.
 */
package ma.atelier.music;

import static ma.atelier.music.Page.HOST;
import static ma.atelier.music.Page.send;
import static ma.atelier.music.Page.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The start, the page and its files, the gates in front of them, the photo picker. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test public void startServesThePageToTheWebViewAndHandsOtherUrlsToTheBrowser() throws Exception {
        try (Page page = new Page().open()) {
            // The WebView's last load is the server's root, which proves that onCreate called
            // load().
            assertEquals(AtelierServer.ORIGIN + "/", shadowOf(page.web).getLastLoadedUrl());
            assertEquals(200, status(page.html));
            // The session cookie is set on the bootstrap GET, the request that Page.open replays.
            assertTrue(page.html.contains("Set-Cookie: atelier_session="));

            // A path on the server's own origin is not overridden, so the WebView loads it itself.
            assertFalse(page.web.getWebViewClient().shouldOverrideUrlLoading(page.web, request(AtelierServer.ORIGIN + "/api/status")));
            String signIn = "https://auth.openai.com/api/accounts/authorize?state=1";
            // An outside URL is overridden, and the next started activity is an ACTION_VIEW intent
            // carrying that same URL.
            assertTrue(page.web.getWebViewClient().shouldOverrideUrlLoading(page.web, request(signIn)));
            Intent browser = shadowOf(page.app.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(signIn, browser.getDataString());

            Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("ateliermusic://connected"));
            // Asks the package manager which activity the return URL resolves to, which checks
            // that the app's declared intent filter routes it back to MainActivity.
            assertEquals(MainActivity.class.getName(),
                    page.app.get().getPackageManager().resolveActivity(back, 0).activityInfo.name);
            // Loading about:blank first means the assertion after newIntent can only pass if
            // onNewIntent reloaded the root.
            page.web.loadUrl("about:blank");
            page.app.newIntent(back);
            assertEquals(AtelierServer.ORIGIN + "/", shadowOf(page.web).getLastLoadedUrl());
        }
    }

    @Test public void pageAndItsScriptAreServedWithTheirTypesAndSecurityHeaders() throws Exception {
        try (Page page = new Page().open()) {
            assertEquals(200, status(page.html));
            for (String part : new String[]{"Content-Type: text/html", "Set-Cookie: atelier_session=", "X-Frame-Options: DENY",
                    "Content-Security-Policy: default-src 'self'", "<script src=\"app.js\"></script>"})
                assertTrue(part, page.html.contains(part));
            String script = page.get("/app.js");
            assertEquals(200, status(script));
            assertTrue(script.contains("Content-Type: text/javascript") && script.contains("/api/coach"));
        }
    }

    @Test public void requestsOutsideTheRulesAreRefused() throws Exception {
        try (Page page = new Page().open()) {
            assertEquals(403, status(send("GET / HTTP/1.1\r\nHost: localhost:" + AtelierServer.PORT + "\r\nCookie: " + page.cookie + "\r\n")));
            // No cookie gives 403; at 197, a foreign Origin gives 403 even with the cookie.
            assertEquals(403, status(send("GET /api/status HTTP/1.1\r\n" + HOST)));
            assertEquals(403, status(send("GET /api/status HTTP/1.1\r\n" + HOST + "Origin: http://exemple.fr\r\nCookie: " + page.cookie + "\r\n")));
            String post = "POST /api/model HTTP/1.1\r\n" + HOST + "Cookie: " + page.cookie + "\r\n";
            // A POST without the x-atelier-csrf header is refused before its body matters; the
            // header is added to post just below for the remaining checks.
            assertEquals(403, status(send(post + "Content-Type: application/json\r\nContent-Length: 2\r\n\r\n{}")));
            post += "x-atelier-csrf: " + page.csrf + "\r\n";
            // With the csrf header present, a body that is not JSON is refused with 415.
            assertEquals(415, status(send(post + "Content-Type: text/plain\r\nContent-Length: 2\r\n\r\n{}")));
            // Lengths outside the accepted range get 413 at both ends: 1 here and 500001 below.
            // The 500001 request sends no body, so its answer must come from the declared length
            // alone.
            assertEquals(413, status(send(post + "Content-Type: application/json\r\nContent-Length: 1\r\n\r\n{")));
            assertEquals(413, status(send(post + "Content-Type: application/json\r\nContent-Length: 500001\r\n")));
            // A path that climbs out of the served folder is refused with 403 rather than looked
            // up and answered with 404.
            assertEquals(403, status(page.get("/www/../index.html")));
            assertEquals(404, status(page.get("/absent.css")));
            assertEquals(405, status(send("DELETE / HTTP/1.1\r\n" + HOST + "Cookie: " + page.cookie + "\r\n")));
        }
    }

    @Test public void photoPickerHandsThePickedPhotoToThePage() throws Exception {
        try (Page page = new Page()) {
            Uri[][] received = new Uri[1][];
            ValueCallback<Uri[]> callback = value -> received[0] = value;
            // Returning true tells the WebView that the app has taken the callback and will answer
            // it.
            assertTrue(page.web.getWebChromeClient().onShowFileChooser(page.web, callback, new Chooser()));
            ShadowActivity.IntentForResult picker = shadowOf(page.app.get()).getNextStartedActivityForResult();
            Uri photo = Uri.parse("content://media/photo/1");
            // Delivers the result for the started picker intent, so it reaches onActivityResult
            // with the PICK_PHOTO request code.
            shadowOf(page.app.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
            assertEquals(photo, received[0][0]);
        }
    }

    private static WebResourceRequest request(String url) {
        // A dynamic proxy answers only getUrl and gives null for everything else; that is enough
        // here, since shouldOverrideUrlLoading reads only getUrl.
        return (WebResourceRequest) Proxy.newProxyInstance(AppTest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, arguments) -> "getUrl".equals(method.getName()) ? Uri.parse(url) : null);
    }

    /** The chooser's parameters as the WebView gives them for an image input. */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        /**
         * Parameters for a single image input; createIntent is what onShowFileChooser starts.
         */
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }
}
