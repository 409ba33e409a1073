package ma.atelier.music;

import java.util.concurrent.CountDownLatch;

import openai.OpenAIStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not a test: runs the real MainActivity under Robolectric, its host
 * here, with the stand-in for the OpenAI hosts, and serves until it is stopped (Ctrl+C).
 */
@RunWith(RobolectricTestRunner.class)
public class AtelierStart {
    @Test public void serve() throws Exception {
        OpenAIStandIn openai = new OpenAIStandIn();
        openai.install();
        Page page = new Page();
        String proxy = "127.0.0.1:" + openai.proxyPort();
        System.out.println("\nAtelier Musique sert sa page sur " + AtelierServer.ORIGIN + "/ ; la WebView l’a chargée ainsi :\n"
                + "  curl -i -H 'x-atelier-bootstrap: " + page.bootstrap + "' " + AtelierServer.ORIGIN + "/\n"
                + "Stand-in des hôtes OpenAI (stubs/) derrière le proxy HTTPS " + proxy + " : suivre l’URL de connexion avec\n"
                + "  curl -i -k -x http://" + proxy + " '<url>'   (ou chromium --proxy-server=" + proxy + " --ignore-certificate-errors)\n"
                + "puis ouvrir l’adresse /auth/callback qu’elle renvoie. Arrêt : Ctrl+C.");
        new CountDownLatch(1).await();
    }
}
