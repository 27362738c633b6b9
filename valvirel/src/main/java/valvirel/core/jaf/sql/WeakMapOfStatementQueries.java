package valvirel.core.jaf.sql;

import drlvm.unsafe.Inaccessible;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The tainted query of each statement, kept only as long as the statement itself.
 */
@Inaccessible
final class WeakMapOfStatementQueries {
    private final Map<Object, String> queries = Collections.synchronizedMap(new WeakHashMap<Object, String>());

    void put(Object statement, String query) {
        queries.put(statement, query);
    }

    String get(Object statement) {
        return queries.get(statement);
    }
}
