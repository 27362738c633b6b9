package obnonex.controller.messages;

import com.obnonex.json.simple.JSONObject;

/**
 * A controller reply, filled from its JSON body.
 */
public abstract class ResponseMessage {
    public abstract void set(JSONObject json);

    /**
     * A JSON number, or a text holding one; null when absent or not a number.
     */
    static Long longValue(final Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.valueOf(((String) value).trim());
            } catch (NumberFormatException ignore) {
            }
        }
        return null;
    }
}
