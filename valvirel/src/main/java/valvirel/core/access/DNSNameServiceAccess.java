package valvirel.core.access;

import java.net.UnknownHostException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * The lookup of the JRE's name service, the object InetAddress resolves names through: a
 * sun.net.spi.nameservice.NameService on Java 8, a java.net.InetAddress$NameService on Java 9+.
 */
public final class DNSNameServiceAccess extends Access {

    @KeepClassMember private static DNSNameServiceAccess access;

    public static void install(DNSNameServiceAccess access) {
        checkInstall(DNSNameServiceAccess.access, access);
        DNSNameServiceAccess.access = access;
    }

    public static DNSNameServiceAccess get() { return access; }

    private static final boolean IS_JAVA_8_MINUS = System.getProperty("java.specification.version").startsWith("1.");

    /**
     * Both interfaces are boot classes, so the name service's own (boot) loader resolves them.
     */
    final MegamorphicMethod<Object[]> lookupAllHostAddr =
            new MegamorphicMethod<Object[]>(BuiltInSelfTest.NET, null, IS_JAVA_8_MINUS ?
                    "sun/net/spi/nameservice/NameService.lookupAllHostAddr(Ljava/lang/String;)[Ljava/net/InetAddress;" :
                    "java/net/InetAddress$NameService.lookupAllHostAddr(Ljava/lang/String;)[Ljava/net/InetAddress;");

    public Object[] lookupAllHostAddr(Object nameService, String host) throws UnknownHostException {
        return lookupAllHostAddr.invoke(nameService, host);
    }
}
