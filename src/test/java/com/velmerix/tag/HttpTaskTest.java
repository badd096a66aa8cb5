/*
 * Runs HttpTask against a local HttpServer that answers each POST with the URL-decoded query of
 * its own request, so each test chooses its reply through the URL. The listener records every
 * callback in heard, and post() waits for exactly one while idling the main looper so that
 * callbacks posted there run. A successful reply becomes a JsonMap whose status and code come from
 * fault_code, with the parsed reply under data; failures reach errorHttp with a numeric code.
 */
package com.velmerix.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HttpTask against a loopback server; its logs need the plugin's channel open. */
@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {

    private HttpServer server;
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private JsonMap reply;
    private final HttpListener listener = new HttpListener() {
        public void successHttp(JsonMap response) {
            reply = response;
            heard.add("success " + response);
        }

        public void errorHttp(JsonMap response) {
            boolean uiThread = Looper.myLooper() == Looper.getMainLooper();
            // Tags an error callback that did not run on the main looper's thread, so such a call
            // fails the string comparisons in the tests.
            heard.add("error " + response.get("code", null) + (uiThread ? "" : " off the UI thread"));
        }
    };

    @Before
    public void setUp() throws Exception {
        new CordovaPage().exec("pluginChannel");
        // Port 0 lets the system choose a free port, which reply() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** POSTs the body to a server that answers with the given reply text. */
    private String post(String url) throws Exception {
        heard.clear();
        new HttpTask(url, listener).execute("{\"card\":1}");
        // Polls for up to 3000 rounds of 10 ms, about 30 seconds, for a callback from HttpTask's
        // background work.
        for (int i = 0; i < 3000 && heard.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A short extra wait and idle give a second, unwanted callback time to arrive before the
        // count is checked.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(heard.toString(), 1, heard.size());
        return heard.get(0);
    }

    private String reply(String text) throws Exception {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/?" + URLEncoder.encode(text, "UTF-8");
    }

    @Test
    public void postsTheJsonAndHandsOnTheParsedReply() throws Exception {
        // substring(8) drops the "success " prefix the listener added, leaving the JsonMap's text.
        JSONObject ok = new JSONObject(post(reply("{\"fault_code\":0,\"balance\":5}")).substring(8));
        assertEquals("{\"card\":1}", bodies.get(0));
        assertTrue(ok.getBoolean("status"));
        assertEquals(0, ok.getInt("code"));
        assertEquals(5, ok.getJSONObject("data").getInt("balance"));
        assertEquals(5, reply.getData("data", new JSONObject()).map.get("balance"));
        // A missing key yields the given default map, empty here, and getString yields an empty
        // string.
        assertEquals(0, reply.getData("reply", new JSONObject()).map.size());
        assertEquals("", reply.getString("reply"));

        JSONObject fault = new JSONObject(post(reply("{\"fault_code\":7}")).substring(8));
        assertEquals(false, fault.getBoolean("status"));
        assertEquals(7, fault.getInt("code"));
    }

    @Test
    public void failuresReachOnlyErrorHttp() throws Exception {
        assertEquals("error 500", post(reply("not json")));

        // A port that was just freed has no listener, so the connection fails; a bound
        // ServerSocket that never answers must also end in 410.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals("error 410", post("http://127.0.0.1:" + closed + "/"));
        try (ServerSocket silent = new ServerSocket(0)) {
            assertEquals("error 410", post("http://127.0.0.1:" + silent.getLocalPort() + "/"));
        }

        heard.clear();
        // A malformed URL fails in the constructor itself, reporting 403 before any execute call.
        new HttpTask("not a url", listener);
        assertEquals("[error 403]", heard.toString());
    }
}
