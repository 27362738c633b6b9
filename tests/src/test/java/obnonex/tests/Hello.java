package obnonex.tests;

/**
 * The plainest application to start with the agent.
 */
public class Hello {
    public static void main(String[] args) throws Exception {
        System.out.println("Hello from the application");
        if (args.length > 0) {
            Thread.sleep(Long.parseLong(args[0]));
        }
    }
}
