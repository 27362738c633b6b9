package valvirel.core.ai.configuration;

/**
 * The rules file the launcher writes (capability configuration.ruleFile): it tells of each new
 * content, e.g. rules the management console pushed.
 */
public interface RuleConfigurationFile {

   void addContentChangeListener(Runnable listener);
}
