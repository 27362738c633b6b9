package obnonex.relay;

import java.io.InputStream;

/**
 * When this JVM simply acts as a port forwarding proxy then it is assumed that
 * it is started as a child process of the host JVM. It is expected that the parent
 * JVM pipes its input stream into this proxying JVM. When a subsequently read of
 * this JVM's input stream results in end of stream, it is assumed that the
 * parent JVM has gracefully shutdown and this JVM should do the same.
 * 
 *
 */
public class ParentShutdownWatcher implements Runnable {
    private static Thread watcher;

    public static void start() {
        if (watcher == null) {
            watcher = new Thread(new ParentShutdownWatcher());
            watcher.start();
        }
    }
    public void run() {
        InputStream stdin = System.in;
        final byte[] buffer = new byte[1024];
        while (true) {
            try {
                for (;;) {
                    final int status = stdin.read(buffer);
                    if (status < 0) {
                        shutdownNow();
                    }
                }
            } catch (Exception ignore) {
                try {
                    Thread.sleep(1000);
                } catch (Throwable swallow) {
                }
            }
        }
    }
    /**
     * Normally to shutdown a JVM we should execute a System.exit and call
     * registered listeners. However, this is a special case when we're shutting
     * down explicitly making sure that this child JVM does no longer
     * remain running if the parent JVM was abruptly terminated.
     * 
     */
    private static void shutdownNow() {
        Runtime.getRuntime().halt(0);  // unconditionally end this JVM
    }
}
