/*
 * Callback contract: a success result, a failure code and message, and a finish signal.
 */
package unnamed;

public interface AuthCallback {
    void onSuccess(String result);
    void onFailure(String code, String message);
    void onFinished();
}
