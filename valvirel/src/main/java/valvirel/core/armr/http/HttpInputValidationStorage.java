package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;

import drlvm.unsafe.Inaccessible;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.armr.http.HttpArmrRuleReader.ValidationType;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.utils.URIUtils;

/**
 * The input validation rules, as targets by input type, URI pattern and input name. A rule
 * without URIs applies to every URI, one without names to every input of its type (header names
 * ignore case). The stages of all rules for the same target run in one pipeline, made by commit.
 */
@Inaccessible
final class HttpInputValidationStorage extends ArmrRuleStorage<ArmrHttp> {

    private static final String ANY_NAME = "";

    private final EnumMap<ValidationType, UriPatternTable<Map<String, InputValidationTarget>>> targets =
            new EnumMap<ValidationType, UriPatternTable<Map<String, InputValidationTarget>>>(ValidationType.class);

    HttpInputValidationStorage(ArmrLogger logger) {
        super(logger);
    }

    @Override
    public boolean addRule(ArmrHttp rule) {
        ValidationType type = HttpArmrRuleReader.getValidationType(rule);
        if (type == null) {
            logger.logRuleLinkError(rule, "the input validation rule names no input to validate");
            return false;
        }
        String[] names = ArmrRuleReader.toStringArray(rule.getInputValidation().getInputNames());
        if (names.length == 0 || type == ValidationType.METHOD) {
            names = new String[] { ANY_NAME };
        }
        String[] uris = ArmrRuleReader.toStringArray(rule.getUriValues());
        if (uris.length == 0) {
            uris = new String[] { URIUtils.ARMR_WILDCARD };
        }
        Map<String, PipelineStage[]> stages = new HashMap<String, PipelineStage[]>();
        for (String name : names) {
            stages.put(name, HttpValidationStageFactory.createValidationStages(rule, name, logger));
            if (stages.get(name).length == 0) {
                logger.logRuleLinkError(rule, "the input validation rule has no matcher and no regex");
                return false;
            }
        }
        UriPatternTable<Map<String, InputValidationTarget>> table = targets.get(type);
        if (table == null) {
            table = new UriPatternTable<Map<String, InputValidationTarget>>();
            targets.put(type, table);
        }
        for (String uri : uris) {
            Map<String, InputValidationTarget> byName = new HashMap<String, InputValidationTarget>();
            Map<String, InputValidationTarget> existing = table.put(uri, byName);
            if (existing != null) {
                byName = existing;
            }
            for (String name : names) {
                String key = type == ValidationType.HEADER ? name.toLowerCase() : name;
                InputValidationTarget target = byName.get(key);
                if (target == null) {
                    target = new InputValidationTarget(uri, key);
                    byName.put(key, target);
                }
                target.addValidationStages(stages.get(name));
            }
        }
        return true;
    }

    private InputValidationTarget getTarget(ValidationType type, String uri, String name) {
        UriPatternTable<Map<String, InputValidationTarget>> table = targets.get(type);
        Map<String, InputValidationTarget> byName = table == null ? null : table.get(uri);
        if (byName == null) {
            return null;
        }
        InputValidationTarget target = byName.get(name);
        return target != null ? target : byName.get(ANY_NAME);
    }

    InputValidationTarget getTargetForParameter(String uri, String name) {
        return getTarget(ValidationType.PARAMETER, uri, name);
    }

    InputValidationTarget getTargetForCookie(String uri, String name) {
        return getTarget(ValidationType.COOKIE, uri, name);
    }

    InputValidationTarget getTargetForHeader(String uri, String name) {
        return getTarget(ValidationType.HEADER, uri, name.toLowerCase());
    }

    InputValidationTarget getTargetForMethod(String uri) {
        return getTarget(ValidationType.METHOD, uri, ANY_NAME);
    }

    boolean hasInputValidationRules() {
        return targets.containsKey(ValidationType.PARAMETER) || targets.containsKey(ValidationType.HEADER)
               || targets.containsKey(ValidationType.COOKIE);
    }

    boolean hasMethodValidationRules() {
        return targets.containsKey(ValidationType.METHOD);
    }

    @Override
    public boolean isEmpty() {
        return targets.isEmpty();
    }

    void commit() {
        for (UriPatternTable<Map<String, InputValidationTarget>> table : targets.values()) {
            for (Map<String, InputValidationTarget> byName : table.values()) {
                for (InputValidationTarget target : byName.values()) {
                    target.commit();
                }
            }
        }
    }

    void clearRules() {
        targets.clear();
    }
}
