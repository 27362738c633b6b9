package valvirel.core.agent.secure;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import renlera.api.core.ArmrRule;

import valvirel.core.agent.patch.PatchAgentEnvironment;
import valvirel.core.apip.spring.boot.discovery.SpringBootApplicationStartTrampolineImpl;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.UserOptions;
import valvirel.core.deserial.DeserialTrampolineImpl;
import valvirel.core.deserial.XmlDecoderTrampolineImpl;
import valvirel.core.dns.CommonDNSLookupTrampolineImpl;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.jaf.FileSystemTrampolineImpl;
import valvirel.core.jaf.NativeLibraryTrampolineImpl;
import valvirel.core.jaf.ProcessTrampolineImpl;
import valvirel.core.jaf.socket.SocketTrampolineImpl;
import valvirel.core.jaf.sql.SQLTrampolineImpl;
import valvirel.core.recompiler.Consumer;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.security.xml.XmlParserTrampolineImpl;
import valvirel.core.servlet.ServletTrampolineImpl;
import valvirel.core.tainting.CommonStringBufferTrampolineImpl;
import valvirel.core.tainting.CommonStringBuilderTrampolineImpl;
import valvirel.core.tainting.CommonStringConstructorTrampolineImpl;
import valvirel.core.tainting.CommonStringTrampolineImpl;
import valvirel.core.tainting.CommonURLCoderTrampolineImpl;
import valvirel.core.tainting.JDKTaintPropagationTrampolineImpl;
import valvirel.core.tainting.StringConcatFactoryConsumer;
import valvirel.core.tainting.StringConcatFactoryTrampolineImpl;
import valvirel.core.tainting.StringConstructorConsumer;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintTrampolineImpl;
import valvirel.core.tainting.TestStringBufferTrampolineImpl;
import valvirel.core.tainting.TestStringBuilderTrampolineImpl;
import valvirel.core.tainting.TestStringTrampolineImpl;
import valvirel.core.utils.ThrowableUtils;

/**
 * The SECURE product (<code>com.obnonex.AgentEnvironment=secure</code>, the default): every ARMR
 * rule type, with taint tracking and the hooks of all protections.
 */
public final class SecureAgentEnvironment extends PatchAgentEnvironment {

    public SecureAgentEnvironment(Instrumentation instrumentationAPI) {
        super(instrumentationAPI);
    }

    @Override
    public String getAgentLabel() {
        return UserOptions.AGENT_ENVIRONMENT_SECURE;
    }

    @Override
    public boolean supportsArmrRule(ArmrRule rule) {
        return true;
    }

    @Override
    public void setTaintingEnabled(EnumSet<TaintSource> sources) {
        TaintBackend.setTaintingEnabled(sources);
    }

    @Override
    public void setTaintingDisabled(EnumSet<TaintSource> sources) {
        TaintBackend.setTaintingDisabled(sources);
    }

    /**
     * The agent's own hooks and the patch rules' (PatchAgentEnvironment), then the string hooks of
     * taint tracking.
     */
    @Override
    protected MethodConsumer[] getMethodConsumers() {
        List<MethodConsumer> consumers = new ArrayList<MethodConsumer>(Arrays.asList(super.getMethodConsumers()));
        consumers.add((MethodConsumer) Consumer.load(StringConstructorConsumer.class));
        consumers.add((MethodConsumer) Consumer.load(StringConcatFactoryConsumer.class));
        return consumers.toArray(new MethodConsumer[0]);
    }

    @Override
    protected void addTrampolines() {
        super.addTrampolines();
        addTaintingTrampolines();
        TrampolineLoader.addRecompilerHooks(new SpringBootApplicationStartTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new SQLTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new FileSystemTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new ProcessTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new NativeLibraryTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new SocketTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new CommonDNSLookupTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new ServletTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new DeserialTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new XmlDecoderTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new XmlParserTrampolineImpl());
    }

    /**
     * Taint tracking: the JDK string classes are prepared first; with the TAINTING self-test on,
     * the taint engine checks itself and the string trampolines are cross-checked against the JDK,
     * their test implementations being constructed before the ones they test.
     */
    private void addTaintingTrampolines() {
        TaintTrampolineImpl taint = null;
        try {
            taint = TaintTrampolineImpl.initialize(getInstrumentation());
        } catch (Exception e) {
            ThrowableUtils.rethrowAsUncheckedException(e);
        }
        if (BuiltInSelfTest.TAINTING.isEnabled()) {
            taint.runSelfTests();
            new TestStringTrampolineImpl();
            new TestStringBuilderTrampolineImpl();
            new TestStringBufferTrampolineImpl();
        }
        TrampolineLoader.addRecompilerHooks(taint);
        TrampolineLoader.addRecompilerHooks(new CommonStringTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new CommonStringBuilderTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new CommonStringBufferTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new CommonStringConstructorTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new CommonURLCoderTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new JDKTaintPropagationTrampolineImpl());
        if (JREInfo.getHostInfo().isJava9Plus()) {
            TrampolineLoader.addRecompilerHooks(new StringConcatFactoryTrampolineImpl());
        }
    }
}
