// Stand-in for Autobahn's WebSocketOptions (no registry here serves Autobahn). The stand-in reads
// no option, so the class holds none.
package de.tavendo.autobahn;

public class WebSocketOptions {

    public WebSocketOptions() {
    }

    public WebSocketOptions(WebSocketOptions other) {
    }
}
