/*
 * Counts the bytes that object deserialization pulls through the wrapped stream and checks the
 * running total against the configured maximum after each increase. Bytes are counted only while
 * the backend reports deserialization as active, so reads made outside a deserialization boundary
 * add nothing. Reads and skips add to the total, mark records it, and reset restores it, so bytes
 * read again after a reset are not counted twice. Once the backend reports that it has handled the
 * limit, later overruns no longer call it.
 */
package valvirel.core.deserial;

import drlvm.unsafe.Inaccessible;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.deserial.DeserialAccessController;
import valvirel.core.jaf.deserial.DeserialBackend;

@Inaccessible
public class DeserialFilterInputStream extends FilterInputStream {

	private static final boolean IS_DEBUG = DebugOptions.isDebug();
	private static final LogCategory LOG_CATEGORY = LogCategory.DESERIAL;

	private final DeserialBackend deserialBackend;
	
	long totalBytesRead;
	long mark;
	/**
	 * Set once the backend reports it has handled the maximum-bytes action, so that action runs at
	 * most once per stream.
	 */
	boolean dosLogMessageLogged = false;
		
	public DeserialFilterInputStream(InputStream in, DeserialBackend deserialBackend) {
		super(in);
		this.deserialBackend = deserialBackend;
		this.totalBytesRead = 0L;
		this.mark = -1;
	}

	public int read() throws IOException {
		// End of stream (-1) is never counted; only a real byte adds one to the total.
		int c = in.read();
		if (deserialBackend.isObjectDeserializationActive()) {
			if (c != -1) {
				totalBytesRead++;
				checkMaxBytesRead();
			} else if (IS_DEBUG) {
				VMLog.debug(LOG_CATEGORY, "Reached EOF. Total Bytes Read: " + totalBytesRead);
			}
		}
		return c;
    }
    
	public int read(byte[] b, int off, int len) throws IOException {
		int c = in.read(b, off, len);
		if (deserialBackend.isObjectDeserializationActive()) {
			if (c != -1) {
				// A zero-length request returns 0 and leaves the total unchanged.
				totalBytesRead += c;
				checkMaxBytesRead();
			} else if (IS_DEBUG) {
				VMLog.debug(LOG_CATEGORY, "Reached EOF. Total Bytes Read: " + totalBytesRead);
			}
		}
		return c;
	}

	public void close() throws IOException {		
		if (IS_DEBUG) {
			VMLog.debug(LOG_CATEGORY, "Closed stream. Total Bytes Read: " + totalBytesRead);
		}
		super.close();
	}

    public long skip(long n) throws IOException {
    	long skipped = in.skip(n);
		if (deserialBackend.isObjectDeserializationActive()) {
			totalBytesRead += skipped;
			checkMaxBytesRead();
		}
		return skipped;
    }
	
	public synchronized void mark(int readlimit) {
		in.mark(readlimit);
		if (deserialBackend.isObjectDeserializationActive()) {
			// With the total at 100 when mark is called, reading 50 more bytes gives 150, and a
			// later reset brings it back to 100.
			mark = totalBytesRead;
		}
	}

	public synchronized void reset() throws IOException {
		in.reset();
		if (deserialBackend.isObjectDeserializationActive()) {
			totalBytesRead = mark;
		}
	}
	
	/**
	 * Returns early until the limit is reached. After that, each new increase calls the backend
	 * again until one call returns true.
	 */
	void checkMaxBytesRead() {
		if (!DeserialAccessController.hasMaximumBytesReadReached(totalBytesRead)) {
			return;
		}
		if (!dosLogMessageLogged && deserialBackend.logAndApplyActionForMaxBytesRead(totalBytesRead)) {
			dosLogMessageLogged = true;
		}
	}
}
