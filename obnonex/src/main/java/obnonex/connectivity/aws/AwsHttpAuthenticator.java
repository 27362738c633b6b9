package obnonex.connectivity.aws;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import obnonex.connectivity.HttpRequestMethod;
import obnonex.safezone.Logger;

/**
 * Signs Web Portal requests with the access and secret keys (HMAC-SHA256 signature version 4 over
 * the method, path, query, host, date and body) and adds the last token the portal returned.
 */
public final class AwsHttpAuthenticator {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String ALGORITHM = "AWS4-HMAC-SHA256";
    private static final String SERVICE = "execute-api";
    private static final String SIGNED_HEADERS = "host;x-amz-date";

    private final AwsKeys keys;
    private final Logger logger;
    private volatile JsonWebToken jsonWebToken = JsonWebToken.NONE;

    public AwsHttpAuthenticator(final AwsKeys keys, final Logger logger) {
        this.keys = keys;
        this.logger = logger;
    }

    public void setJsonWebToken(final JsonWebToken jsonWebToken) {
        this.jsonWebToken = jsonWebToken;
    }

    public void addAuthenticationData(final URL url, final HttpRequestMethod method,
                                      final Map<String, String> headers, final byte[] content) throws IOException {
        final Date now = new Date();
        final String amzDate = utc("yyyyMMdd'T'HHmmss'Z'", now);
        final String day = amzDate.substring(0, 8);
        final String host = url.getPort() < 0 ? url.getHost() : url.getHost() + ":" + url.getPort();
        final String region = keys.region == null ? "" : keys.region;
        final String scope = day + "/" + region + "/" + SERVICE + "/aws4_request";
        try {
            final String canonicalRequest = method.name() + "\n"
                    + (url.getPath().isEmpty() ? "/" : url.getPath()) + "\n"
                    + (url.getQuery() == null ? "" : url.getQuery()) + "\n"
                    + "host:" + host + "\n" + "x-amz-date:" + amzDate + "\n\n"
                    + SIGNED_HEADERS + "\n"
                    + hex(MessageDigest.getInstance("SHA-256").digest(content == null ? new byte[0] : content));
            final String stringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n"
                    + hex(MessageDigest.getInstance("SHA-256").digest(canonicalRequest.getBytes(UTF_8)));
            byte[] signingKey = hmac(("AWS4" + keys.secretKey).getBytes(UTF_8), day);
            signingKey = hmac(signingKey, region);
            signingKey = hmac(signingKey, SERVICE);
            signingKey = hmac(signingKey, "aws4_request");
            final String signature = hex(hmac(signingKey, stringToSign));
            headers.put("X-Amz-Date", amzDate);
            headers.put("Authorization", ALGORITHM + " Credential=" + keys.accessKey + "/" + scope
                    + ", SignedHeaders=" + SIGNED_HEADERS + ", Signature=" + signature);
        } catch (GeneralSecurityException problem) {
            throw new IOException("Unable to sign the request: " + problem.getMessage(), problem);
        }
        final JsonWebToken token = jsonWebToken;
        if (token.isPresent()) {
            headers.put("X-WTK-Token", token.getValue());
        }
        logger.debug("Signed " + method + " " + url);
    }

    private static String utc(final String pattern, final Date date) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static byte[] hmac(final byte[] key, final String data) throws GeneralSecurityException {
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(UTF_8));
    }

    private static String hex(final byte[] bytes) {
        final StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            text.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return text.toString();
    }
}
