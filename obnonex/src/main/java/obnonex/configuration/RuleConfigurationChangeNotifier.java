package obnonex.configuration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the core that the rules file changed (the capability configuration.ruleFile).
 */
public class RuleConfigurationChangeNotifier {

    private final List<Runnable> contentChangeListeners = new CopyOnWriteArrayList<Runnable>();

    public void addContentChangeListener(final Runnable listener) {
        contentChangeListeners.add(listener);
    }

    public void notifyRulesChange() {
        for (Runnable listener : contentChangeListeners) {
            listener.run();
        }
    }
}
