package obnonex.controller.messages;

/**
 * The result for one document of an Elasticsearch bulk request.
 */
public final class ElasticsearchBulkResponseIndex {
    private final int status;
    private final Object error;

    ElasticsearchBulkResponseIndex(final int status, final Object error) {
        this.status = status;
        this.error = error;
    }

    public int getStatus() {
        return status;
    }

    public Object getError() {
        return error;
    }
}
