package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

import java.util.EnumSet;

/**
 * The RuleType indicates the type of a {@link Rule}
 * Each type is associated with a {@link Category Category}.
 */
@Inaccessible
public enum RuleType {
    NETWORK_TCPTOSSL(Category.NETWORK),
    NETWORK_TLSUPGRADE(Category.NETWORK),
    XSS_HTML(Category.XSS),
    PATH_TRAVERSAL(Category.PATH),
    HEADER_SERVLET(Category.HEADER),
    DESERIAL_HARDEN(Category.DESERIAL);

    /**
     * values() builds a new array on every call; this one is shared, so callers must not modify
     * it.
     */
    public static final RuleType[] CACHED_VALUES = RuleType.values();
    
    /**
     * Only these two types are tainted; a new type that uses the tainted extensions must be added
     * here.
     */
    private static final EnumSet<RuleType> TAINTED_RULE_TYPES = EnumSet.of(RuleType.XSS_HTML, RuleType.PATH_TRAVERSAL);

    private final Category category;

    RuleType(Category category) {
        this.category = category;
    }
    
    /**
     * @return The category of which this Rule Type is a part of.
     */
    public Category getCategory() {
        return category;
    }

    /**
     * @return {@code true} if this rule ever makes use of the tainted extensions, 
     *         {@code false} otherwise. 
     */
    public boolean isTainted() {
        return TAINTED_RULE_TYPES.contains(this);
    }
}
