package obnonex;

/**
 * A product name with its version, as reported to the controller.
 */
public interface Semver {
    String version();

    String productName();
}
