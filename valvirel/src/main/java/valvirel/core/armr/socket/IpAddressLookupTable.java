package valvirel.core.armr.socket;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeMap;

/**
 * An exact IP-address search engine for looking up elements of type T by an IP address.
 * Implemented using a TreeMap, of worst performance O(log(n)), with n = number of stored IPs.
 * <p/>
 * The IP addresses are of type byte[].
 * @param <T> type of the stored elements.
 */
class IpAddressLookupTable<T> {
    private final TreeMap<byte[], T> values =
            new TreeMap<byte[], T>(new ExactIp4AddressComparator());

    private static final int IP4_BYTES_ARRAY_LENGTH = 4;

    /**
     * Compares only the first four bytes, so keys must be at least 4 bytes long. The bytes are
     * signed, so 192 (-64) sorts below 10. This order is consistent, which is all exact lookup
     * needs.
     */
    private class ExactIp4AddressComparator implements Comparator<byte[]> {
        @Override
        public int compare(byte[] bytes1, byte[] bytes2) {
            for (int i = 0; i < IP4_BYTES_ARRAY_LENGTH; i++) {
                int difference = bytes1[i] - bytes2[i];
                if (difference != 0) {
                    return difference;
                }
            }
            return 0;
        }
    }

    T get(byte[] key) {
        // Matches by octet content, not array identity, so a freshly parsed array finds an entry
        // stored under another array.
        return this.values.get(key);
    }

    void put(byte[] key, T element) {
        this.values.put(key, element);
    }

    Collection<T> getValues() {
        return this.values.values();
    }
}
