package obnonex.controller.messages;

import java.util.ArrayList;
import java.util.List;

import com.obnonex.json.simple.JSONArray;
import com.obnonex.json.simple.JSONObject;

/**
 * Reply to a node status request: {"status", "name", "apiVersions", "eventsBatchSize",
 * "pollInterval", "triggerApiDiscovery"}. A reply of 401, 403 or 404 has only its status code.
 */
public class NodeStatusResponseMessage extends ResponseMessage {
    static final long DEFAULT_POLL_INTERVAL_SECONDS = 15;

    private final int httpStatus;
    private ControllerNodeStatus nodeStatus = ControllerNodeStatus.UNKNOWN_STATUS;
    private String name;
    private final List<Long> apiVersions = new ArrayList<Long>();
    private Long eventsBatchSize;
    private long pollInterval = DEFAULT_POLL_INTERVAL_SECONDS;
    private boolean triggerApiDiscovery;

    public NodeStatusResponseMessage() {
        this(200);
    }

    public NodeStatusResponseMessage(final int httpStatus) {
        this.httpStatus = httpStatus;
    }

    @Override
    public void set(final JSONObject json) {
        nodeStatus = ControllerNodeStatus.fromText(json.get("status"));
        name = json.get("name") == null ? null : String.valueOf(json.get("name"));
        if (json.get("apiVersions") instanceof JSONArray) {
            for (Object version : (JSONArray) json.get("apiVersions")) {
                final Long number = longValue(version);
                if (number != null) {
                    apiVersions.add(number);
                }
            }
        }
        eventsBatchSize = longValue(json.get("eventsBatchSize"));
        final Long interval = longValue(json.get("pollInterval"));
        if (interval != null) {
            pollInterval = interval;
        }
        triggerApiDiscovery = Boolean.TRUE.equals(json.get("triggerApiDiscovery"));
    }

    public boolean isOK() {
        return httpStatus == 200;
    }

    public boolean isNotFound() {
        return httpStatus == 404;
    }

    public boolean isUnAuthorized() {
        return httpStatus == 401;
    }

    public boolean isForbidden() {
        return httpStatus == 403;
    }

    public ControllerNodeStatus getNodeStatus() {
        return nodeStatus;
    }

    public String getName() {
        return name;
    }

    public Iterable<Long> getApiVersions() {
        return apiVersions;
    }

    public Long getEventsBatchSize() {
        return eventsBatchSize;
    }

    public long getPollInterval() {
        return pollInterval;
    }

    public boolean isTriggerApiDiscovery() {
        return triggerApiDiscovery;
    }

    @Override
    public String toString() {
        return "httpStatus: " + httpStatus + ", status: " + nodeStatus + ", name: " + name + ", apiVersions: "
                + apiVersions + ", eventsBatchSize: " + eventsBatchSize + ", pollInterval: " + pollInterval
                + ", triggerApiDiscovery: " + triggerApiDiscovery;
    }
}
