package obnonex.controller.messages;

import com.obnonex.json.simple.JSONObject;

/**
 * Reply to a registration: {"nodeId", "password"}.
 */
public class RegisterNodeResponseMessage extends ResponseMessage {
    private String nodeId;
    private String password;

    @Override
    public void set(final JSONObject json) {
        nodeId = json.get("nodeId") == null ? null : String.valueOf(json.get("nodeId"));
        password = json.get("password") == null ? null : String.valueOf(json.get("password"));
    }

    public boolean isNodeIdSet() {
        return nodeId != null && !nodeId.trim().isEmpty();
    }

    public String getNodeIdString() {
        return nodeId;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "nodeId: " + nodeId;
    }
}
