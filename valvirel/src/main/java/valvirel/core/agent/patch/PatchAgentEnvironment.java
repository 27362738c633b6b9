package valvirel.core.agent.patch;

import java.lang.instrument.Instrumentation;
import java.util.EnumSet;

import renlera.api.core.ArmrRule;
import renlera.api.patch.ArmrPatch;

import valvirel.core.agent.AgentEnvironment;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.Consumer;
import valvirel.core.recompiler.FieldConsumer;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodHookConsumer;
import valvirel.core.tainting.TaintSource;

/**
 * The PATCH product (<code>com.obnonex.AgentEnvironment=patch</code>): patch rules only, so no
 * taint tracking and no hooks beyond the agent's own. SecureAgentEnvironment builds on it.
 */
public class PatchAgentEnvironment extends AgentEnvironment {

    private static final String LABEL = "patch";

    public PatchAgentEnvironment(Instrumentation instrumentationAPI) {
        super(instrumentationAPI);
    }

    @Override
    public String getAgentLabel() {
        return LABEL;
    }

    @Override
    public boolean supportsArmrRule(ArmrRule rule) {
        return rule instanceof ArmrPatch;
    }

    /**
     * Nothing is tainted in this environment.
     */
    @Override
    public void setTaintingEnabled(EnumSet<TaintSource> sources) {
    }

    @Override
    public void setTaintingDisabled(EnumSet<TaintSource> sources) {
    }

    @Override
    protected RuleFactory createRuleFactory() {
        return new RuleFactory();
    }

    @Override
    protected ClassConsumer[] getClassConsumers() {
        return new ClassConsumer[0];
    }

    @Override
    protected FieldConsumer[] getFieldConsumers() {
        return new FieldConsumer[0];
    }

    @Override
    protected MethodConsumer[] getMethodConsumers() {
        return new MethodConsumer[] {
                (MethodConsumer) Consumer.load(MethodHookConsumer.class),
                getLoadClassConsumer(),
                getLatestUserDefinedLoaderConsumer(),
                getPatchRuleConsumer()
        };
    }

    @Override
    public String toString() {
        return getAgentLabel() + " agent environment";
    }
}
