/*
 * Watches the rules file and, when configured, the rules directory, and asks the RuleWatcher to
 * refresh the rules when a watched file is created, modified or deleted. start builds one watcher
 * per location, registers this service as its only listener and starts it. stop stops and discards
 * the watchers, so start can be called again. Each event triggers a full refresh rather than an
 * incremental update.
 */
package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.jaf.util.DirWatcher;
import valvirel.core.jaf.util.FileEventListener;
import valvirel.core.jaf.util.SingleFileWatcher;
import valvirel.core.jaf.util.WatchedFileEvent;
import valvirel.core.jaf.util.Watcher;

@Inaccessible
public class RulesUpdaterService implements FileEventListener {

    /**
     * The firewall's refreshRules catches every Throwable, so a bad rules file does not escape
     * into the watcher callback.
     */
    interface RuleWatcher {
        File getRulesFile();
        RulesDir getRulesDir();
        void refreshRules();
    }

    private final RuleWatcher ruleWatcher;

    /**
     * Holds the watchers started by start and is emptied by stop.
     */
    private final Set<Watcher> watchers = new HashSet<Watcher>();

    public RulesUpdaterService(RuleWatcher ruleWatcher) {
        this.ruleWatcher = ruleWatcher;
    }

    @Override
    public void fileChanged(File file, WatchedFileEvent event) {
        // Any other event kind is ignored.
        if (event == WatchedFileEvent.CREATED || 
            event == WatchedFileEvent.MODIFIED || 
            event == WatchedFileEvent.DELETED) {
            refreshRulesSilently();
        }
    }

    /**
     * Starts watching the rules file and, if one is configured, the rules
     * directory.
     */
    public void start() {
        watchers.add(new SingleFileWatcher(new HashSet<FileEventListener>(Arrays.asList(this)), ruleWatcher.getRulesFile()));
        RulesDir rulesDir = ruleWatcher.getRulesDir();
        // A null rulesDir means none is configured or its setup is invalid.
        if (rulesDir != null) {
            // The directory watcher applies the valid ARMR file filter, so changes to other files
            // do not trigger a refresh.
            watchers.add(new DirWatcher(new HashSet<FileEventListener>(Arrays.asList(this)), rulesDir.getDir(),
                    DirWatcher.VALID_ARMR_FILES_FILTER));
        }
        for (Watcher watcher : watchers) {
            watcher.startWatching();
        }
    }
    
    
    public void stop() {
        cleanUpWatchers();
    }

    private void cleanUpWatchers() {
        for (Watcher fileWatcher : watchers) {
            fileWatcher.stopWatching();
        }
        watchers.clear();
    }

    protected void refreshRulesSilently() {
        ruleWatcher.refreshRules();
    }
}
