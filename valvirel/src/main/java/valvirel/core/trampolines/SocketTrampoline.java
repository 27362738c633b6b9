package valvirel.core.trampolines;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ExitHookFor;

/**
 * Sockets: the connect and bind of client sockets, the bind of server sockets and the connections
 * they accept, by java.net and by the channels of java.nio. The enter hooks throw when the
 * implementation refuses the address; the accept hooks hand on the accepted connection, or throw.
 */
public abstract class SocketTrampoline extends BootstrapTrampoline {

    private static SocketTrampoline impl;

    protected SocketTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract void connectImpl(SocketAddress remote) throws IOException;

    /**
     * @param local null for any address and port
     */
    protected abstract void bindImpl(SocketAddress local, boolean server) throws IOException;

    protected abstract Socket acceptImpl(Object serverSocket, Socket socket) throws IOException;

    protected abstract SocketChannel acceptImpl(SocketChannel channel) throws IOException;

    protected abstract InputStream inputStreamImpl(Socket socket, InputStream in);

    @EnterHookFor(method = "java/net/Socket.connect(Ljava/net/SocketAddress;I)V")
    public static Object connect(Object action, Object socket, SocketAddress endpoint, int timeout) throws IOException {
        impl.connectImpl(endpoint);
        return null;
    }

    @EnterHookFor(method = "java/net/Socket.bind(Ljava/net/SocketAddress;)V")
    public static Object bind(Object action, Object socket, SocketAddress bindpoint) throws IOException {
        impl.bindImpl(bindpoint, false);
        return null;
    }

    @EnterHookFor(method = "java/net/ServerSocket.bind(Ljava/net/SocketAddress;I)V")
    public static Object bindServer(Object action, Object serverSocket, SocketAddress endpoint, int backlog)
            throws IOException {
        impl.bindImpl(endpoint, true);
        return null;
    }

    /**
     * Also for the accept of subclasses, such as the server sockets of TLS.
     */
    @ExitHookFor(method = "java/net/ServerSocket.accept()Ljava/net/Socket;", override = true)
    public static Socket accept(Throwable t, Object serverSocket, Socket socket) throws IOException {
        return t != null ? socket : impl.acceptImpl(serverSocket, socket);
    }

    /**
     * Gives back first the bytes that the accept read from a connection it left plain.
     */
    @ExitHookFor(method = "java/net/Socket.getInputStream()Ljava/io/InputStream;")
    public static InputStream getInputStream(Throwable t, Object socket, InputStream in) {
        return t != null ? in : impl.inputStreamImpl((Socket) socket, in);
    }

    @EnterHookFor(method = "sun/nio/ch/SocketChannelImpl.connect(Ljava/net/SocketAddress;)Z")
    public static Object connectChannel(Object action, Object channel, SocketAddress remote) throws IOException {
        impl.connectImpl(remote);
        return null;
    }

    @EnterHookFor(method = "sun/nio/ch/SocketChannelImpl.bind(Ljava/net/SocketAddress;)Ljava/nio/channels/SocketChannel;")
    public static Object bindChannel(Object action, Object channel, SocketAddress local) throws IOException {
        impl.bindImpl(local, false);
        return null;
    }

    @EnterHookFor(method = "sun/nio/ch/ServerSocketChannelImpl.bind(Ljava/net/SocketAddress;I)Ljava/nio/channels/ServerSocketChannel;")
    public static Object bindServerChannel(Object action, Object channel, SocketAddress local, int backlog)
            throws IOException {
        impl.bindImpl(local, true);
        return null;
    }

    /**
     * A non-blocking channel accepts null when no connection is pending.
     */
    @ExitHookFor(method = "sun/nio/ch/ServerSocketChannelImpl.accept()Ljava/nio/channels/SocketChannel;")
    public static SocketChannel acceptChannel(Throwable t, Object serverChannel, SocketChannel channel)
            throws IOException {
        return t != null || channel == null ? channel : impl.acceptImpl(channel);
    }
}
