package valvirel.core.agent;

import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;

/**
 * Rewrites <code>loader.loadClass(name)</code> calls on java.lang.ClassLoader into calls of
 * {@link valvirel.core.trampolines.LoadClassTrampoline#loadClass}, whose implementation decides
 * what the loader returns for the name.
 */
public final class LoadClassConsumer extends MethodConsumer {

  private static final String OWNER = "java/lang/ClassLoader";
  private static final String NAME = "loadClass";
  private static final String DESCRIPTOR = "(Ljava/lang/String;)Ljava/lang/Class;";

  @Override
  public boolean visitClass(ClassFileInfo info) {
    int count = info.getConstantPoolCount();
    for (int i = 1; i < count; ++i) {
      if (OWNER.equals(info.getMethodrefClass(i)) && NAME.equals(info.getMethodrefName(i))
          && DESCRIPTOR.equals(info.getMethodrefDescriptor(i))) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    if (opcode != Opcodes.INVOKEVIRTUAL || !OWNER.equals(owner) || !NAME.equals(name) || !DESCRIPTOR.equals(desc)) {
      return false;
    }
    // The receiver and the name stay on the stack as the trampoline's two arguments.
    getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, "valvirel/core/trampolines/LoadClassTrampoline", NAME,
        "(Ljava/lang/ClassLoader;Ljava/lang/String;)Ljava/lang/Class;", false);
    return true;
  }
}
