package obnonex.controller.messages;

/**
 * Sees every reply of one kind.
 */
public interface UnderstandsResponse<T> {
    void consider(T response);
}
