/*
 * Drives javaGame's numbered network slots against a local HTTP server. A slot is taken with
 * NM_get and armed with NM_init, and each NM_update call moves it one step. It goes IDLE, then
 * REQUEST_SENT while a background download runs, then REQUEST_RECEIVED or ERROR, then READY and
 * DONE, after which the body reads back as a string. The tests also cover reset, a missing network
 * and running past the MAX_NUM_NM slots.
 */
package com.raltavik.partia3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private HttpServer server;
    private javaGame game;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.setupActivity(javaGame.class);
        // The static taken-slot count would carry over from earlier tests; zeroing it makes each
        // test's first NM_get return slot 0.
        javaGame.nmAvailable = 0;
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hello slots".getBytes(StandardCharsets.UTF_8);
            // Only /body answers 200; any other path gets 404 with the same body, which the slot
            // must report as ERROR.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/body") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits, at most ten seconds, until the download thread has left REQUEST_SENT. */
    private static void awaitAnswer(int slot) throws InterruptedException {
        // 200 polls of 50 ms give the ten-second bound; if no answer comes the loop just ends and
        // the caller's next assertion fails.
        for (int i = 0; i < 200 && javaGame.NM_getState(slot) == NetworkManager.NM_STATE_REQUEST_SENT; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void armedSlotDownloadsTheBody() throws Exception {
        int slot = javaGame.NM_get();
        javaGame.NM_init(slot, url("/body"));
        assertEquals(NetworkManager.NM_STATE_IDLE, javaGame.NM_getState(slot));
        javaGame.NM_update(slot);
        assertEquals(NetworkManager.NM_STATE_REQUEST_SENT, javaGame.NM_getState(slot));
        awaitAnswer(slot);
        assertEquals(NetworkManager.NM_STATE_REQUEST_RECEIVED, javaGame.NM_getState(slot));
        javaGame.NM_update(slot);
        assertEquals(NetworkManager.NM_STATE_READY, javaGame.NM_getState(slot));
        javaGame.NM_update(slot);
        assertEquals(NetworkManager.NM_STATE_DONE, javaGame.NM_getState(slot));
        assertEquals("hello slots", javaGame.NM_getContentString(slot));
    }

    @Test
    public void errorNoNetworkAndReset() throws Exception {
        int missing = javaGame.NM_get();
        javaGame.NM_init(missing, url("/missing"));
        javaGame.NM_update(missing);
        awaitAnswer(missing);
        assertEquals(NetworkManager.NM_STATE_ERROR, javaGame.NM_getState(missing));

        javaGame.NM_reset(missing);
        javaGame.NM_update(missing);
        assertEquals(NetworkManager.NM_STATE_IDLE, javaGame.NM_getState(missing));

        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NM_update must stop at NO_NETWORK and start no request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int offline = javaGame.NM_get();
        javaGame.NM_init(offline, url("/body"));
        javaGame.NM_update(offline);
        assertEquals(NetworkManager.NM_STATE_NO_NETWORK, javaGame.NM_getState(offline));
    }

    @Test
    public void tenSlotsThenNone() {
        for (int i = 0; i < javaGame.MAX_NUM_NM; i++) {
            assertEquals(i, javaGame.NM_get());
        }
        // Once every slot is handed out, NM_get returns -1, and an out-of-range slot reads as
        // state -1 and content of a single space.
        assertEquals(-1, javaGame.NM_get());
        assertEquals(-1, javaGame.NM_getState(javaGame.MAX_NUM_NM));
        assertEquals(" ", javaGame.NM_getContentString(javaGame.MAX_NUM_NM));
    }
}
