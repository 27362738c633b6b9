package obnonex.connectivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Other names of the Web Portal host to try after a TLS failure: the same host with its "www."
 * prefix added or removed.
 */
public class AlternativeHostnameIterator implements Iterator<String> {
    private static final String WWW = "www.";

    private final Iterator<String> alternatives;

    public AlternativeHostnameIterator(final String host) {
        final List<String> names = new ArrayList<String>();
        if (host != null && !host.isEmpty()) {
            names.add(host.startsWith(WWW) ? host.substring(WWW.length()) : WWW + host);
        }
        alternatives = names.iterator();
    }

    public boolean hasNext() {
        return alternatives.hasNext();
    }

    public String next() {
        return alternatives.next();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
