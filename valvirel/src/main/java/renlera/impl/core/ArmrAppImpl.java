package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.core.ArmrVersion;
import renlera.java.ArmrPrimitives;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An app read from a rules file. Apps are equal when their header text (the app line and its
 * metadata lines) and their rules are. Each app also keeps the values its patch code saves.
 */
public final class ArmrAppImpl implements ArmrApp {

    private final String header;
    private final ArmrString appName;
    private final ArmrInteger appVersion;
    private final ArmrVersion requiredVersion;
    private final ArmrMetadata metadata;
    private final List<ArmrRule> rules = new ArrayList<ArmrRule>();
    private final Map<String, Object> savedValues = Collections.synchronizedMap(new HashMap<String, Object>());

    public ArmrAppImpl(String header, ArmrString appName, ArmrInteger appVersion, ArmrVersion requiredVersion, ArmrMetadata metadata) {
        this.header = header;
        this.appName = appName;
        this.appVersion = appVersion;
        this.requiredVersion = requiredVersion;
        this.metadata = metadata;
    }

    public void addRule(ArmrRule rule) {
        rules.add(rule);
    }

    @Override
    public ArmrRuleIterator getRuleIterator() {
        return new ArmrRuleIterator() {
            private int next;

            @Override
            public ArmrBoolean hasNext() {
                return ArmrPrimitives.newArmrBoolean(next < rules.size());
            }

            @Override
            public ArmrRule next() {
                return rules.get(next++);
            }
        };
    }

    @Override
    public ArmrVersion getRequiredVersion() {
        return requiredVersion;
    }

    @Override
    public ArmrString getAppName() {
        return appName;
    }

    @Override
    public ArmrInteger getAppVersion() {
        return appVersion;
    }

    @Override
    public ArmrMetadata getMetadata() {
        return metadata;
    }

    /**
     * Keeps a value of the patch code of this app across calls.
     */
    public void saveValue(String key, Object value) {
        savedValues.put(key, value);
    }

    /**
     * The value last saved under the key, or null.
     */
    public Object restoreValue(String key) {
        return savedValues.get(key);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ArmrAppImpl && header.equals(((ArmrAppImpl) obj).header) && rules.equals(((ArmrAppImpl) obj).rules);
    }

    @Override
    public int hashCode() {
        return header.hashCode();
    }

    /**
     * The header text.
     */
    @Override
    public String toString() {
        return header;
    }
}
