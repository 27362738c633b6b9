package valvirel.core.agent;

import java.io.File;
import java.io.IOException;

import valvirel.core.config.Flag;
import valvirel.core.config.UserOptions;

/**
 * Hides the agent's jars from the class paths that the application can read
 * (<code>com.obnonex.HideObnonexClassPath</code>).
 */
final class ClassPathSanitizer {

  /**
   * The system properties that list class paths: the application's, and the bootstrap one of
   * Java 8 and earlier.
   */
  private static final String[] CLASS_PATH_PROPERTIES = { "java.class.path", "sun.boot.class.path" };

  private ClassPathSanitizer() {
  }

  /**
   * Drops from each class path every entry that lies in the ObnonexHome folder.
   */
  static void stripObnonexFromClassPaths() throws IOException {
    String home = Flag.getValue(UserOptions.OBNONEX_HOME);
    if (!Flag.getBoolean(UserOptions.HIDE_OBNONEX_CLASS_PATH) || home == null) {
      return;
    }
    File homeDir = new File(home).getCanonicalFile();
    for (String property : CLASS_PATH_PROPERTIES) {
      String path = System.getProperty(property);
      if (path == null) {
        continue;
      }
      StringBuilder kept = new StringBuilder();
      for (String entry : path.split(File.pathSeparator, -1)) {
        File parent = new File(entry).getCanonicalFile().getParentFile();
        if (entry.length() > 0 && homeDir.equals(parent)) {
          continue;
        }
        if (kept.length() > 0) {
          kept.append(File.pathSeparatorChar);
        }
        kept.append(entry);
      }
      System.setProperty(property, kept.toString());
    }
  }
}
