package valvirel.core.cache;

import java.util.HashMap;
import java.util.Locale;

import drlvm.unsafe.Inaccessible;

/**
 * Looks up values by host name. A name is found by its own entry first, then by the wildcard
 * entries of its parent domains, nearest first: "a.b.example.com" tries "a.b.example.com",
 * "*.b.example.com", "*.example.com" and "*.com". Names are compared in lower case.
 */
@Inaccessible
public final class FqdnLookupTable<T> {

    private final HashMap<String, T> values = new HashMap<String, T>();

    public T get(String name) {

        String key = name.toLowerCase(Locale.ROOT);
        T value = values.get(key);
        for (int dot = key.indexOf('.'); value == null && dot >= 0; dot = key.indexOf('.', dot + 1)) {
            value = values.get("*" + key.substring(dot));
        }
        return value;
    }

    public void put(String name, T value) {

        values.put(name.toLowerCase(Locale.ROOT), value);
    }

    public boolean isEmpty() {

        return values.isEmpty();
    }

    public void clear() {

        values.clear();
    }

    public Iterable<T> getValues() {

        return values.values();
    }

    @Override
    public boolean equals(Object o) {

        return o instanceof FqdnLookupTable && values.equals(((FqdnLookupTable<?>) o).values);
    }

    @Override
    public int hashCode() {

        return values.hashCode();
    }
}
