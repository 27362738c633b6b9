package valvirel.core.utils;

/**
 * Where an ARMR URI pattern has its wildcard '*'. Only a wildcard at the start or the end of the
 * pattern counts; one inside it is a plain character.
 */
public enum UriWildcardLocation {
    /** No wildcard: the pattern names one path. */
    NONE,
    /** Only wildcards, such as "*": every path. */
    WILDCARD_ONLY,
    /** "*.jsp": paths ending with the rest. */
    START,
    /** "/admin/*": paths starting with the rest. */
    END,
    /** "*&#47;admin/*": paths containing the rest. */
    START_AND_END
}
