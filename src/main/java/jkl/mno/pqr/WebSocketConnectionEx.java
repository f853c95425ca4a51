/*
 * Opens a WebSocket connection through the autobahn WebSocketConnection, with its own path on
 * Android N and below. There, connect validates the URI, writes the superclass's private fields by
 * reflection and runs a SocketThreadEx. The caller blocks on that thread's monitor twice: once
 * until it is ready, then until startConnection has opened the socket. The resulting socket is
 * stored in the superclass, a reader and writer are created and the client handshake is forwarded,
 * or the failure goes to the superclass's private onClose. Above N every call goes straight to the
 * superclass.
 */
package jkl.mno.pqr;

import android.os.Build;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketMessage;
import de.tavendo.autobahn.WebSocketOptions;
import de.tavendo.autobahn.WebSocketWriter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URI;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import jkl.mno.pqr.util.AppRTCUtils;

public class WebSocketConnectionEx extends WebSocketConnection {
    private final String TAG = "WebSocketConnectionEx";
    /**
     * Set at the start of the pre-N branch of connect; getPrivateField and onClose look members up
     * on it, so they rely on connect having run that branch first.
     */
    private Class<?> parentClass;
    /**
     * Created by the private connect; its monitor carries both waits and both notifications.
     */
    private SocketThreadEx mSocketThreadEx;

    public WebSocketConnectionEx() {
        super();
    }

    @Override
    public void connect(URI webSocketURI, String[] subprotocols, WebSocket.WebSocketConnectionObserver connectionObserver,
                        WebSocketOptions options) throws WebSocketException {

        // Above N the superclass connect is used unchanged; N and below take the reflective path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            super.connect(webSocketURI, subprotocols, connectionObserver, options);
        } else {
            Field privateField;
            try {
                // The direct superclass declares the private fields and methods looked up below.
                parentClass = this.getClass().getSuperclass();

                if (isConnected()) {
                    throw new WebSocketException("already connected");
                }

                if (webSocketURI == null) {
                    throw new WebSocketException("WebSockets URI null.");
                }

                // A field that cannot be found makes getPrivateField return null, so that value is
                // skipped rather than aborting the connect.
                privateField = getPrivateField("mWebSocketURI");
                if (privateField != null) {
                    privateField.set(this, webSocketURI);
                }

                // A URI without a scheme makes getScheme() null, which is an unsupported scheme too.
                if (!"ws".equals(webSocketURI.getScheme()) && !"wss".equals(webSocketURI.getScheme())) {
                    throw new WebSocketException("unsupported scheme for WebSockets URI");
                }

                privateField = getPrivateField("mWebSocketSubprotocols");
                if (privateField != null) {
                    privateField.set(this, subprotocols);
                }

                privateField = getPrivateField("mWebSocketConnectionObserver");
                // Wrapped in a WeakReference, so the observer can still be collected while the
                // connection holds it.
                if (privateField != null) privateField.set(this, new WeakReference<WebSocket.WebSocketConnectionObserver>(connectionObserver));

                // A copy is built, and the stored copy is the one passed on to the socket thread,
                // so both use the same object.
                WebSocketOptions options_new = new WebSocketOptions(options);
                privateField = getPrivateField("mWebSocketOptions");
                if (privateField != null) privateField.set(this, options_new);

                // The overload with options before subprotocols is the private one below, not a
                // recursive call to this method.
                connect(webSocketURI, options_new, subprotocols);
            } catch (WebSocketException e) {
                // The checks above reach the caller, as the superclass's do.
                throw e;
            } catch (Exception e) {
                // Any other exception only gets a log entry.
                AppRTCUtils.LogMsg(TAG, AppRTCUtils.getStackTrace(e));
            }

        }
    }

    /**
     * Returns an accessible Field declared by parentClass, or null after logging if lookup or
     * setAccessible throws.
     */
    private Field getPrivateField(String fieldName) {
        try {
            Field privateField = this.parentClass.getDeclaredField(fieldName);
            privateField.setAccessible(true);
            return privateField;
        } catch (Exception e) {
            AppRTCUtils.LogMsg(TAG, AppRTCUtils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Runs on the calling thread and returns only after the socket thread has finished its
     * connection attempt.
     */
    private void connect(URI uri, WebSocketOptions options, String[] subprotocols) {
        try {
            mSocketThreadEx = new SocketThreadEx(uri, options);

            // wait until the socket thread has its handler ready. The thread is started and
            // startConnection posted while this thread holds the monitor, so neither notify can
            // come before its wait.
            synchronized (mSocketThreadEx) {
                mSocketThreadEx.start();
                try {
                    mSocketThreadEx.wait();
                } catch (InterruptedException e) {
                }
            }

            synchronized (mSocketThreadEx) {
                mSocketThreadEx.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mSocketThreadEx.startConnection();
                    }
                });

                // wait until the connection attempt has finished
                try {
                    mSocketThreadEx.wait();
                } catch (InterruptedException e) {
                }
            }

            // On the pre-N path this is mSocketEx, which is still null if startConnection caught
            // an IOException.
            Socket socket = mSocketThreadEx.getSocket();
            Field privateField = getPrivateField("mSocket");
            if (privateField != null) privateField.set(this, socket);

            // Three outcomes: no socket reports CANNOT_CONNECT with the recorded failure message,
            // a connected socket goes on to the handshake, and an unconnected one reports
            // CANNOT_CONNECT with a fixed message.
            if (socket == null) {
                onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification.CANNOT_CONNECT, mSocketThreadEx.getFailureMessage());
            } else if (socket.isConnected()) {
                try {
                    // The writer has to exist before mWebSocketWriter is read below.
                    createReader();
                    createWriter();

                    // The ClientHandshake constructor is not public here, so it is reached by
                    // reflection and called with the URI, a null second URI and the subprotocols.
                    Constructor<WebSocketMessage.ClientHandshake> constructor =
                            WebSocketMessage.ClientHandshake.class.getDeclaredConstructor(URI.class, URI.class, String[].class);
                    constructor.setAccessible(true);
                    WebSocketMessage.ClientHandshake clientHandshake = constructor.newInstance(uri, null, subprotocols);

                    privateField = getPrivateField("mWebSocketWriter");
                    WebSocketWriter webSocketWriter = (WebSocketWriter) privateField.get(this);
                    webSocketWriter.forward(clientHandshake);

                } catch (Exception e) {
                    // Any failure while building the reader, the writer or the handshake reaches
                    // the observer as INTERNAL_ERROR.
                    onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification.INTERNAL_ERROR, e.getLocalizedMessage());
                }
            } else {
                onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification.CANNOT_CONNECT, "could not connect to WebSockets server");
            }

        } catch (Exception e) {
            AppRTCUtils.LogMsg(TAG, AppRTCUtils.getStackTrace(e));
        }

    }

    /**
     * Calls the superclass's private onClose by reflection; if that lookup or call fails, the
     * close is only logged.
     */
    private void onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String reason) {
        try {
            Method onCloseMethod = parentClass.getDeclaredMethod("onClose",
                    WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification.class, String.class);
            onCloseMethod.setAccessible(true);
            onCloseMethod.invoke(this, code, reason);
        } catch (Exception e) {
            AppRTCUtils.LogMsg(TAG, AppRTCUtils.getStackTrace(e));
        }
    }

    /**
     * Opens the socket itself on N and below and keeps its own socket and failure message; each
     * override chooses between these and the superclass's by the same SDK test.
     */
    public static class SocketThreadEx extends WebSocketConnection.SocketThread {
        private final String TAG = "SocketThreadEx";
        private String mFailureMessageEx = null;
        private Socket mSocketEx = null;
        /**
         * Kept because startConnection needs the host, port and scheme.
         */
        private final URI mWebSocketURIEx;

        public SocketThreadEx(URI uri, WebSocketOptions options) {
            super(uri, options);
            this.mWebSocketURIEx = uri;
        }

        @Override
        public void startConnection() {
            try {

                SSLContext context = SSLContext.getDefault();

                // If the SDK is above N, or there is no default context, the superclass opens the
                // connection instead.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N && context != null) {
                    try {
                        String _host = mWebSocketURIEx.getHost();
                        int _port = mWebSocketURIEx.getPort();
                        SocketFactory factory;

                        if (_port == -1) {
                            if (mWebSocketURIEx.getScheme().equals("wss")) {
                                _port = 443;
                            } else {
                                _port = 80;
                            }
                        }

                        if (mWebSocketURIEx.getScheme().equalsIgnoreCase("wss")) {
                            factory = context.getSocketFactory();
                        } else {
                            factory = SocketFactory.getDefault();
                        }
                        Socket socket = factory.createSocket(_host, _port);
                        // Only sockets from the SSL factory are checked; ws sockets are used as
                        // they are.
                        if (socket instanceof SSLSocket) {
                            verifyHostname((SSLSocket) socket, _host);
                        }
                        mSocketEx = socket;

                    } catch (IOException e) {
                        // Covers connect failures as well as a failed handshake or hostname check;
                        // mSocketEx stays null, so connect reports this message with
                        // CANNOT_CONNECT.
                        mFailureMessageEx = e.getLocalizedMessage();
                    }

                    // notify waiting threads
                    synchronized (this) {
                        // Reached on success and on IOException, waking connect from its second
                        // wait.
                        notifyAll();
                    }
                } else {
                    super.startConnection();
                }
            } catch (Exception e) {
                AppRTCUtils.LogMsg(TAG, AppRTCUtils.getStackTrace(e));
            }
        }

        /**
         * Runs the TLS handshake at once, then checks host against the session with the default
         * HTTPS hostname verifier; on any IOException the socket is closed before rethrowing, so
         * no unverified socket is kept.
         */
        private static void verifyHostname(SSLSocket socket, String host) throws IOException {
            try {
                socket.startHandshake();
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
                    throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
                }
            } catch (IOException e) {
                socket.close();
                throw e;
            }
        }

        @Override
        public void stopConnection() {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                super.stopConnection();
            } else {
                try {
                    // On N and below the socket is closed and cleared, so getSocket returns null
                    // afterwards; an IOException from close is kept as the failure message.
                    mSocketEx.close();
                    mSocketEx = null;
                } catch (IOException e) {
                    mFailureMessageEx = e.getLocalizedMessage();
                }
            }
        }

        @Override
        public Socket getSocket() {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                return super.getSocket();
            } else {
                return mSocketEx;
            }
        }

        @Override
        public String getFailureMessage() {
            // The thread's own message wins only on N and below and only once one has been
            // recorded; otherwise the superclass's message is returned.
            if (mFailureMessageEx != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                return mFailureMessageEx;
            } else {
                return super.getFailureMessage();
            }
        }
    }
}
