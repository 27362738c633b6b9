package valvirel.core.jaf.util;

/**
 * Watches files and tells its listeners of their changes.
 */
public interface Watcher {

    void startWatching();

    void stopWatching();
}
