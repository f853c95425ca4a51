// Stand-in for Autobahn's WebSocketConnection (no registry here serves Autobahn), written from
// WebSocketConnectionEx's calls. It opens the socket on a SocketThread, sends the opening handshake
// and tells the observer onOpen when the server answers 101, or onClose when it can't connect.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Autobahn's class also has disconnect and message-sending methods, which this stub lacks.
 */
public class WebSocketConnection implements WebSocket {
    private URI mWebSocketURI;
    private String[] mWebSocketSubprotocols;
    private WeakReference<WebSocketConnectionObserver> mWebSocketConnectionObserver;
    private WebSocketOptions mWebSocketOptions;
    private Socket mSocket;
    private WebSocketWriter mWebSocketWriter;

    public WebSocketConnection() {
    }

    @Override
    public void connect(URI webSocketURI, String[] subprotocols, WebSocketConnectionObserver connectionObserver,
                        WebSocketOptions options) throws WebSocketException {
        if (isConnected()) {
            throw new WebSocketException("already connected");
        }
        if (webSocketURI == null) {
            throw new WebSocketException("WebSockets URI null.");
        }
        if (!"ws".equals(webSocketURI.getScheme()) && !"wss".equals(webSocketURI.getScheme())) {
            throw new WebSocketException("unsupported scheme for WebSockets URI");
        }
        mWebSocketURI = webSocketURI;
        mWebSocketSubprotocols = subprotocols;
        mWebSocketConnectionObserver = new WeakReference<>(connectionObserver);
        mWebSocketOptions = new WebSocketOptions(options);

        SocketThread socketThread = new SocketThread(mWebSocketURI, mWebSocketOptions);
        // The thread notifies while holding its own monitor, so it can't notify before this waits.
        synchronized (socketThread) {
            try {
                socketThread.start();
                socketThread.wait();
                socketThread.getHandler().post(socketThread::startConnection);
                socketThread.wait();
            } catch (InterruptedException e) {
                throw new WebSocketException("interrupted while connecting");
            }
        }
        mSocket = socketThread.getSocket();
        if (mSocket == null) {
            onClose(WebSocketConnectionObserver.WebSocketCloseNotification.CANNOT_CONNECT, socketThread.getFailureMessage());
            return;
        }
        try {
            createReader();
            createWriter();
            mWebSocketWriter.forward(new WebSocketMessage.ClientHandshake(mWebSocketURI, null, mWebSocketSubprotocols));
        } catch (IOException e) {
            onClose(WebSocketConnectionObserver.WebSocketCloseNotification.INTERNAL_ERROR, e.getLocalizedMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
    }

    /**
     * Closes the socket and tells the observer.
     */
    private void onClose(WebSocketConnectionObserver.WebSocketCloseNotification code, String reason) {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
        }
        WebSocketConnectionObserver observer = mWebSocketConnectionObserver.get();
        if (observer != null) {
            observer.onClose(code, reason);
        }
    }

    /**
     * Starts a thread that reads the server's answer to the handshake from mSocket.
     */
    protected void createReader() throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.US_ASCII));
        new Thread("WebSocketReader") {
            @Override
            public void run() {
                String status;
                try {
                    status = reader.readLine();
                } catch (IOException e) {
                    status = e.getLocalizedMessage();
                }
                WebSocketConnectionObserver observer = mWebSocketConnectionObserver.get();
                // Only the status line is read and nothing after it, unlike Autobahn, whose reader
                // goes on to read the server's WebSocket frames and pass messages to the observer.
                if (status != null && status.startsWith("HTTP/1.1 101")) {
                    if (observer != null) {
                        observer.onOpen();
                    }
                } else {
                    onClose(WebSocketConnectionObserver.WebSocketCloseNotification.CANNOT_CONNECT,
                            status == null ? "connection closed by the server" : status);
                }
            }
        }.start();
    }

    protected void createWriter() throws IOException {
        mWebSocketWriter = new WebSocketWriter(mSocket.getOutputStream());
    }

    /**
     * Opens the socket on its own Looper thread: startConnection is posted to getHandler().
     */
    public static class SocketThread extends Thread {
        private final URI mWebSocketURI;
        private Handler mHandler;
        private Socket mSocket;
        private String mFailureMessage;

        public SocketThread(URI uri, WebSocketOptions options) {
            super("WebSocketConnector");
            mWebSocketURI = uri;
        }

        @Override
        public void run() {
            Looper.prepare();
            synchronized (this) {
                mHandler = new Handler(Looper.myLooper());
                notifyAll();
            }
            Looper.loop();
        }

        public void startConnection() {
            boolean secure = "wss".equals(mWebSocketURI.getScheme());
            int port = mWebSocketURI.getPort() == -1 ? (secure ? 443 : 80) : mWebSocketURI.getPort();
            try {
                SocketFactory factory = secure ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
                mSocket = factory.createSocket(mWebSocketURI.getHost(), port);
            } catch (IOException e) {
                mFailureMessage = e.getLocalizedMessage();
            }
            synchronized (this) {
                notifyAll();
            }
        }

        public void stopConnection() {
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                mFailureMessage = e.getLocalizedMessage();
            }
        }

        public Handler getHandler() {
            return mHandler;
        }

        public Socket getSocket() {
            return mSocket;
        }

        public String getFailureMessage() {
            return mFailureMessage;
        }
    }
}
