/*
 * Runnable that delivers a stored payload to an AuthCallback when run, either as a failure or as a
 * success.
 */
package unnamed;

import org.json.JSONObject;

// Kind 0 reports a failed passkey with the payload; kind 1 hands the payload on.
public final class DeferredCallback implements Runnable {
    public final int kind;
    public final AuthCallback bridge;
    public final String payload;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                bridge.onFailure("passkey.failed", payload);
                return;
            default:
                bridge.onSuccess(payload);
                return;
        }
    }

    /**
     * The two-argument form sets kind 0, so run reports "passkey.failed" with the payload as the
     * second argument.
     */
    public DeferredCallback(AuthCallback bridge, String payload) {
        kind = 0;
        this.bridge = bridge;
        this.payload = payload;
    }

    /**
     * The three-argument form sets kind 1, so run passes the payload to onSuccess.
     */
    public DeferredCallback(AuthCallback bridge, String payload, JSONObject result) {
        kind = 1;
        this.bridge = bridge;
        this.payload = payload;
    }
}
