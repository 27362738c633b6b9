package valvirel.core.jaf.socket;

import drlvm.unsafe.Inaccessible;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocketFactory;

import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.trampolines.SocketTrampoline;

/**
 * Checks socket addresses against the socket rules: the server a client connects to, the local
 * address a socket binds, and the client a server socket accepts. A refused connect or bind
 * throws; a refused connection is closed, and its accept throws.
 */
@Inaccessible
public final class SocketTrampolineImpl extends SocketTrampoline {

    private static final NetworkSecurityInterceptor CONNECT = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_CONNECT);
    private static final NetworkSecurityInterceptor BIND = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_BIND);
    private static final NetworkSecurityInterceptor SERVER_BIND = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_SERVERBIND);
    private static final NetworkSecurityInterceptor ACCEPT = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_ACCEPT);

    /**
     * The key of the legacy rules for all server sockets.
     */
    private static final String SERVER = "server";

    /**
     * The first byte of a TLS handshake record.
     */
    private static final int TLS_HANDSHAKE = 22;

    /**
     * How long, in milliseconds, an upgrade rule waits for a connection's first byte. A client that
     * sends nothing by then, or waits for the server to speak first, stays plain.
     */
    private static final int FIRST_BYTE_TIMEOUT = 1000;

    /**
     * The first byte read from each connection that an upgrade rule left plain, until it is asked
     * for its input stream.
     */
    private static final Map<Socket, Integer> PEEKED = Collections.synchronizedMap(new WeakHashMap<Socket, Integer>());

    @Override
    protected void connectImpl(SocketAddress remote) throws IOException {
        if (remote instanceof InetSocketAddress && !isAllowed(CONNECT, (InetSocketAddress) remote)) {
            throw new SocketException(deniedMessage("connect", (InetSocketAddress) remote));
        }
    }

    /**
     * A null address binds to any address and a free port.
     */
    @Override
    protected void bindImpl(SocketAddress local, boolean server) throws IOException {
        final SocketAddress address = local == null ? new InetSocketAddress(0) : local;
        if (address instanceof InetSocketAddress && !isAllowed(server ? SERVER_BIND : BIND, (InetSocketAddress) address)) {
            throw new BindException(deniedMessage("bind", (InetSocketAddress) address));
        }
    }

    /**
     * A connection that a plain server socket accepts is turned into the server side of TLS, with
     * the JVM's default SSL context, under the legacy rule of "on connection secure", and under
     * that of "on connection upgrade-tls" when the client opens with a TLS handshake (PROTECT; any
     * other action only logs).
     */
    @Override
    protected Socket acceptImpl(Object serverSocket, Socket socket) throws IOException {
        accepted(socket, socket.getRemoteSocketAddress());
        final Rule secure = RuleSet.getRuleSet(RuleType.NETWORK_TCPTOSSL).getRule(SERVER);
        final Rule upgrade = RuleSet.getRuleSet(RuleType.NETWORK_TLSUPGRADE).getRule(SERVER);
        final Rule rule = secure != null ? secure : upgrade;
        if (rule == null || serverSocket instanceof SSLServerSocket) {
            return socket;
        }
        rule.logEvent(socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
        if (rule.isAllowed()) {
            return socket;
        }
        InputStream consumed = null;
        if (rule == upgrade) {
            final int timeout = socket.getSoTimeout();
            socket.setSoTimeout(FIRST_BYTE_TIMEOUT);
            int first;
            try {
                first = socket.getInputStream().read();
            } catch (SocketTimeoutException e) {
                first = -1;
            } finally {
                socket.setSoTimeout(timeout);
            }
            if (first != TLS_HANDSHAKE) {
                if (first >= 0) {
                    PEEKED.put(socket, first);
                }
                return socket;
            }
            consumed = new ByteArrayInputStream(new byte[] {TLS_HANDSHAKE});
        }
        return ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, consumed, true);
    }

    @Override
    protected InputStream inputStreamImpl(Socket socket, InputStream in) {
        final Integer first = PEEKED.remove(socket);
        return first == null ? in : new SequenceInputStream(new ByteArrayInputStream(new byte[] {first.byteValue()}), in);
    }

    @Override
    protected SocketChannel acceptImpl(SocketChannel channel) throws IOException {
        accepted(channel, channel.getRemoteAddress());
        return channel;
    }

    private static void accepted(Closeable connection, SocketAddress remote) throws IOException {
        if (remote instanceof InetSocketAddress && !isAllowed(ACCEPT, (InetSocketAddress) remote)) {
            connection.close();
            throw new SocketException(deniedMessage("accept", (InetSocketAddress) remote));
        }
    }

    /**
     * An address that is not resolved is not checked: its connect or bind fails anyway. The host
     * name is passed only when the address has one, so that no reverse lookup is made for it.
     */
    private static boolean isAllowed(NetworkSecurityInterceptor interceptor, InetSocketAddress address) {
        final InetAddress ip = address.getAddress();
        if (ip == null) {
            return true;
        }
        final String host = address.getHostString();
        return interceptor.isAllowed(host.equals(ip.getHostAddress()) ? null : host, ip.getAddress(), address.getPort());
    }

    private static String deniedMessage(String operation, InetSocketAddress address) {
        return "Permission denied: " + operation + " " + address.getHostString() + ":" + address.getPort();
    }
}
