package valvirel.core.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPv4 addresses as four bytes, host names and their text forms.
 */
public final class NetworkUtils {

    private static final int MAX_DOMAIN_NAME_LENGTH = 253;
    private static final int MAX_LABEL_LENGTH = 63;

    private NetworkUtils() {}

    public static String hostPortToString(String host, int port) {
        return host + ":" + port;
    }

    /**
     * Dotted decimal, each byte read unsigned: {127, 0, 0, 1} gives "127.0.0.1".
     */
    public static String ip4AddressToString(byte[] address) {
        return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
    }

    /**
     * The four bytes of a dotted decimal IPv4 address, or null when text is not one: each of the
     * four parts must be 1 to 3 digits with a value up to 255.
     */
    public static byte[] parseIP4Address(String text) {
        final String[] parts = StringUtils.split(text, '.');
        if (parts.length != 4) {
            return null;
        }
        final byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            final String part = parts[i];
            if (part.length() == 0 || part.length() > 3) {
                return null;
            }
            int value = 0;
            for (int j = 0; j < part.length(); j++) {
                final char c = part.charAt(j);
                if (c < '0' || c > '9') {
                    return null;
                }
                value = value * 10 + (c - '0');
            }
            if (value > 255) {
                return null;
            }
            address[i] = (byte) value;
        }
        return address;
    }

    public static boolean isValidIPv4Address(String text) {
        return parseIP4Address(text) != null;
    }

    /**
     * A host name as RFC 1123 allows it: at most 253 characters of dot-separated labels, each 1 to
     * 63 letters, digits or hyphens, not starting or ending with a hyphen.
     */
    public static boolean isValidDomainName(String name) {
        if (name.length() == 0 || name.length() > MAX_DOMAIN_NAME_LENGTH) {
            return false;
        }
        for (String label : StringUtils.split(name, '.')) {
            final int length = label.length();
            if (length == 0 || length > MAX_LABEL_LENGTH || label.charAt(0) == '-' || label.charAt(length - 1) == '-') {
                return false;
            }
            for (int i = 0; i < length; i++) {
                final char c = label.charAt(i);
                if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-')) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The first IPv4 address the host resolves to.
     *
     * @throws UnknownHostException when the host does not resolve, or has no IPv4 address
     */
    public static byte[] resolveIpAddressFromHost(String host) throws UnknownHostException {
        for (InetAddress address : InetAddress.getAllByName(host)) {
            if (address instanceof Inet4Address) {
                return address.getAddress();
            }
        }
        throw new UnknownHostException(host);
    }

    /**
     * The host name a reverse lookup gives for the address, or null when the lookup finds none.
     */
    public static String resolveIpToHostname(byte[] address) {
        try {
            final InetAddress inetAddress = InetAddress.getByAddress(address);
            final String hostName = inetAddress.getHostName();
            return hostName.equals(inetAddress.getHostAddress()) ? null : hostName;
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
