package obnonex.controller.messages;

import java.util.ArrayList;
import java.util.List;

import com.obnonex.json.simple.JSONArray;
import com.obnonex.json.simple.JSONObject;

/**
 * Reply to an Elasticsearch bulk request: {"items": [{"index": {"status", "error"}}, ...]}.
 */
public class ElasticsearchBulkResponseMessage extends ResponseMessage {
    private ElasticsearchBulkResponseIndex[] items = new ElasticsearchBulkResponseIndex[0];
    private int requestedElementCount;

    @Override
    public void set(final JSONObject json) {
        final List<ElasticsearchBulkResponseIndex> result = new ArrayList<ElasticsearchBulkResponseIndex>();
        if (json.get("items") instanceof JSONArray) {
            for (Object item : (JSONArray) json.get("items")) {
                if (!(item instanceof JSONObject)) {
                    continue;
                }
                // Each item holds one entry named after the action, "index" here.
                for (Object action : ((JSONObject) item).values()) {
                    if (action instanceof JSONObject) {
                        final Long status = longValue(((JSONObject) action).get("status"));
                        result.add(new ElasticsearchBulkResponseIndex(status == null ? 0 : status.intValue(),
                                ((JSONObject) action).get("error")));
                    }
                }
            }
        }
        items = result.toArray(new ElasticsearchBulkResponseIndex[result.size()]);
    }

    public ElasticsearchBulkResponseIndex[] getItems() {
        return items;
    }

    public int getRequestedElementCount() {
        return requestedElementCount;
    }

    public void setRequestedElementCount(final int requestedElementCount) {
        this.requestedElementCount = requestedElementCount;
    }

    @Override
    public String toString() {
        return "items: " + items.length;
    }
}
