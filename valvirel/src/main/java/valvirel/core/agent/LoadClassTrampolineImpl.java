package valvirel.core.agent;

import valvirel.core.config.Flag;
import valvirel.core.config.UserOptions;
import valvirel.core.env.Environment;
import valvirel.core.trampolines.LoadClassTrampoline;

/**
 * With <code>com.obnonex.HideObnonexClassPath</code> the application cannot load the agent's own
 * classes by name through a loader that is not the agent's: they are reported as not found.
 */
final class LoadClassTrampolineImpl extends LoadClassTrampoline {

  private static final boolean HIDE = Flag.getBoolean(UserOptions.HIDE_OBNONEX_CLASS_PATH);

  @Override
  protected Class<?> loadClassImpl(ClassLoader loader, String name) throws ClassNotFoundException {
    Environment env = Environment.getEnvironment();
    if (HIDE && !env.isObnonexLoader(loader) && env.isObnonexClass(null, name)) {
      throw new ClassNotFoundException(name);
    }
    return loader.loadClass(name);
  }
}
