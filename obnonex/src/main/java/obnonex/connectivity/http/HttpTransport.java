package obnonex.connectivity.http;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.HttpRequestMethod;

/**
 * Sends one request with or without a body and hands the reply to a handler.
 */
public abstract class HttpTransport {

    public <T> T send(BasicAuthentication authentication, HttpRequestMethod method, URL destination,
                      Map<String, String> headers, byte[] content, HttpResponseHandler<T> responseHandler) throws IOException {
        return exchange(authentication, method, destination, headers, content, responseHandler);
    }

    public <T> T query(BasicAuthentication authentication, HttpRequestMethod method, URL destination,
                       Map<String, String> headers, HttpResponseHandler<T> responseHandler) throws IOException {
        return exchange(authentication, method, destination, headers, null, responseHandler);
    }

    protected abstract <T> T exchange(BasicAuthentication authentication, HttpRequestMethod method, URL destination,
                                      Map<String, String> headers, byte[] content, HttpResponseHandler<T> responseHandler)
            throws IOException;
}
