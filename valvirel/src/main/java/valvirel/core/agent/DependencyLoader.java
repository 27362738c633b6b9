package valvirel.core.agent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.UserOptions;
import valvirel.core.config.VMLog;

/**
 * Loads the agent's own classes at startup, so that none of them is loaded while the recompiler
 * is in the middle of transforming a class.
 */
final class DependencyLoader {

  /**
   * The class names (internal form) of core.jar, read by init.
   */
  private static List<String> classNames;

  private DependencyLoader() {
  }

  /**
   * Reads the class names of the jar in the ObnonexHome folder.
   */
  static void init(String jarName) throws IOException {
    List<String> names = new ArrayList<String>();
    JarFile jar = new JarFile(new File(Flag.getValue(UserOptions.OBNONEX_HOME), jarName));
    try {
      for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
        String name = entries.nextElement().getName();
        if (name.endsWith(".class")) {
          names.add(name.substring(0, name.length() - ".class".length()));
        }
      }
    } finally {
      jar.close();
    }
    classNames = names;
  }

  /**
   * Loads, without initializing, every class of the package (dotted name) and its sub-packages.
   * A class that cannot be linked here, such as one naming an application type the agent's
   * loader cannot see, is skipped.
   */
  static void loadRecursive(String packageName) {
    String prefix = packageName.replace('.', '/') + '/';
    ClassLoader loader = DependencyLoader.class.getClassLoader();
    for (String name : classNames) {
      if (!name.startsWith(prefix)) {
        continue;
      }
      try {
        Class.forName(name.replace('/', '.'), false, loader);
      } catch (Throwable t) {
        if (DebugOptions.isDebug()) {
          VMLog.debug(LogCategory.CLASS_LOADER_SUPPORT, "Not preloaded " + name + ": " + t);
        }
      }
    }
  }
}
