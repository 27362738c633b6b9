package obnonex.tests;

import java.io.File;

/**
 * An application that runs until the file named by its argument exists, at most 60 seconds.
 */
public class WaitForFile {
    public static void main(String[] args) throws Exception {
        System.out.println("Waiting for " + args[0]);
        for (int i = 0; i < 600 && !new File(args[0]).exists(); i++) {
            Thread.sleep(100);
        }
    }
}
