package valvirel.core.access;

import java.net.InetAddress;
import java.net.UnknownHostException;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MethodAccess;

/**
 * The real java.net.InetAddress lookups, for the DNS hooks to make once a lookup is allowed.
 */
public final class InetAddressAccess extends Access {

    @KeepClassMember private static InetAddressAccess access;

    public static void install(InetAddressAccess access) {
        checkInstall(InetAddressAccess.access, access);
        InetAddressAccess.access = access;
    }

    public static InetAddressAccess get() { return access; }

    /**
     * The private static InetAddress.getHostFromNameService(InetAddress, boolean): the reverse
     * lookup behind getHostName and getCanonicalHostName.
     */
    private final MethodAccess<String> getHostFromNameService =
            new MethodAccess<String>("java/net/InetAddress.getHostFromNameService(Ljava/net/InetAddress;Z)Ljava/lang/String;");

    public Object getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    public Object[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    public String getHostAddress(Object address) {
        return ((InetAddress) address).getHostAddress();
    }

    public String getCanonicalHostName(Object address) {
        return ((InetAddress) address).getCanonicalHostName();
    }

    /**
     * The JRE's reverse lookup of address, with its boolean argument passed on as given. Where the
     * JRE does not open java.net to the agent this throws UnsupportedOperationException.
     */
    public String getHostFromNameService(Object address, boolean check) {
        return getHostFromNameService.invoke(null, address, check);
    }
}
