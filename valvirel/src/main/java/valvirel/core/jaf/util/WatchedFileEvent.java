package valvirel.core.jaf.util;

public enum WatchedFileEvent {
    CREATED, MODIFIED, DELETED
}
