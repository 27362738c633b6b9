package valvirel.core.access;

import java.util.Iterator;

import valvirel.core.env.KeepClassMember;

public final class IteratorAccess extends Access {

    @KeepClassMember private static IteratorAccess access;

    public static void install(IteratorAccess access) {
        checkInstall(IteratorAccess.access, access);
        IteratorAccess.access = access;
    }

    public static IteratorAccess get() { return access; }

    public boolean hasNext(Object iterator) {
        return ((Iterator<?>) iterator).hasNext();
    }

    public Object next(Object iterator) {
        return ((Iterator<?>) iterator).next();
    }
}
