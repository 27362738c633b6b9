package valvirel.core.access;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import valvirel.core.env.KeepClassMember;

public final class CollectionsAccess extends Access {

    @KeepClassMember private static CollectionsAccess access;

    public static void install(CollectionsAccess access) {
        checkInstall(CollectionsAccess.access, access);
        CollectionsAccess.access = access;
    }

    public static CollectionsAccess get() { return access; }

    public Object emptyMap() {
        return Collections.emptyMap();
    }

    public <T> Enumeration<T> emptyEnumeration() {
        return Collections.emptyEnumeration();
    }

    /**
     * Enumerates the array itself, not a copy; the elements must be of type T.
     */
    @SuppressWarnings("unchecked")
    public <T> Enumeration<T> enumerationFromArray(Object[] elements) {
        return Collections.enumeration((List<T>) Arrays.asList(elements));
    }

    /**
     * A read-only view of the map.
     */
    public Object unmodifiableMap(Object map) {
        return Collections.unmodifiableMap((Map<?, ?>) map);
    }
}
