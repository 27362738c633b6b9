package valvirel.core.utils;

/**
 * A JRE class named in internal form, such as "java/util/Collections$UnmodifiableMap", resolved
 * against the bootstrap loader, for types that are not public.
 */
public final class ObjectAccess {

    private final Class<?> type;

    public ObjectAccess(String internalName) {
        Class<?> found;
        try {
            found = Class.forName(internalName.replace('/', '.'), false, null);
        } catch (ClassNotFoundException e) {
            found = null;
        }
        this.type = found;
    }

    /**
     * The class, or null when this JRE has none of that name.
     */
    public Class<?> getType() {
        return type;
    }
}
