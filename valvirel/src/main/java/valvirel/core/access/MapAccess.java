package valvirel.core.access;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.env.KeepClassMember;

/**
 * java.util.Map calls on maps passed as Object, such as a request's parameter map.
 */
public final class MapAccess extends Access {

    @KeepClassMember private static MapAccess access;

    public static void install(MapAccess access) {
        checkInstall(MapAccess.access, access);
        MapAccess.access = access;
    }

    public static MapAccess get() { return access; }

    public boolean isEmpty(Object map) {
        return ((Map<?, ?>) map).isEmpty();
    }

    public int size(Object map) {
        return ((Map<?, ?>) map).size();
    }

    public Object newHashMap(int initialCapacity) {
        return new HashMap<Object, Object>(initialCapacity);
    }

    /**
     * An iterator over the map's Map.Entry objects; see IteratorAccess and MapEntryAccess.
     */
    public Object entrySetIterator(Object map) {
        return ((Map<?, ?>) map).entrySet().iterator();
    }

    @SuppressWarnings("unchecked")
    public void put(Object map, Object key, Object value) {
        ((Map<Object, Object>) map).put(key, value);
    }
}
