/*
 * Runs each decoder on a few copies of one frame and prints what its observer or callback
 * receives. It then opens a WebSocketConnectionEx to a local server and prints both sides of the
 * handshake. EncodeDecode and EncodeDecode3 report through one shared CapturerObserver, and
 * EncodeDecode2 reports through a lambda; each decoder is released before the next one starts. The
 * latches only bound the waits to 5 s and their outcome is never asserted, so the run prints
 * whatever happened instead of failing.
 */
package jkl.mno.pqr;

import android.app.Activity;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketOptions;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;

/**
 * The library at work under Robolectric, the Android host here: run it with
 * mvn -q test -Dtest=Example. The host's part is done here: an H.264 decoder in the codec list,
 * the SurfaceTextureHelpers, forceFrame() after each decode as a display pipeline would, and a
 * WebSocket server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e};
    static final byte[] IDR = {0, 0, 0, 1, 0x65, (byte) 0x88, 0, 1, 2};

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Every frame the shared observer sees counts down, including EncodeDecode3's later ones;
        // the result of await is ignored, so after 5 s the run goes on either way.
        CountDownLatch frames = new CountDownLatch(3);
        CapturerObserver observer = new CapturerObserver() {
            public void onCapturerStarted(boolean success) {
                System.out.println("observer: capturer started " + success);
            }

            public void onCapturerStopped() {
                System.out.println("observer: capturer stopped");
            }

            public void onFrameCaptured(VideoFrame frame) {
                System.out.println("observer: frame " + frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight());
                frames.countDown();
            }
        };

        System.out.println("EncodeDecode:");
        // Each decoder that takes an observer gets its own helper, since DecoderTest shows that
        // release() ends the helper's thread.
        SurfaceTextureHelper helper = SurfaceTextureHelper.create("EncodeDecode", null);
        EncodeDecode encodeDecode = new EncodeDecode(ByteBuffer.wrap(SPS), activity, observer, helper);
        for (int i = 0; i < 3; i++) {
            encodeDecode.decode(ByteBuffer.wrap(IDR), i * 33_000L, 0);
            helper.forceFrame();
            Thread.sleep(100);
        }
        frames.await(5, TimeUnit.SECONDS);
        encodeDecode.release();

        System.out.println("EncodeDecode2:");
        // EncodeDecode2 needs no helper or observer; each decoded frame reaches the lambda as
        // bytes plus a colour format.
        EncodeDecode2 encodeDecode2 = new EncodeDecode2(SPS, activity, (data, colorFormat) ->
                System.out.println("callback: frame of " + data.length + " bytes, colour format " + colorFormat));
        for (int i = 0; i < 5; i++) {
            encodeDecode2.decode(IDR, i * 33_000L);
        }
        encodeDecode2.release();

        System.out.println("EncodeDecode3:");
        SurfaceTextureHelper helper3 = SurfaceTextureHelper.create("EncodeDecode3", null);
        EncodeDecode3 encodeDecode3 = new EncodeDecode3(SPS, activity, observer, helper3, null);
        for (int i = 0; i < 3; i++) {
            encodeDecode3.decode(IDR, i * 33_000L);
            helper3.forceFrame();
            Thread.sleep(100);
        }
        encodeDecode3.release();

        System.out.println("WebSocketConnectionEx:");
        CountDownLatch started = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which getPort() reads back once onStart has
        // counted the latch down.
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onStart() {
                started.countDown();
            }

            public void onOpen(org.java_websocket.WebSocket conn, ClientHandshake handshake) {
                System.out.println("server: client asked for subprotocol " + handshake.getFieldValue("Sec-WebSocket-Protocol"));
            }

            public void onClose(org.java_websocket.WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onMessage(org.java_websocket.WebSocket conn, String message) {
            }

            public void onError(org.java_websocket.WebSocket conn, Exception ex) {
            }
        };
        server.start();
        // Connecting before onStart could find nothing listening; the await bounds that wait to 5
        // s.
        started.await(5, TimeUnit.SECONDS);

        CountDownLatch answered = new CountDownLatch(1);
        // Both callbacks count the latch down, so the run ends whether the connection opens or is
        // refused.
        WebSocket.WebSocketConnectionObserver connectionObserver = new WebSocket.WebSocketConnectionObserver() {
            public void onOpen() {
                System.out.println("connection: onOpen");
                answered.countDown();
            }

            public void onClose(WebSocketCloseNotification code, String reason) {
                System.out.println("connection: onClose " + code + " " + reason);
                answered.countDown();
            }
        };
        // The subprotocol chat should appear in the server's onOpen print as the
        // Sec-WebSocket-Protocol value.
        new WebSocketConnectionEx().connect(URI.create("ws://127.0.0.1:" + server.getPort() + "/"),
                new String[] {"chat"}, connectionObserver, new WebSocketOptions());
        answered.await(5, TimeUnit.SECONDS);
        server.stop();
    }
}
