package valvirel.core.utils;

import java.util.Collections;
import java.util.Iterator;

public final class CollectionsUtils {

    private CollectionsUtils() {}

    public static <T> Iterator<T> emptyIterator() {
        return Collections.<T>emptyIterator();
    }
}
