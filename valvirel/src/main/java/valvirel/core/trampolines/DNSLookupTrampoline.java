package valvirel.core.trampolines;

import java.net.InetAddress;
import java.net.UnknownHostException;

import valvirel.core.recompiler.InvokeHookFor;

/**
 * Host name lookups. Each hook replaces the lookup call and lets the implementation decide whether
 * it runs; the implementation makes the real call.
 */
public abstract class DNSLookupTrampoline extends BootstrapTrampoline {

    private static DNSLookupTrampoline impl;

    protected DNSLookupTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract Object getByNameImpl(String host) throws UnknownHostException;

    protected abstract Object[] getAllByNameImpl(String host) throws UnknownHostException;

    protected abstract String getCanonicalHostNameImpl(Object inetaddress) throws UnknownHostException;

    protected abstract String getHostFromNameServiceImpl(Object inetaddress, boolean reversed);

    protected abstract Object[] lookupAllHostAddrImpl(Object nameService, String host) throws UnknownHostException;

    @InvokeHookFor(method = "java/net/InetAddress.getByName(Ljava/lang/String;)Ljava/net/InetAddress;")
    public static InetAddress getByName(String host) throws UnknownHostException {
        return (InetAddress) impl.getByNameImpl(host);
    }

    @InvokeHookFor(method = "java/net/InetAddress.getAllByName(Ljava/lang/String;)[Ljava/net/InetAddress;")
    public static InetAddress[] getAllByName(String host) throws UnknownHostException {
        return (InetAddress[]) impl.getAllByNameImpl(host);
    }

    @InvokeHookFor(method = "java/net/InetAddress.getCanonicalHostName()Ljava/lang/String;")
    public static String getCanonicalHostName(InetAddress address) throws UnknownHostException {
        return impl.getCanonicalHostNameImpl(address);
    }

    /**
     * The reverse lookup InetAddress itself makes behind getHostName and getCanonicalHostName.
     */
    @InvokeHookFor(method = "java/net/InetAddress.getHostFromNameService(Ljava/net/InetAddress;Z)Ljava/lang/String;")
    public static String getHostFromNameService(InetAddress address, boolean check) {
        return impl.getHostFromNameServiceImpl(address, check);
    }

    /**
     * The name service lookup of Java 9+ (a private interface of InetAddress, hence the Object
     * receiver).
     */
    @InvokeHookFor(method = "java/net/InetAddress$NameService.lookupAllHostAddr(Ljava/lang/String;)[Ljava/net/InetAddress;")
    public static InetAddress[] lookupAllHostAddr(Object nameService, String host) throws UnknownHostException {
        return (InetAddress[]) impl.lookupAllHostAddrImpl(nameService, host);
    }

    /**
     * The name service lookup of Java 8.
     */
    @InvokeHookFor(method = "sun/net/spi/nameservice/NameService.lookupAllHostAddr(Ljava/lang/String;)[Ljava/net/InetAddress;")
    public static InetAddress[] lookupAllHostAddr_Java8(Object nameService, String host) throws UnknownHostException {
        return (InetAddress[]) impl.lookupAllHostAddrImpl(nameService, host);
    }
}
