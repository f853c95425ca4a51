// Stand-in for Autobahn's WebSocketWriter (no registry here serves Autobahn). It sends the client's
// opening handshake and nothing else, since nothing in the project sends messages.
package de.tavendo.autobahn;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class WebSocketWriter {
    private final OutputStream mOutputStream;

    WebSocketWriter(OutputStream outputStream) {
        mOutputStream = outputStream;
    }

    /**
     * Sends a ClientHandshake as the HTTP/1.1 upgrade request.
     */
    public void forward(Object message) throws IOException {
        // This stub writes at once on the caller's thread and takes only a ClientHandshake,
        // whereas Autobahn's writer is a Handler that queues each message for its own thread.
        WebSocketMessage.ClientHandshake handshake = (WebSocketMessage.ClientHandshake) message;
        URI uri = handshake.mURI;
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);

        StringBuilder request = new StringBuilder("GET " + path + " HTTP/1.1\r\n");
        request.append("Host: ").append(uri.getHost()).append(uri.getPort() == -1 ? "" : ":" + uri.getPort()).append("\r\n");
        request.append("Upgrade: websocket\r\n");
        request.append("Connection: Upgrade\r\n");
        request.append("Sec-WebSocket-Key: ").append(Base64.encodeToString(key, Base64.NO_WRAP)).append("\r\n");
        request.append("Sec-WebSocket-Version: 13\r\n");
        if (handshake.mSubprotocols != null && handshake.mSubprotocols.length > 0) {
            request.append("Sec-WebSocket-Protocol: ").append(String.join(", ", handshake.mSubprotocols)).append("\r\n");
        }
        request.append("\r\n");
        mOutputStream.write(request.toString().getBytes(StandardCharsets.US_ASCII));
        mOutputStream.flush();
    }
}
