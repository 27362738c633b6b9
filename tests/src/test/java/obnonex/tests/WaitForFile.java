package obnonex.tests;

import java.io.File;

/**
 * An application that creates the file "started" beside the one named by its argument, once the
 * agent's premain is over, then runs until that file exists, at most 60 seconds.
 */
public class WaitForFile {
    public static void main(String[] args) throws Exception {
        System.out.println("Waiting for " + args[0]);
        new File(new File(args[0]).getParentFile(), "started").createNewFile();
        for (int i = 0; i < 600 && !new File(args[0]).exists(); i++) {
            Thread.sleep(100);
        }
    }
}
