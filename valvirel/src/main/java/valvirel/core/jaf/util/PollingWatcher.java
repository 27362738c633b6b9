package valvirel.core.jaf.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

/**
 * Looks at the watched files every com.obnonex.rules.autoreload.interval seconds, on a daemon
 * thread, and reports a file that appeared, changed (its time or length) or disappeared since the
 * last look.
 */
abstract class PollingWatcher implements Watcher, Runnable {

    private final Set<FileEventListener> listeners;
    private Map<File, String> lastSeen;
    private volatile Thread thread;

    PollingWatcher(Set<FileEventListener> listeners) {
        this.listeners = listeners;
    }

    /**
     * The watched files that exist now.
     */
    abstract File[] listFiles();

    private Map<File, String> look() {
        Map<File, String> seen = new HashMap<File, String>();
        for (File file : listFiles()) {
            seen.put(file, file.lastModified() + "/" + file.length());
        }
        return seen;
    }

    @Override
    public synchronized void startWatching() {
        if (thread == null) {
            lastSeen = look();
            thread = new Thread(this, "Obnonex rules watcher");
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Override
    public synchronized void stopWatching() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    public void run() {
        long interval = Math.max(1, Flag.getIntOrZero("com.obnonex.rules.autoreload.interval")) * 1000L;
        while (thread == Thread.currentThread()) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
            try {
                Map<File, String> seen = look();
                Map<File, String> previous = new HashMap<File, String>(lastSeen);
                for (Map.Entry<File, String> entry : seen.entrySet()) {
                    String before = previous.remove(entry.getKey());
                    if (before == null) {
                        fire(entry.getKey(), WatchedFileEvent.CREATED);
                    } else if (!before.equals(entry.getValue())) {
                        fire(entry.getKey(), WatchedFileEvent.MODIFIED);
                    }
                }
                for (File deleted : previous.keySet()) {
                    fire(deleted, WatchedFileEvent.DELETED);
                }
                lastSeen = seen;
            } catch (Throwable t) {
                VMLog.info(LogCategory.RULES_UPDATER_SERVICE, t);
            }
        }
    }

    private void fire(File file, WatchedFileEvent event) {
        VMLog.debug(LogCategory.RULES_UPDATER_SERVICE, event + " " + file);
        for (FileEventListener listener : listeners) {
            listener.fileChanged(file, event);
        }
    }
}
