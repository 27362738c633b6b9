package valvirel.core.armr.filesystem;

/**
 * Reads the path patterns of a rule.
 */
public interface PathPatternReader<T> {

    String[] getPathPatterns(T rule);
}
