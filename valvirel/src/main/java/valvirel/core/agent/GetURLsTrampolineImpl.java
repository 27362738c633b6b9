package valvirel.core.agent;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import valvirel.core.config.Flag;
import valvirel.core.config.UserOptions;
import valvirel.core.trampolines.GetURLsTrampoline;

/**
 * With <code>com.obnonex.HideObnonexClassPath</code> the URLs a URLClassLoader reports leave out
 * the jars of the ObnonexHome folder.
 */
final class GetURLsTrampolineImpl extends GetURLsTrampoline {

  private static final boolean HIDE = Flag.getBoolean(UserOptions.HIDE_OBNONEX_CLASS_PATH);

  @Override
  protected URL[] getURLsImpl(URL[] urls) {
    String home = Flag.getValue(UserOptions.OBNONEX_HOME);
    if (!HIDE || urls == null || home == null) {
      return urls;
    }
    File homeDir = new File(home).getAbsoluteFile();
    List<URL> kept = new ArrayList<URL>(urls.length);
    for (URL url : urls) {
      if (!"file".equals(url.getProtocol()) || !homeDir.equals(new File(url.getPath()).getAbsoluteFile().getParentFile())) {
        kept.add(url);
      }
    }
    return kept.size() == urls.length ? urls : kept.toArray(new URL[kept.size()]);
  }
}
