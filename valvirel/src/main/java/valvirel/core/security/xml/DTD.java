package valvirel.core.security.xml;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The document type declaration of an XML document: its external subset and the entities its
 * internal subset declares, with what each expands to. Nothing is fetched: an external entity
 * expands to nothing.
 */
@Inaccessible
public final class DTD implements Externable {

    /**
     * What an entity expands to: the length of the text and how many times each entity is
     * resolved on the way. Both saturate at Long.MAX_VALUE.
     */
    static final class Expansion {
        long length;
        final Map<Entity, Long> references = new LinkedHashMap<Entity, Long>();

        void add(Entity entity, long count) {
            Long old = references.get(entity);
            references.put(entity, sum(old == null ? 0 : old, count));
        }
    }

    /**
     * The expansion of an entity that reaches itself.
     */
    private static final Expansion CIRCULAR = new Expansion();

    private final String declaration;
    private final XmlSource source;
    /**
     * The first declaration of a name binds it.
     */
    private final Map<String, Entity> generalEntities = new LinkedHashMap<String, Entity>();
    private final Map<String, Entity> parameterEntities = new LinkedHashMap<String, Entity>();
    private final Map<Entity, Expansion> expansions = new HashMap<Entity, Expansion>();
    private final Set<Entity> expanding = new HashSet<Entity>();

    private DTD(String declaration, XmlSource source) {
        this.declaration = declaration;
        this.source = source;
    }

    @Override
    public XmlSource getSource() {
        return source;
    }

    /**
     * @return true when the entity's expansion reaches an entity being expanded, so it never ends
     */
    public boolean isCircularEntity(Entity entity) {
        return expansion(entity) == CIRCULAR;
    }

    boolean hasGeneralEntities() {
        return !generalEntities.isEmpty();
    }

    Entity getGeneralEntity(String name) {
        return generalEntities.get(name);
    }

    /**
     * @return the entities in the order declared, general ones first
     */
    List<Entity> getEntities() {
        List<Entity> entities = new ArrayList<Entity>(generalEntities.values());
        entities.addAll(parameterEntities.values());
        return entities;
    }

    Expansion expansion(Entity entity) {
        Expansion expansion = expansions.get(entity);
        if (expansion != null) {
            return expansion;
        }
        if (!expanding.add(entity)) {
            return CIRCULAR;
        }
        expansion = new Expansion();
        expansion.length = entity.literalLength;
        for (String reference : entity.references) {
            Entity referenced = (reference.charAt(0) == '&' ? generalEntities : parameterEntities)
                    .get(reference.substring(1));
            if (referenced == null) {
                continue;
            }
            Expansion nested = expansion(referenced);
            if (nested == CIRCULAR) {
                expansion = CIRCULAR;
                break;
            }
            expansion.length = sum(expansion.length, nested.length);
            expansion.add(referenced, 1);
            for (Map.Entry<Entity, Long> count : nested.references.entrySet()) {
                expansion.add(count.getKey(), count.getValue());
            }
        }
        expanding.remove(entity);
        expansions.put(entity, expansion);
        return expansion;
    }

    static long sum(long a, long b) {
        return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
    }

    /**
     * @return the declaration up to its internal subset, as written
     */
    @Override
    public String toString() {
        return declaration;
    }

    /**
     * Reads a document type declaration, from "&lt;!DOCTYPE" to its closing '&gt;'. What cannot be
     * read is skipped.
     */
    static DTD parse(String text) {
        Cursor cursor = new Cursor(text);
        cursor.pos = "<!DOCTYPE".length();
        cursor.spaces();
        cursor.name();
        cursor.spaces();
        String uri = cursor.externalId();
        cursor.spaces();
        DTD dtd = new DTD(text.substring(0, cursor.pos), new XmlSource(uri));
        if (cursor.at("[")) {
            cursor.pos++;
            dtd.readSubset(cursor);
        }
        return dtd;
    }

    private void readSubset(Cursor cursor) {
        while (cursor.pos < cursor.text.length()) {
            cursor.spaces();
            if (cursor.at("]")) {
                return;
            } else if (cursor.at("<!--")) {
                cursor.skipPast("-->");
            } else if (cursor.at("<?")) {
                cursor.skipPast("?>");
            } else if (cursor.at("<!ENTITY")) {
                readEntity(cursor);
            } else if (cursor.at("<!")) {
                cursor.skipDeclaration();
            } else {
                cursor.pos++;
            }
        }
    }

    private void readEntity(Cursor cursor) {
        int start = cursor.pos;
        cursor.pos += "<!ENTITY".length();
        cursor.spaces();
        boolean parameter = cursor.at("%");
        if (parameter) {
            cursor.pos++;
            cursor.spaces();
        }
        String name = cursor.name();
        cursor.spaces();
        String value = null;
        String uri = null;
        if (cursor.at("\"") || cursor.at("'")) {
            value = cursor.quoted();
        } else {
            uri = cursor.externalId();
        }
        cursor.skipDeclaration();
        Map<String, Entity> entities = parameter ? parameterEntities : generalEntities;
        if (!name.isEmpty() && !entities.containsKey(name)) {
            entities.put(name, new Entity(name, parameter, value, new XmlSource(uri),
                    cursor.text.substring(start, cursor.pos)));
        }
    }

    /**
     * A position in the text of a declaration.
     */
    private static final class Cursor {
        final String text;
        int pos;

        Cursor(String text) {
            this.text = text;
        }

        boolean at(String s) {
            return text.startsWith(s, pos);
        }

        void spaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        String name() {
            int start = pos;
            while (pos < text.length() && XxeIOCheck.isNameChar(text.charAt(pos))) {
                pos++;
            }
            return text.substring(start, pos);
        }

        /**
         * @return the quoted text here without its quotes, "" when there is none
         */
        String quoted() {
            if (!at("\"") && !at("'")) {
                return "";
            }
            int end = text.indexOf(text.charAt(pos), pos + 1);
            end = end < 0 ? text.length() : end;
            String quoted = text.substring(pos + 1, end);
            pos = Math.min(end + 1, text.length());
            return quoted;
        }

        /**
         * @return the system identifier of "SYSTEM uri" or "PUBLIC id uri", null when there is none
         */
        String externalId() {
            boolean system = at("SYSTEM");
            if (!system && !at("PUBLIC")) {
                return null;
            }
            pos += 6;
            spaces();
            if (!system) {
                quoted();
                spaces();
            }
            return quoted();
        }

        void skipPast(String end) {
            int at = text.indexOf(end, pos);
            pos = at < 0 ? text.length() : at + end.length();
        }

        /**
         * Skips to after the '&gt;' that ends the declaration, passing over quoted text.
         */
        void skipDeclaration() {
            while (pos < text.length() && text.charAt(pos) != '>') {
                if (at("\"") || at("'")) {
                    quoted();
                } else {
                    pos++;
                }
            }
            pos = Math.min(pos + 1, text.length());
        }
    }
}
