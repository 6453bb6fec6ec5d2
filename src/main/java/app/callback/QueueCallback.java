/*
 * Callback whose dismissDialog does nothing unless an implementer overrides it.
 */
package app.callback;

public interface QueueCallback {

    default void dismissDialog() {
    }
}
