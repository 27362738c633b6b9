/*
 * Forwards TCP connections accepted on a loopback port to a fixed destination host and port,
 * optionally over SSL. The caller builds a RelayChannel, calls createServerSocket (and optionally
 * testConnectivity), then runs it on a thread whose loop accepts one agent connection at a time.
 * For each accepted connection it opens a destination socket and starts two daemon threads. One
 * copies agent bytes to the destination, rewriting the first HTTP Host header from the local
 * address to the destination's; the other copies destination bytes back unchanged. Whichever
 * thread ends first closes both SocketInfo wrappers, which tears down the pair.
 */
package obnonex.relay;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import obnonex.connectivity.CustomTrustStoreReader;
import obnonex.connectivity.SSLUtils;
import obnonex.safezone.Configuration;

final class RelayChannel implements Runnable {
    /**
     * Read once from the system property when the class loads; when false, every debug call below
     * does nothing.
     */
    private static final boolean DEBUG = Boolean.getBoolean("com.obnonex.debug.mc");

    private static final int BUFFER_SIZE = 4096;

    private final String relayToHost;
    private final int relayToPort;
    private final int listenPort;
    private final boolean isSecure;
    private final String trustStore;
    private final String trustStorePassword;
    private final boolean sslCertificateValidation;

    /**
     * Built lazily by getCachedSSLSocketFactory and reused for every later secure connection; it
     * stays null if building it throws, so the next connection retries.
     */
    private SocketFactory cachedSSLSocketFactory;
    /**
     * Assigned by createServerSocket and used by acceptAgentRequest, so run must only start after
     * createServerSocket has returned true.
     */
    private ServerSocket serverSocket;

    RelayChannel(
            String relayToHost,
            int relayToPort,
            int listenPort,
            boolean isSecure,
            String trustStore,
            String trustStorePassword,
            boolean sslCertificateValidation) {
        this.relayToHost    = relayToHost;
        this.relayToPort    = relayToPort;
        this.listenPort     = listenPort;
        this.isSecure       = isSecure;
        this.trustStore     = trustStore;
        this.trustStorePassword = trustStorePassword;
        this.sslCertificateValidation = sslCertificateValidation;
    }

    /**
     * Runs for the life of the process; each pass handles one accept, and acceptAgentRequest
     * absorbs its own failures, so the loop never exits.
     */
    public void run() {
        for (;;) {
            acceptAgentRequest();
        }
    }

    private Socket connectToDestination() throws Exception {
        // In secure mode the socket comes from the chosen SSL factory; host name checking is only
        // switched on when certificate validation is requested.
        if (isSecure) {
            final Socket socket = getCachedSSLSocketFactory().createSocket(relayToHost, relayToPort);
            if (sslCertificateValidation && socket instanceof SSLSocket) {
                final SSLSocket sslSocket = (SSLSocket) socket;
                final SSLParameters sslParameters = sslSocket.getSSLParameters();
                // Makes the handshake check that the server certificate matches relayToHost, as
                // HTTPS clients do; without it, a certificate that is valid for any other host
                // would be accepted.
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(sslParameters);
            }
            return socket;
        } else {
            debug("Connecting to " + relayToHost + ":" + relayToPort + " using plain socket.");
            return new Socket(relayToHost, relayToPort);
        }
    }

    private SocketFactory getCachedSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        if (cachedSSLSocketFactory == null) {
            cachedSSLSocketFactory = selectSSLSocketFactory();
        }
        return cachedSSLSocketFactory;
    }

    private SocketFactory selectSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        // Precedence: a configured trust store wins even when validation is off. Otherwise
        // validation picks the JVM default factory, and only with no trust store and no validation
        // is the trust-all factory used.
        if (useObnonexTrustStore()) {
            debug("Connecting to " + relayToHost + ":" + relayToPort + " using secure socket with custom trust store.");
            return new CustomTrustStoreReader(trustStore, trustStorePassword).createSslSocketFactory();
        } else if (sslCertificateValidation) {
            debug("Connecting to " + relayToHost + ":" + relayToPort + " using secure socket.");
            return SSLSocketFactory.getDefault();
        } else {
            debug("Connecting to " + relayToHost + ":" + relayToPort + " using secure socket without certificate validation.");
            return SSLUtils.makeTrustAllSSLSocketFactory();
        }
    }

    private boolean useObnonexTrustStore() {
        return trustStore != null;
    }

    boolean createServerSocket() {
        try {
            serverSocket = new ServerSocket(listenPort, 50, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
        } catch (Throwable failed) {
            failed.printStackTrace(Configuration.getSystemErr());
            return false;
        }
        return true;
    }

    boolean testConnectivity() {
        boolean result = false;
        try {
            // Opens one real connection and closes it at once. For SSL sockets isConnected
            // reflects the TCP connection; no handshake is forced here, so certificate problems
            // may not show up in this test.
            final Socket testSocket = connectToDestination();
            result = testSocket.isConnected();
            testSocket.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        debug("Connectivity test to " + relayToHost + ":" + relayToPort + (result ? " passed." : " failed"));
        return result;
    }

    /**
     * We use a blocking call to .accept() which isn't ideal to wake again to
     * close the serverSocket. Therefore we rather consider this as one thread
     * that run for the whole process lifetime.
     */
    void acceptAgentRequest() {
        // Both wrappers start null so the catch block can tell how far setup got and close only
        // what was opened.
        SocketInfo agentSocketInfo = null;
        SocketInfo destinationSocketInfo = null;
        Socket agentSocket = null;
        try {
            // Blocks until a local client connects; a null or closed serverSocket throws here and
            // falls into the catch with its one-second pause.
            agentSocket = serverSocket.accept();
            final Socket destinationSocket = connectToDestination();
            if (DEBUG) {
                debug("Binding to " + relayToHost + ":" + relayToPort + " was successful.");
                debug("    agent side connected: " + agentSocket.isConnected());
                debug("    destination side connected: " + destinationSocket.isConnected());
                debug("    connected to port: " + destinationSocket.getPort() + " Next, is data transfer."); 
            }
            agentSocketInfo = new SocketInfo(agentSocket);
            destinationSocketInfo = new SocketInfo(destinationSocket);
            // The forward direction carries the client's request, so only this direction rewrites
            // the Host header; the return direction is copied as is.
            final Thread agentToDestination =
                new Thread(
                    new SocketTransferWithHttpHeaderRewrite(
                            agentSocketInfo,destinationSocketInfo,
                            originalHttpHeaderDestinationHost(),updatedHttpHeaderDestinationHost()));
            // Daemon threads keep open relays from holding the JVM alive once the non-daemon
            // threads have finished.
            agentToDestination.setDaemon(true);
            agentToDestination.start();
            final Thread destinationToAgent =
                new Thread(
                    new SocketTransfer(
                            destinationSocketInfo,agentSocketInfo));
            destinationToAgent.setDaemon(true);
            destinationToAgent.start();
        } catch (Throwable failed) {
            debug(failed);
            // If wrapping the agent socket already succeeded, closing the wrapper closes its
            // streams and socket; otherwise only the raw accepted socket exists, and it is closed
            // directly.
            if (agentSocketInfo != null) {
                agentSocketInfo.close();
            } else if (agentSocket != null) {
                try {
                    agentSocket.close();
                } catch (Throwable ignore) {
                }
            }
            if (destinationSocketInfo != null) {
                destinationSocketInfo.close();
            }
            // avoid hammering the CPU in case an error
            // is thrown on open socket.accept
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignore) {
            }
        }
    }

    private String updatedHttpHeaderDestinationHost() {
        // Example: relayToHost "backend" and relayToPort 443 give "Host: backend:443".
        return "Host: " + relayToHost + ":" + relayToPort;
    }

    private String originalHttpHeaderDestinationHost() {
        return "Host: " + "localhost" + ":" + listenPort ;
    }

    private static void debug(final String message) {
        if (DEBUG) {
            Configuration.getSystemOut().println(message);
            Configuration.getSystemOut().flush();
        }
    }

    private static void debug(final Throwable error) {
        if (DEBUG) {
            error.printStackTrace(Configuration.getSystemErr());
            Configuration.getSystemErr().flush();
        }
    }

    private static class SocketTransfer implements Runnable {
        /**
         * Shared by all transfer threads: the first 8 "Socket closed" exceptions print a full
         * stack trace, and later ones print only a short line.
         */
        private static volatile int onlySeveralTimesPrintSocketException = 8;

        private static synchronized boolean shouldPrintDebugForSocketException() {
            // Post-decrement compares the old value, so starting from 8 this returns true for
            // exactly the first 8 calls and false afterwards; synchronized keeps two threads from
            // taking the same count.
            return onlySeveralTimesPrintSocketException-- > 0;
        }

        protected final SocketInfo fromSocket;
        protected final SocketInfo toSocket;
        /**
         * Each transfer gets its own 4096-byte buffer because the two directions run on separate
         * threads.
         */
        protected final byte[] buffer;

        protected SocketTransfer(SocketInfo from, SocketInfo to) {
            fromSocket = from;
            toSocket   = to;
            buffer     = new byte[BUFFER_SIZE];
        }

        public void run() {
            try {
                transfer();
            } catch (SocketException socketException) {
                if (DEBUG) {
                    // Closing a socket while the other direction's thread is blocked reading
                    // typically fails that read with this message, which is the normal end of a
                    // relay rather than an error.
                    if ("Socket closed".equals(socketException.getMessage())) {
                        if (shouldPrintDebugForSocketException()) {
                            debug("The below stacktrace is for debug only.");
                            socketException.printStackTrace(Configuration.getSystemOut());
                        } else {
                            debug("Socket closed");
                        }
                    } else {
                        debug(socketException);
                    }
                }
            } catch (Throwable failed) {
                debug(failed);
            } finally {
                // Whichever direction ends first closes both sides, which unblocks the opposite
                // thread's read so both threads finish; SocketInfo.close tolerates being called
                // more than once.
                fromSocket.close();
                toSocket.close();
            }
        }

        protected void transfer() throws IOException {
            while (true) {
                // A negative count means end of stream; each chunk read is written out in full
                // before the next read, so bytes keep their order.
                final int len = fromSocket.input.read(buffer);
                if (len < 0) {
                    break;
                } else {
                    toSocket.output.write(buffer, 0, len);
                }
            }
        }
    }

    /**
     * Intercepts the HTTP headers and fixes up the "Host: " header as required.
     * Then normal pass through socket transfer.
     */
    final static class SocketTransferWithHttpHeaderRewrite extends SocketTransfer {
        /**
         * A blank line marks the end of the HTTP header block; bytes are buffered until it
         * appears.
         */
        private static final String END_OF_HTTP_HEADERS = "\r\n\r\n";
        /**
         * ISO-8859-1 maps each byte to one char and back, so any body bytes read along with the
         * headers round-trip unchanged.
         */
        private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
        private final String headerToBeReplaced;
        private final String updatedHttpHeader;
        /**
         * Non-null while headers are still being collected and set to null once they have been
         * written; httpHeaderUpdateCompleted uses this as the switch to plain copying.
         */
        private StringBuilder httpHeadersBuffer = new StringBuilder();

        SocketTransferWithHttpHeaderRewrite(SocketInfo from,
                                            SocketInfo to,
                                            String headerToReplace,
                                            String replacingHeader) {
            super(from, to);
            this.headerToBeReplaced = headerToReplace;
            this.updatedHttpHeader  = replacingHeader;
        }

        @Override
        protected void transfer() throws IOException {
            // Only the first header block on the connection is inspected; later requests on the
            // same connection go through super.transfer untouched.
            while (!httpHeaderUpdateCompleted()) { 
                final int len = fromSocket.input.read(buffer);
                if (len < 0) { 
                    // no more data
                    flushHttpHeaders();
                    return;
                }
                attemptHttpHeaderUpdate(buffer,len);
            }
            // fall over to normal residual content transfer 
            super.transfer();
        }

        private void flushHttpHeaders() throws IOException {
            // Once the headers have been flushed, a second call must not write them again.
            if (httpHeadersBuffer == null) {
                return;
            }
            // Writes the whole accumulated text, including any body bytes that arrived in the same
            // reads as the headers.
            toSocket.output.write(httpHeadersBuffer.toString().getBytes(ISO_8859_1));
            httpHeadersBuffer = null;
        }

        boolean httpHeaderUpdateCompleted() {
            return httpHeadersBuffer == null;
        }

        private void appendToHttpHeaderBuffer(byte[] buffer,int len) {
            httpHeadersBuffer.append(new String(buffer,0,len,ISO_8859_1));
        } 

        void attemptHttpHeaderUpdate(byte[] buffer,int len) throws IOException {
            appendToHttpHeaderBuffer(buffer, len);
            // The search covers everything buffered so far, so a terminator split across two reads
            // is still found.
            int indexOfEndHttpHeaders = httpHeadersBuffer.indexOf(END_OF_HTTP_HEADERS);
            if (indexOfEndHttpHeaders < 0) {
                // not in this stream read, go read some more...
                return; 
            }
            int index = httpHeadersBuffer.indexOf(headerToBeReplaced);
            // The replacement only applies if the header occurs after position 0 and before the
            // end of the header block, so matching text in the body is ignored, and only the first
            // occurrence is replaced. Example: "GET / HTTP/1.1\r\nHost: localhost:8080\r\n\r\n"
            // becomes "GET / HTTP/1.1\r\nHost: backend:443\r\n\r\n".
            if (index > 0 && index < indexOfEndHttpHeaders) {
                httpHeadersBuffer.replace(index,index + headerToBeReplaced.length(),updatedHttpHeader);
            }
            // pass through the http header that was just read and adjusted
            flushHttpHeaders();
        }
    }

    /**
     * Holds a socket with its streams fetched once, so both transfer threads share the same stream
     * objects.
     */
    final static class SocketInfo {
        private final Socket socket;
        private final InputStream input;
        private final OutputStream output;

        SocketInfo(final Socket s) throws IOException {
            socket = s;
            input  = s.getInputStream();
            output = s.getOutputStream();
        }

        /**
         * Synchronized because both transfer threads may close the same pair at once; each step
         * swallows its own errors so that a failed stream close still lets the socket close.
         */
        synchronized void close() {
            try {
                input.close();
            } catch (Throwable ignore) {
            }
            try {
                output.close();
            } catch(Throwable ignore) {
            }
            try {
                socket.close();
            } catch(Throwable ignore) {
            }
        }
    }
}
