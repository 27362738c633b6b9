package valvirel.core.agent;

import java.lang.reflect.Method;
import java.util.Arrays;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.utils.ClassLoaderAccess;

/**
 * The recompiler's reference to an application class loader (null for the bootstrap loader) while
 * one of its classes is transformed.
 */
final class AgentClassLoaderBackend implements ClassLoaderReference {

  private static Method findLoadedClass;

  private final AgentRecompiler recompiler;
  private final ClassLoader loader;

  AgentClassLoaderBackend(AgentRecompiler recompiler, ClassLoader loader) {
    this.recompiler = recompiler;
    this.loader = loader;
  }

  ClassLoader getClassLoader() {
    return loader;
  }

  public Class loadGuestClass(String name, boolean resolve) throws ClassNotFoundException {
    return Class.forName(name, false, loader);
  }

  public Recompiler getRecompiler() {
    return recompiler;
  }

  public Class<?> defineProcessedGuestClass(String name, byte[] b, int off, int len, MemberInfo originalMemberInfo)
      throws ClassFormatError {
    try {
      return ClassLoaderAccess.defineClass(loader, name, new ClassFileInfo(Arrays.copyOfRange(b, off, off + len)));
    } catch (Exception e) {
      throw BuiltInSelfTest.CLASSLOADING.failIfEnabledWithThrow(e);
    }
  }

  /**
   * As the JVM rules: only the bootstrap and platform loaders may define classes of the java.*
   * packages.
   */
  public String isDisallowedClass(String className) {
    if (loader == null || loader == ClassLoader.getSystemClassLoader().getParent() || !className.startsWith("java.")) {
      return null;
    }
    return className.substring(0, className.lastIndexOf('.'));
  }

  public Class findLoadedGuestClass(String name) {
    if (loader == null) {
      return null;
    }
    try {
      if (findLoadedClass == null) {
        Method m = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
        m.setAccessible(true);
        findLoadedClass = m;
      }
      return (Class) findLoadedClass.invoke(loader, name);
    } catch (Exception e) {
      throw BuiltInSelfTest.CLASSLOADING.failIfEnabledWithThrow(e);
    }
  }

  @Override
  public String toString() {
    return String.valueOf(loader);
  }
}
