/*
 * Installs the recompiler as a Java agent on top of Instrumentation. init picks retransformation
 * or redefinition from a flag and what the JVM supports, and stores the choice in a static field
 * that enableTransformer and reloadAll read. start must run after init: it copies the consumer
 * arrays from the environment, adds trampolines, warms up on Runnable's bytes, registers a
 * transformer and then reloads every loaded class. Each class file the JVM hands over goes through
 * transformImpl. transformImpl filters the class, then passes it to recompileClass, which returns
 * rewritten bytes or null to leave the class unchanged.
 */
package valvirel.core.agent;

import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ClassWriterVisitor;
import valvirel.core.recompiler.FieldConsumer;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.ReentrantClass;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.recompiler.ReentrantQueue;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.ClassLoaderAccess;
import valvirel.core.utils.InstrumentationUtils;

final class AgentRecompiler extends Recompiler {

  @Override
  protected void init () {
    // The support check is made through reflection, so any lookup or invocation failure counts as
    // no retransform support and falls back to redefinition.
    boolean preferRetransform = Flag.getBoolean("com.obnonex.PreferRetransformClasses");
    if (preferRetransform) {
      try {
        Method isRetransformSupported =
          Instrumentation.class.getDeclaredMethod("isRetransformClassesSupported");
        Object isRetransformSupportedResult = isRetransformSupported.invoke(instAPI);
        preferRetransform = ((Boolean)isRetransformSupportedResult).booleanValue();
      } catch (final Exception e) {
        preferRetransform = false;
      }
    }
    // With neither mechanism available the agent cannot rewrite loaded classes at all, so startup
    // fails here.
    if (!preferRetransform && !instAPI.isRedefineClassesSupported()) {
      throw new UnsupportedOperationException(
        "Redefine classes is unsupported by this JVM");
    }
    AgentRecompiler.preferRetransform = preferRetransform;
  }

  /**
   * The consumer arrays are stored first because skipRecompileClass and the consumer getters read
   * them during warm-up and every later transform.
   */
  void start (AgentEnvironment env) {
    classConsumers = env.getClassConsumers();
    fieldConsumers = env.getFieldConsumers();
    methodConsumers = env.getMethodConsumers();
    env.addTrampolines();
    warmUp();
    enableTransformer();
    // Reloading only after the transformer is registered makes classes loaded before the agent
    // also pass through transformImpl.
    reloadAll(Recompiler.makeContainerForClasses(
      Arrays.asList(instAPI.getAllLoadedClasses())));
  }

  private void enableTransformer () {
    // On Java 6 and later the transformer is registered with the retransform capability matching
    // preferRetransform; Java 5 only supports redefinition.
    if (JREInfo.getHostInfo().isJava6Plus()) {
      ClassFileTransformer ft = preferRetransform
        ? new RetransformImpl()
        : new RedefineImpl();
      InstrumentationUtils.addTransformerJava6Plus(instAPI, ft, preferRetransform);
    } else {
      InstrumentationUtils.addTransformerJava5(instAPI, new RedefineImpl());
    }
  }

  AgentRecompiler (final Instrumentation instAPI) {
    super(instAPI);
  }

  private void warmUp () {
    final String className = "java/lang/Runnable";
    ClassFileInfo analysis = getBytecodeForClass(Runnable.class);
    if (analysis == null) {
      BuiltInSelfTest.RECOMPILER.failIfEnabled("warm-up class not found");
      return;
    }
    transformImpl(
      null, className, null, analysis.getBytesTrimmed(), false);
  }

  @Override
  public boolean useTypedHookSignatures () {
    return false;
  }

  @Override
  public boolean useInjectedMembers (String className) {
    // Only these two exact slash-separated class names get injected members; every other class
    // gets false.
    return "weblogic/servlet/internal/ServletOutputStreamImpl".equals(className)
      || "weblogic/servlet/jsp/JspWriterImpl".equals(className);
  }

  @Override
  protected ClassWriterVisitor makeClassWriter (
    final ReentrantClassVisitor consumer) {
    return new ClassWriterVisitor(consumer);
  }

  /**
   * Only classes passing isTransformableClass are retransformed, all in one call, and the
   * registered RetransformImpl does the actual rewriting. Any Throwable yields an empty set, even
   * if part of the work had already happened.
   */
  private Set<Class> retransformAll (Set<Class> classes) {
    try {
      Set<Class> result = makeContainerForClasses(classes.size());
      Iterator<Class> it = classes.iterator();
      while (it.hasNext()) {
        final Class cls = it.next();
        if (isTransformableClass(cls)) {
          result.add(cls);
        }
      }
      Class[] classArray = result.toArray(new Class[0]);
      InstrumentationUtils.retransformClasses(instAPI, classArray);
      return result;
    } catch (final Throwable ex) {
      BuiltInSelfTest.RECOMPILER.failIfEnabled(ex);
      return Collections.emptySet();
    }
  }

  /**
   * Each class's bytes are read back from its class resource; classes whose bytes cannot be read
   * or that no consumer wants are skipped and logged in debug mode. All definitions go to the JVM
   * in one redefineClasses call, and any Throwable yields an empty set.
   */
  private Set<Class> redefineAll (Set<Class> classes) {
    try {
      Set<Class> result = makeContainerForClasses(classes.size());
      Iterator<Class> redefinables = classes.iterator();
      ArrayList<ClassDefinition> redefines = new ArrayList<ClassDefinition>();
      while (redefinables.hasNext()) {
        final Class cls = redefinables.next();
        if (!isTransformableClass(cls)) {
          continue;
        }
        ClassDefinition cd = redefineOne(cls);
        if (cd != null) {
          result.add(cls);
          redefines.add(cd);
        } else {
          if (DebugOptions.isDebug()) {
            VMLog.info(LOG_CATEGORY, "Skipped " + cls);
          }
        }
      }
      ClassDefinition[] redefinesArray =
        redefines.toArray(new ClassDefinition[0]);
      // Redefining with the unchanged resource bytes makes the JVM pass them through the
      // registered RedefineImpl, which is where the rewrite happens.
      instAPI.redefineClasses(redefinesArray);
      return result;
    } catch (final Throwable ex) {
      BuiltInSelfTest.RECOMPILER.failIfEnabled(ex);
      return Collections.emptySet();
    }
  }

  @Override
  public Class[] getAllLoadedClasses () {
    return instAPI.getAllLoadedClasses();
  }

  @Override
  public ClassFileInfo getBytecodeForClass (final Class cls) {
    try {
      ClassLoader loader = cls.getClassLoader();
      String resourceName = cls.getName().replace('.', '/') + ".class";
      InputStream ins = loader != null
        ? loader.getResourceAsStream(resourceName)
        : ClassLoader.getSystemResourceAsStream(resourceName);
      if (ins == null) {
        return null;
      }
      // The buffer starts at available() and grows as needed; the loop stops at end of stream. If
      // fewer bytes arrive the array is trimmed: 4096 expected and 4000 read gives 4000 bytes.
      byte[] buffer = new byte[ins.available()];
      int offset = 0;
      while (true) {
        if (offset == buffer.length) {
          // Growing to twice the length plus one keeps the loop moving even when available()
          // returned 0: capacities go 0, 1, 3, 7, 15.
          byte[] larger = new byte[buffer.length * 2 + 1];
          System.arraycopy(buffer, 0, larger, 0, offset);
          buffer = larger;
        }
        int length = ins.read(buffer, offset, buffer.length - offset);
        if (length < 0) {
          break;
        }
        offset += length;
      }
      if (offset < buffer.length) {
        buffer = ArraysUtils.copyOf(buffer, offset);
      }
      ClassFileInfo info = new ClassFileInfo(buffer);
      return info.isCompatible(cls) ? info : null;
    } catch (final Throwable t) {
      BuiltInSelfTest.RECOMPILER.failIfEnabled(t);
      return null;
    }
  }

  /**
   * Returns null, so the class is skipped, when no compatible bytes exist or when no consumer
   * shows interest in the class.
   */
  private ClassDefinition redefineOne (Class cls) {
    ClassFileInfo info = getBytecodeForClass(cls);
    if (info != null && !skipRecompileClass(info)) {
      return new ClassDefinition(cls, info.getBytesTrimmed());
    } else {
      return null;
    }
  }

  @Override
  public void reloadAll (Set<Class> classes) {
    // A null or empty set does nothing, so no empty retransform or redefine call reaches the JVM.
    if (classes == null || classes.size() == 0) {
      return;
    }
    if (DebugOptions.isDebug()) {
      VMLog.info(LOG_CATEGORY, "Reloading " + classes);
    }
    Set<Class> reloaded = null;
    if (preferRetransform) {
      reloaded = retransformAll(classes);
    } else {
      reloaded = redefineAll(classes);
    }
    if (DebugOptions.isDebug()) {
      VMLog.info(LOG_CATEGORY, "Reloaded " + reloaded);
    }
  }

  /**
   * Blocks until agent startup has completed before filtering anything. A null return means the
   * class file is left as the JVM supplied it. cls is null when a class is loaded for the first
   * time, so that check applies only to retransform or redefine. After it come the
   * loader-and-bytes check and the consumer-interest check. The slash-separated internal name is
   * then converted to dotted form.
   */
  private byte[] transformImpl (
    final ClassLoader loader, final String className,
    final Class cls, final byte[] data, final boolean reload) {
    AgentEnvironment.waitForAgentStartup();
    if (className == null) {
      return null;
    }
    if (cls != null && !super.isTransformableClass(cls)) {
      return null;
    }
    ClassFileInfo analysis = new ClassFileInfo(data);
    if (!super.isTransformableClass(loader, analysis)) {
      return null;
    }
    if (skipRecompileClass(analysis)) {
      return null;
    }
    return recompileClass(
      loader, className.replace('/', '.'), cls, analysis);
  }

  /**
   * Catches every Throwable and returns null, so a failed rewrite leaves the class bytes unchanged
   * instead of reaching the JVM's transformer caller.
   */
  final class RetransformImpl implements ClassFileTransformer {
  
    public byte[] transform (
    final ClassLoader loader, final String className,
    final Class cls, final ProtectionDomain pd, final byte[] data) {
      try {
        return transformImpl(loader, className, cls, data, true);
      } catch (final Throwable ex) {
        BuiltInSelfTest.RECOMPILER.failIfEnabled(ex);
        return null;
      }
    }
  }

  final class RedefineImpl implements ClassFileTransformer {

    public byte[] transform (
      final ClassLoader loader, final String className,
      final Class cls, final ProtectionDomain pd, final byte[] data) {
      try {
        return transformImpl(loader, className, cls, data, false);
      } catch (final Throwable ex) {
        BuiltInSelfTest.RECOMPILER.failIfEnabled(ex);
        return null;
      }
    }
  }

  /**
   * A non-empty array is copied so callers cannot alter the stored consumers; a zero-length array
   * has no elements to alter and is returned as is.
   */
  @Override
  protected ClassConsumer[] getClassConsumers () {
    ClassConsumer[] consumers = classConsumers;
    if (consumers.length > 0) {
      consumers = ArraysUtils.copyOf(consumers, consumers.length);
    }
    return consumers;
  }

  @Override
  protected MethodConsumer[] getMethodConsumers () {
    MethodConsumer[] consumers = methodConsumers;
    if (consumers.length > 0) {
      consumers = ArraysUtils.copyOf(consumers, consumers.length);
    }
    return consumers;
  }

  @Override
  protected FieldConsumer[] getFieldConsumers () {
    FieldConsumer[] consumers = fieldConsumers;
    if (consumers.length > 0) {
      consumers = ArraysUtils.copyOf(consumers, consumers.length);
    }
    return consumers;
  }

  /**
   * Assigned once in start and read by skipRecompileClass and the consumer getters; they are null
   * until start runs.
   */
  private ClassConsumer[] classConsumers;
  private FieldConsumer[] fieldConsumers;
  private MethodConsumer[] methodConsumers;

  /**
   * Static, so it is shared by every instance; init sets it and enableTransformer and reloadAll
   * read it.
   */
  private static boolean preferRetransform;

  @Override
  public Class recompileAndDefineClass (
    ClassLoader loader, String name, ClassFileInfo info, boolean mustDups)
      throws Exception {
    // The class file is defined as given in the loader through ClassLoaderAccess; mustDups is not
    // consulted.
    return ClassLoaderAccess.defineClass(loader, name, info);
  }

  /**
   * Returns false, meaning recompile, as soon as any method, class or field consumer, checked in
   * that order, answers true from visitClass. Null entries are passed over. It returns true only
   * when no consumer claims the class. A Throwable also returns false, so the class still goes on
   * to recompilation.
   */
  private boolean skipRecompileClass (final ClassFileInfo analysis) {
    try {
      MethodConsumer[] methodConsumers = this.methodConsumers;
      for (int i = 0; i != methodConsumers.length; ++i) {
        MethodConsumer consumer = methodConsumers[i];
        if (consumer != null && consumer.visitClass(analysis)) {
          return false;
        }
      }
      ClassConsumer[] classConsumers = this.classConsumers;
      for (int i = 0; i != classConsumers.length; ++i) {
        ClassConsumer consumer = classConsumers[i];
        if (consumer != null && consumer.visitClass(analysis)) {
          return false;
        }
      }
      FieldConsumer[] fieldConsumers = this.fieldConsumers;
      for (int i = 0; i != fieldConsumers.length; ++i) {
        FieldConsumer consumer = fieldConsumers[i];
        if (consumer != null && consumer.visitClass(analysis)) {
          return false;
        }
      }
      return true;
    } catch (final Throwable ex) {
      BuiltInSelfTest.RECOMPILER.failIfEnabled(ex);
      return false;
    }
  }

  @Override
  public byte[] recompileClass (
    final ClassLoader loader, final String name,
    final Class cls, final ClassFileInfo analysis) {
    // Rewriting runs through the reentrant queue with a backend bound to the defining loader.
    // Rewritten bytes are returned only when code was actually modified, otherwise null keeps the
    // original class file.
    ReentrantClass consumer = ReentrantQueue.enqueueClass(
      this, new AgentClassLoaderBackend(this, loader),
      cls, name, analysis, false, false);
    if (consumer.isCodeModified()) {
      return consumer.getRecompiledClassFile();
    } else {
      return null;
    }
  }

  /**
   * This agent reports no injected fields or methods and returns plain reflective modifiers.
   */
  @Override
  public boolean isInjectedField (final Field field) {
    return false;
  }

  @Override
  public boolean isInjectedMethod (final Method method) {
    return false;
  }

  @Override
  public int getModifiers (final Method method) {
    return method.getModifiers();
  }
}
