package valvirel.core.security.xml;

import drlvm.unsafe.Inaccessible;

/**
 * Where a part of an XML document comes from: the document itself, or the URI of its system
 * identifier.
 */
@Inaccessible
public final class XmlSource {

    static final XmlSource INTERNAL = new XmlSource(null);

    private final String uri;

    XmlSource(String uri) {
        this.uri = uri;
    }

    public boolean isExternal() {
        return uri != null;
    }

    /**
     * @return the system identifier as written, null for the document itself
     */
    public String getUri() {
        return uri;
    }
}
