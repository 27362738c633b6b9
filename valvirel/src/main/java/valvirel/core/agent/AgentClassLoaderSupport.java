package valvirel.core.agent;

import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;

/**
 * A reference is either a class loader of the agent itself (ARMRClassLoader) or the backend of an
 * application loader.
 */
final class AgentClassLoaderSupport extends ClassLoaderSupport {

  @Override
  protected ClassLoader asClassLoaderImpl(ClassLoaderReference reference) {
    if (reference instanceof ClassLoader) {
      return (ClassLoader) reference;
    }
    return ((AgentClassLoaderBackend) reference).getClassLoader();
  }
}
