/*
 * Finds the loader to treat as the latest user-defined one. A loader that is not the runtime's own
 * is returned directly. For the runtime's own loader, the code walks the current call stack from
 * the innermost frame and returns the first class loader that is not bootstrap, not the runtime's
 * own, and not tied to a magic-accessor or VM-anonymous class. When the stack yields nothing, a
 * flag picks the fallback.
 */
package valvirel.core.agent;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.trampolines.LatestUserDefinedLoaderTrampoline;

final class LatestUserDefinedLoaderTrampolineImpl
  extends LatestUserDefinedLoaderTrampoline {

  @Override
  protected ClassLoader latestUserDefinedLoaderImpl (final ClassLoader loader) {
    // A null loader is returned as is; only the runtime's own loader triggers the stack walk.
    return loader != null && isObnonexClassLoader(loader)
      ? latestUserDefinedLoaderSlow() : loader;
  }

  private static ClassLoader latestUserDefinedLoaderSlow () {
    // The stack-inspecting helper is created on the first slow lookup and reused afterwards.
    if (classContext == null) {
      classContext = new ClassContext();
    }
    return classContext.latestUserDefinedLoader();
  }

  /**
   * A loader counts as the runtime's own if it is a ValvirelClassLoader, or if it has that exact
   * class name and its class was loaded by the bootstrap loader.
   */
  private static boolean isObnonexClassLoader (final ClassLoader loader) {
    if (loader instanceof ValvirelClassLoader) {
      return true;
    }
    Class loaderClass = loader.getClass();
    return loaderClass.getClassLoader() == null
      && loaderClass.getName().equals("obnonex.safezone.Loader");
  }

  private static ClassContext classContext;

  private final static class ClassContext extends SecurityManager {

    ClassLoader latestUserDefinedLoader () {
      // getClassContext lists the classes of the current execution stack with the most recent call
      // first, so the first match is the nearest caller.
      Class[] classes = getClassContext();
      if (classes != null) {
        Recompiler r = Recompiler.getRecompiler();
        for (int i = 0; i != classes.length; ++i) {
          Class cls = classes[i];
          if (cls == null) {
            continue;
          }
          ClassLoader loader = cls.getClassLoader();
          if (loader == null
          || isObnonexClassLoader(loader)
          || r.isMagicAccessorClass(cls)
          || r.isVMAnonymousClass(cls)) {
            continue;
          }
          return loader;
        }
      } else {
        if (IS_DEBUG) {
          VMLog.debug(LogCategory.CLASS_LOADER_SUPPORT,
            "latestUserDefinedLoader found no classes");
        }
      }
      // The flag value "null" gives the bootstrap loader (null), "ext" gives the system loader's
      // parent or null if that fails, and any other value gives the system loader.
      if (DEFAULT_LOADER_TYPE.equals("null")) {
        return null;
      } else if (DEFAULT_LOADER_TYPE.equals("ext")) {
        try {
          return ClassLoader.getSystemClassLoader().getParent();
        } catch (final Exception e) {
          return null;
        }
      } else {
        return ClassLoader.getSystemClassLoader();
      }
    }
  }

  private static final String DEFAULT_LOADER_TYPE =
    Flag.getValue("com.obnonex.LatestUserDefinedLoaderDefault");

  private static final boolean IS_DEBUG = DebugOptions.isDebug();
}
