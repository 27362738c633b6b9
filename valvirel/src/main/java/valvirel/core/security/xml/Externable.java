package valvirel.core.security.xml;

/**
 * A part of an XML document that may come from outside it: the external subset of a DTD or an
 * entity.
 */
public interface Externable {

    XmlSource getSource();
}
