package obnonex.connectivity.aws;

/**
 * The Web Portal access key, secret key and region.
 */
public final class AwsKeys {
    final String accessKey;
    final String secretKey;
    final String region;

    public AwsKeys(final String accessKey, final String secretKey, final String region) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.region = region;
    }
}
