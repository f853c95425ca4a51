// Stand-in for Autobahn's WebSocketException (no registry here serves Autobahn).
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
