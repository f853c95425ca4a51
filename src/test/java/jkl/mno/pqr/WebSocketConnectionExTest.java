/*
 * Checks both connection paths of WebSocketConnectionEx against a local server: with SDK_INT as
 * the runner sets it, and with SDK_INT forced to N by reflection. The server records the
 * subprotocol that each handshake asked for, and the observer records opens and closes as strings,
 * each in its own queue. A test can therefore wait for an event and also confirm that none came.
 * startServer runs before each test and waits until the server listens; tearDown stops the server
 * and restores SDK_INT.
 */
package jkl.mno.pqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketOptions;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * WebSocketConnectionEx against a Java-WebSocket server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketConnectionExTest {
    /**
     * SDK_INT as it was when this test instance was made, so that tearDown can undo what a test
     * writes into the static field.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * One entry per handshake that reached the server's onOpen, so an empty queue shows that no
     * handshake arrived.
     */
    private final BlockingQueue<String> subprotocols = new LinkedBlockingQueue<>();
    private final WebSocket.WebSocketConnectionObserver observer = new WebSocket.WebSocketConnectionObserver() {
        public void onOpen() {
            events.add("open");
        }

        public void onClose(WebSocketCloseNotification code, String reason) {
            events.add(code + " " + reason);
        }
    };
    private WebSocketServer server;
    private URI uri;

    @Before
    public void startServer() throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onStart() {
                started.countDown();
            }

            public void onOpen(org.java_websocket.WebSocket conn, ClientHandshake handshake) {
                subprotocols.add(handshake.getFieldValue("Sec-WebSocket-Protocol"));
            }

            public void onClose(org.java_websocket.WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onMessage(org.java_websocket.WebSocket conn, String message) {
            }

            public void onError(org.java_websocket.WebSocket conn, Exception ex) {
            }
        };
        server.start();
        started.await(5, TimeUnit.SECONDS);
        // The port is known only after binding, and the latch above makes sure onStart has fired
        // before the URI is built.
        uri = URI.create("ws://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void tearDown() throws InterruptedException {
        server.stop();
        // SDK_INT is static, so a value set by one test would remain for the next unless it is
        // restored.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void connectAboveNOpensThroughTheLibrary() throws Exception {
        new WebSocketConnectionEx().connect(uri, new String[] {"chat"}, observer, new WebSocketOptions());
        assertEquals("open", events.poll(5, TimeUnit.SECONDS));
        assertEquals("chat", subprotocols.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void connectAtOrBelowNOpensThroughItsOwnSocketThreadOnce() throws Exception {
        // At N the connection is expected to use its own socket thread, seen through the private
        // field mSocketThreadEx.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        WebSocketConnectionEx connection = new WebSocketConnectionEx();
        connection.connect(uri, new String[] {"chat"}, observer, new WebSocketOptions());
        assertNotNull(ReflectionHelpers.getField(connection, "mSocketThreadEx"));
        assertEquals("open", events.poll(5, TimeUnit.SECONDS));
        assertEquals("chat", subprotocols.poll(5, TimeUnit.SECONDS));

        // A second connect on the same object must throw and send nothing: no new handshake within
        // 500 ms, still one server connection and no further observer event.
        assertThrows(WebSocketException.class, () -> connection.connect(uri, null, observer, new WebSocketOptions()));
        assertNull(subprotocols.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(1, server.getConnections().size());
        assertTrue(events.isEmpty());
    }

    @Test
    public void connectAtOrBelowNReportsARefusedConnectionAndRejectsABadScheme() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        int port;
        // Binding port 0 and closing the socket at once yields a port that was just free, so the
        // connect is expected to be refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        new WebSocketConnectionEx().connect(URI.create("ws://127.0.0.1:" + port + "/"), null, observer, new WebSocketOptions());
        String close = events.poll(5, TimeUnit.SECONDS);
        // The event is the code and the reason joined by a space, so an ending of " null" would
        // mean that no failure message was passed.
        assertTrue(close, close.startsWith("CANNOT_CONNECT ") && !close.endsWith(" null"));

        // An http URI is expected to throw at once instead of reaching the observer.
        assertThrows(WebSocketException.class, () -> new WebSocketConnectionEx().connect(
                URI.create("http://127.0.0.1:" + server.getPort() + "/"), null, observer, new WebSocketOptions()));
    }
}
