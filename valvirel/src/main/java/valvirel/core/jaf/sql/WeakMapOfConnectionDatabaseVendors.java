package valvirel.core.jaf.sql;

import drlvm.unsafe.Inaccessible;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The detected vendor of each connection, kept only as long as the connection itself.
 */
@Inaccessible
final class WeakMapOfConnectionDatabaseVendors {
    private final Map<Object, DatabaseVendor> vendors =
            Collections.synchronizedMap(new WeakHashMap<Object, DatabaseVendor>());

    void put(Object connection, DatabaseVendor vendor) {
        vendors.put(connection, vendor);
    }

    DatabaseVendor get(Object connection) {
        return vendors.get(connection);
    }
}
