/*
 * Chooses the Elasticsearch index name for posted events from the controller mode and an optional
 * configured name.
 */
package obnonex.connectivity;

import obnonex.Messages;
import obnonex.controller.ControllerException;
import obnonex.controller.ControllerMode;
import obnonex.utils.StringUtils;

public final class ElasticsearchTransporter {

    private static final String INDEX_NAME_SEPARATOR = "-";
    public static final String INDEX_NAME_SUFFIX_DATE_PATTERN = "yyyy.MM.dd";
    private static final String DEFAULT_ELASTIC_INDEX = "event";

    public static final String BULK_REQUEST_MARKER = "_bulk";

    /**
     * Portal mode ignores the configured name and returns "event-" plus the org id, so org id 42
     * gives "event-42". Otherwise a blank name gives "event", a name with characters unsafe in
     * JSON throws ControllerException, and any other name is returned as given.
     */
    public static String getValidIndexName(String elasticIndexOptional, ControllerMode controllerMode) throws ControllerException {
        if (controllerMode.isPortal()) {
            return DEFAULT_ELASTIC_INDEX + INDEX_NAME_SEPARATOR + controllerMode.getOrgId();
        } else if (StringUtils.isBlank(elasticIndexOptional)) {
            return DEFAULT_ELASTIC_INDEX;
        } else if (StringUtils.isNotSafeValueForJSON(elasticIndexOptional)) {
            throw new ControllerException(Messages.invalidCharacterInIndexName(elasticIndexOptional));
        } else {
            return elasticIndexOptional;
        }
    }
}
