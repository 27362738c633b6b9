package obnonex.connectivity;

/**
 * The HTTP verbs the agent uses; name() is the verb sent.
 */
public enum HttpRequestMethod {
    GET,
    POST,
    PUT,
    HEAD
}
