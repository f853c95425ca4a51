// Stand-in for Autobahn's WebSocket interface (no registry here serves Autobahn), written from
// WebSocketConnectionEx's calls.
package de.tavendo.autobahn;

import java.net.URI;

public interface WebSocket {

    /**
     * Autobahn adds message callbacks here and more close codes.
     */
    interface WebSocketConnectionObserver {
        enum WebSocketCloseNotification {
            CANNOT_CONNECT,
            INTERNAL_ERROR
        }

        void onOpen();

        void onClose(WebSocketCloseNotification code, String reason);
    }

    void connect(URI webSocketURI, String[] subprotocols, WebSocketConnectionObserver connectionObserver,
                 WebSocketOptions options) throws WebSocketException;

    boolean isConnected();
}
