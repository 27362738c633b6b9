package obnonex.connectivity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * How a request body is encoded on the wire.
 */
public enum ContentEncoder {
    NO_ENCODING(null) {
        @Override
        public void writeTo(final byte[] content, final OutputStream out) throws IOException {
            out.write(content);
        }
    },
    GZIP("gzip") {
        @Override
        public void writeTo(final byte[] content, final OutputStream out) throws IOException {
            final GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(content);
            gzip.finish();
        }
    };

    private final String contentEncoding;

    ContentEncoder(final String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    /**
     * @return the Content-Encoding header value, or null when the body is sent as it is
     */
    public String getContentEncoding() {
        return contentEncoding;
    }

    public abstract void writeTo(byte[] content, OutputStream out) throws IOException;
}
