package obnonex.connectivity;

import obnonex.utils.StringUtils;

/**
 * Elasticsearch credentials: a user name with its password, or else a key that is already in the
 * Base64 form of user:password (deprecated).
 */
public class ElasticsearchCredentials extends BasicAuthentication {
    private final String username;
    private final String password;
    private final String key;

    public ElasticsearchCredentials(final String username, final String password, final String key) {
        this.username = username;
        this.password = password;
        this.key = key;
    }

    @Override
    public String basicAuthFormat() {
        if (!StringUtils.isBlank(username)) {
            return basicAuthFormat(username, password == null ? "" : password);
        }
        if (!StringUtils.isBlank(key)) {
            return "Basic " + key.trim();
        }
        return null;
    }
}
