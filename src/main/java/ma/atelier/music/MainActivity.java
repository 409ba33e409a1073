/*
 * Starts the local AtelierServer, then fills the screen with a WebView whose first request is the
 * server's root, sent with the server's bootstrap value in an x-atelier-bootstrap header.
 * Navigation stays inside the WebView only for the server's origin, and any other navigated URL is
 * handed to another app as an ACTION_VIEW intent. A file input on the page opens the picker its
 * parameters describe, and the picked item comes back through onActivityResult to the callback
 * kept in photo. The server lives as long as the activity: it is started in onCreate before the
 * WebView exists and stopped in onDestroy.
 */
package ma.atelier.music;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;

/**
 * Starts AtelierServer and shows its page. Other URLs (the ChatGPT sign-in) go to the browser, and
 * ateliermusic://connected brings the app back to a reloaded page.
 */
public final class MainActivity extends Activity {
    /**
     * Request code that lets onActivityResult tell the picker's result apart from any other
     * activity result.
     */
    private static final int PICK_PHOTO = 1;
    private AtelierServer server;
    private WebView web;
    /**
     * The file chooser callback still waiting for an answer, or null when none is pending; it is
     * answered exactly once, with null when nothing was picked.
     */
    private ValueCallback<Uri[]> photo;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // A server that fails to start makes onCreate throw, so the activity never shows a WebView
        // without its server.
        try {
            server = new AtelierServer(this);
            server.start();
        } catch (Exception exception) {
            throw new IllegalStateException("Le serveur d’Atelier n’a pas démarré.", exception);
        }
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Requiring the exact origin or the origin followed by "/" keeps a URL that only
                // begins with the origin's text, such as one with extra port digits, out of the
                // WebView; returning false lets the WebView load the URL itself.
                if (url.equals(AtelierServer.ORIGIN) || url.startsWith(AtelierServer.ORIGIN + "/")) return false;
                // Returning true below cancels the WebView's own load, so the outside page opens
                // only in the app that handles the intent.
                startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser opened while another is still pending answers the old callback with
                // null first, so the page waiting on it is not left hanging.
                if (photo != null) photo.onReceiveValue(null);
                photo = callback;
                startActivityForResult(params.createIntent(), PICK_PHOTO);
                return true;
            }
        });
        setContentView(web);
        load();
    }

    private void load() {
        // Used both at start and on each new intent, so every reload of the root carries the
        // server's current bootstrap value.
        web.loadUrl(AtelierServer.ORIGIN + "/", Collections.singletonMap("x-atelier-bootstrap", server.bootstrap()));
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity is handed a new intent instead of being recreated, such as the return
        // from sign-in, the page is reloaded from the root so it shows the new state.
        load();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Other request codes, or a result with no callback waiting, go to the default handling
        // untouched.
        if (request != PICK_PHOTO || photo == null) {
            super.onActivityResult(request, result, data);
            return;
        }
        // The picker's one photo, read here rather than by FileChooserParams.parseResult, which needs a
        // WebView provider that Robolectric, the app's host in the tests and the start, does not have.
        Uri picked = result == RESULT_OK && data != null ? data.getData() : null;
        // A cancelled pick, or a result with no data, gives the page null rather than an empty
        // array.
        photo.onReceiveValue(picked == null ? null : new Uri[]{picked});
        // Cleared so that a later result cannot reach a callback that has already been answered.
        photo = null;
    }

    @Override protected void onDestroy() {
        // Stopping the server frees its fixed port, which a later instance of the activity needs
        // in order to start its own server.
        server.stop();
        web.destroy();
        super.onDestroy();
    }
}
