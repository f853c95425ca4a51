// Stand-in for Autobahn's WebSocketMessage (no registry here serves Autobahn): only the client's
// opening handshake, which WebSocketWriter sends.
package de.tavendo.autobahn;

import java.net.URI;

public class WebSocketMessage {

    public static class ClientHandshake {
        final URI mURI;
        final String[] mSubprotocols;

        /** The stand-in sends no Origin header, so origin is not kept. */
        ClientHandshake(URI uri, URI origin, String[] subprotocols) {
            mURI = uri;
            mSubprotocols = subprotocols;
        }
    }
}
