package renlera.api.core;

import org.junit.jupiter.api.Test;
import renlera.api.ArmrBoolean;
import renlera.java.parser.FileArmrAppReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static valvirel.core.armr.ArmrRulePriority.ACTION_AND_SEVERITY;
import static valvirel.core.armr.ArmrRulePriority.ALLOW_OR_MOST_RESTRICTIVE;

/**
 * A holder of rule r1 replaces it with r2 when hasHigerPriority(r1, r2): allow wins, else the
 * most restrictive action, then the most severe.
 */
class RulePrecedenceTest {

    /**
     * Library rules with the given actions, in order.
     */
    private static List<ArmrActionableRule> rules(String... actions) throws Exception {
        File file = File.createTempFile("precedence", ".armr");
        file.deleteOnExit();
        List<String> lines = new ArrayList<String>(Arrays.asList("app \"a\" version 1 armr 2.8"));
        for (String action : actions) {
            lines.addAll(Arrays.asList("rule library \"" + action + "\"", "action " + action, "end"));
        }
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        List<ArmrActionableRule> rules = new ArrayList<ArmrActionableRule>();
        for (ArmrRuleIterator it = new FileArmrAppReader(Arrays.asList(file)).readApps().iterator().next().getRuleIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
            rules.add((ArmrActionableRule) it.next());
        }
        return rules;
    }

    @Test
    void allowWinsElseTheMostRestrictive() throws Exception {
        List<ArmrActionableRule> r = rules("allow", "protect", "detect");
        assertEquals(Arrays.asList(false, false, true, true, false, true),
                Arrays.asList(ALLOW_OR_MOST_RESTRICTIVE.hasHigerPriority(r.get(0), r.get(1)),
                        ALLOW_OR_MOST_RESTRICTIVE.hasHigerPriority(r.get(0), r.get(2)),
                        ALLOW_OR_MOST_RESTRICTIVE.hasHigerPriority(r.get(1), r.get(0)),
                        ALLOW_OR_MOST_RESTRICTIVE.hasHigerPriority(r.get(2), r.get(0)),
                        ALLOW_OR_MOST_RESTRICTIVE.hasHigerPriority(r.get(1), r.get(2)),
                        ALLOW_OR_MOST_RESTRICTIVE.hasHigerPriority(r.get(2), r.get(1))));
    }

    @Test
    void actionThenTheMostSevere() throws Exception {
        List<ArmrActionableRule> r = rules("protect severity low", "protect severity very-high", "detect severity very-high", "allow");
        assertEquals(Arrays.asList(true, false, false, true, false, true),
                Arrays.asList(ACTION_AND_SEVERITY.hasHigerPriority(r.get(0), r.get(1)),
                        ACTION_AND_SEVERITY.hasHigerPriority(r.get(1), r.get(0)),
                        ACTION_AND_SEVERITY.hasHigerPriority(r.get(1), r.get(1)),
                        ACTION_AND_SEVERITY.hasHigerPriority(r.get(2), r.get(0)),
                        ACTION_AND_SEVERITY.hasHigerPriority(r.get(0), r.get(2)),
                        ACTION_AND_SEVERITY.hasHigerPriority(r.get(0), r.get(3))));
    }
}
