/*
 * Checks the page-view counter against a local HTTP server. Before each test the
 * pelralor.counterEndpoint system property is pointed at this server, which records every request
 * as method, User-Agent and body and answers with the status field. Starting MainActivity should
 * post one view carrying the WebView's user agent. trackView's future gives true for a 204 and
 * false for a 200 or for a server that is gone.
 */
package ca.pelralor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeCounterTest {
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private int status = 204;
    private HttpServer server;
    private String endpoint;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the endpoint is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " " +
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 sends no response body; status is read on each request, so a test can
            // change it between calls.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // The previous endpoint is kept so stopServer can put it back.
        endpoint = System.getProperty("pelralor.counterEndpoint");
        System.setProperty("pelralor.counterEndpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/collect");
    }

    @After
    public void stopServer() {
        System.setProperty("pelralor.counterEndpoint", endpoint);
        server.stop(0);
    }

    @Test
    public void mainActivityStartSendsOneView() throws Exception {
        Page page = new Page();
        assertEquals("POST " + page.webView.getSettings().getUserAgentString() + " {\"s\":\"YOUR_SITE_ID\",\"t\":\"pageview\"," +
            "\"p\":\"/android/app\",\"d\":\"Pelralor for Android\",\"l\":\"en-US\"}", requests.poll(5, TimeUnit.SECONDS));
        // Nothing more arriving within 200 ms shows that startup sent exactly one view.
        assertEquals(null, requests.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void onlyA204CountsAndAnOddLocaleIsSentAsUnd() throws Exception {
        assertTrue(NativeCounter.trackView("agent", "fr-CA").get(5, TimeUnit.SECONDS));
        // The first request is dropped so that take below reads the second one.
        requests.clear();
        // A locale holding a space and a quote is sent as und.
        assertTrue(NativeCounter.trackView("agent", "en US\"").get(5, TimeUnit.SECONDS));
        assertTrue(requests.take().endsWith("\"l\":\"und\"}"));
        status = 200;
        assertFalse(NativeCounter.trackView("agent", "fr-CA").get(5, TimeUnit.SECONDS));
        // With the server stopped the request cannot connect, and the future gives false.
        server.stop(0);
        assertFalse(NativeCounter.trackView("agent", "fr-CA").get(5, TimeUnit.SECONDS));
    }
}
