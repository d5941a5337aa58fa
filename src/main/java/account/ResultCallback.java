/*
 * Callback reporting whether an operation succeeded or failed.
 */
package account;

public interface ResultCallback {
  void onSuccess();
  void onFailure();
}
