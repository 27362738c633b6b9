package obnonex.controller;

import obnonex.connectivity.BasicAuthentication;
import obnonex.utils.StringUtils;

/**
 * The node id and password the controller gave this agent at registration.
 */
public class NodeCredentials extends BasicAuthentication {
    private final String id;
    private final String password;

    public NodeCredentials(final String id, final String password) {
        this.id = id;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    public boolean isNodeIdValid() {
        return !StringUtils.isBlank(id);
    }

    public boolean isPasswordValid() {
        return !StringUtils.isBlank(password);
    }

    public boolean areValid() {
        return isNodeIdValid() && isPasswordValid();
    }

    @Override
    public String basicAuthFormat() {
        return areValid() ? basicAuthFormat(id, password) : null;
    }
}
