package valvirel.core.security.xml;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;

/**
 * An entity a DTD declares: its name, whether it is a parameter entity, and its replacement text
 * (the text without references, and the references it makes) or its external source.
 */
@Inaccessible
public final class Entity implements Externable {

    final String name;
    final boolean parameter;
    final XmlSource source;
    /**
     * The characters of the replacement text outside references, a character reference counting
     * as one.
     */
    final long literalLength;
    /**
     * The references of the replacement text in order, each "&name" or "%name".
     */
    final List<String> references = new ArrayList<String>();
    private final String declaration;

    Entity(String name, boolean parameter, String value, XmlSource source, String declaration) {
        this.name = name;
        this.parameter = parameter;
        this.source = source;
        this.declaration = declaration;
        long length = 0;
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                int end = value.indexOf(';', i);
                if ((c == '&' || c == '%') && end > i + 1) {
                    if (value.charAt(i + 1) == '#') {
                        length++;
                    } else {
                        references.add(value.substring(i, end));
                    }
                    i = end;
                } else {
                    length++;
                }
            }
        }
        this.literalLength = length;
    }

    @Override
    public XmlSource getSource() {
        return source;
    }

    /**
     * @return the declaration as written
     */
    @Override
    public String toString() {
        return declaration;
    }
}
