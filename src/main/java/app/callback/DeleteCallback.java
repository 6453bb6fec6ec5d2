/*
 * Empty marker type; MediaDeleteTask casts it to DeleteProgressDialog.DeleteResultListener to
 * report completion.
 */
package app.callback;

public interface DeleteCallback {
}
