package valvirel.core.agent;

import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;

/**
 * Passes the result of every <code>VM.latestUserDefinedLoader()</code> call (jdk.internal.misc on
 * Java 9+, sun.misc before) through
 * {@link valvirel.core.trampolines.LatestUserDefinedLoaderTrampoline#latestUserDefinedLoader}, so
 * the code resolving classes by it, such as ObjectInputStream, never gets a loader of the agent.
 */
public final class LatestUserDefinedLoaderConsumer extends MethodConsumer {

  private static final String NAME = "latestUserDefinedLoader";
  private static final String DESCRIPTOR = "()Ljava/lang/ClassLoader;";

  private static boolean isVM(String owner) {
    return "jdk/internal/misc/VM".equals(owner) || "sun/misc/VM".equals(owner);
  }

  @Override
  public boolean visitClass(ClassFileInfo info) {
    int count = info.getConstantPoolCount();
    for (int i = 1; i < count; ++i) {
      if (isVM(info.getMethodrefClass(i)) && NAME.equals(info.getMethodrefName(i))
          && DESCRIPTOR.equals(info.getMethodrefDescriptor(i))) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    if (opcode != Opcodes.INVOKESTATIC || !isVM(owner) || !NAME.equals(name) || !DESCRIPTOR.equals(desc)) {
      return false;
    }
    getInjector().visitMethodInsn(opcode, owner, name, desc, itf);
    getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, "valvirel/core/trampolines/LatestUserDefinedLoaderTrampoline",
        NAME, "(Ljava/lang/ClassLoader;)Ljava/lang/ClassLoader;", false);
    return true;
  }
}
