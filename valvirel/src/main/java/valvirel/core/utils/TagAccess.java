package valvirel.core.utils;

/**
 * Type of the deprecated Tag.accessType field; nothing reads or writes it.
 */
@Deprecated
public final class TagAccess {

    private TagAccess() {}
}
