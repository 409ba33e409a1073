package ma.atelier.music;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The app as it starts (MainActivity, its AtelierServer and WebView) and its page's side of the
 * HTTP talk: raw HTTP/1.1, so that Host, Origin and Content-Length can be set as a test needs.
 */
final class Page implements AutoCloseable {
    /** The Host line that AtelierServer accepts. */
    static final String HOST = "Host: 127.0.0.1:" + AtelierServer.PORT + "\r\n";
    final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    final WebView web = (WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
    final String bootstrap = shadowOf(web).getLastAdditionalHttpHeaders().get("x-atelier-bootstrap");
    /** The answer to GET / with the bootstrap header, as the WebView gets it. */
    String html;
    String cookie;
    String csrf;

    /** Loads the page as the WebView does, then its status, keeping the cookie and the csrf token. */
    Page open() throws Exception {
        html = send("GET / HTTP/1.1\r\n" + HOST + "x-atelier-bootstrap: " + bootstrap + "\r\n");
        cookie = html.split("Set-Cookie: ")[1].split(";")[0];
        csrf = json(get("/api/status")).getString("csrf");
        return this;
    }

    String get(String path) throws Exception {
        return send("GET " + path + " HTTP/1.1\r\n" + HOST + "Cookie: " + cookie + "\r\n");
    }

    String post(String path, String body) throws Exception {
        return send("POST " + path + " HTTP/1.1\r\n" + HOST + "Cookie: " + cookie + "\r\nx-atelier-csrf: " + csrf
                + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body);
    }

    /** Sends the request (head lines, then an optional body after a blank line) and reads the whole answer. */
    static String send(String request) throws Exception {
        if (!request.contains("\r\n\r\n")) request += "\r\n";
        try (Socket socket = new Socket("127.0.0.1", AtelierServer.PORT)) {
            OutputStream output = socket.getOutputStream();
            output.write(request.replaceFirst("\r\n", "\r\nConnection: close\r\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static int status(String answer) {
        return Integer.parseInt(answer.substring(9, 12));
    }

    static JSONObject json(String answer) throws Exception {
        return new JSONObject(answer.substring(answer.indexOf("\r\n\r\n") + 4));
    }

    @Override public void close() {
        app.pause().stop().destroy();
    }
}
