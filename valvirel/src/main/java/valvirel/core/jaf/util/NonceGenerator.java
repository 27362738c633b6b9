package valvirel.core.jaf.util;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Random tokens, and bytes as text, in the URL-safe Base64 alphabet without padding.
 */
public final class NonceGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private NonceGenerator() { }

    /**
     * 32 random bytes.
     */
    public static String generateUrlSafeNonce() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return encodeToString(bytes);
    }

    public static String encodeToString(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
