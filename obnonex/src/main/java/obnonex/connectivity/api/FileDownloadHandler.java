/*
 * Saves the body of a 200 response into a given file, capped at 64 MiB per download through
 * FileOperations.transferContent. Non-200 responses are raised through ApiExceptions.badStatusCode
 * before the body stream is opened.
 */
package obnonex.connectivity.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import obnonex.connectivity.http.HttpResponse;
import obnonex.connectivity.http.HttpResponseHandler;
import obnonex.localfs.FileOperations;

/**
 * HttpResponseHandler implementation for operations which downloads large files into local filesystem.
 */
public final class FileDownloadHandler implements HttpResponseHandler<Void> {
	
	/**
	 * 64 * 1024 * 1024 = 67,108,864 bytes, passed as the limit to transferContent.
	 */
	private static final int MAX_DOWNLOAD_SIZE = 64 * 1024 * 1024;
	
	private final File destination;

	public FileDownloadHandler(File destination) {
		this.destination = destination;
	}

	@Override
	public Void parseResponse(HttpResponse connection) throws IOException {
		if (connection.getResponseCode() != 200) {
            throw ApiExceptions.badStatusCode(connection);
        }
		
		final InputStream inputStream = connection.getInputStream();
		
		// The finally block closes the response stream even when the transfer throws.
		try {
			FileOperations.transferContent(inputStream, destination, MAX_DOWNLOAD_SIZE);
		} finally {
			inputStream.close();
		}
		
		return null;
	}

}
