/*
 * Kind 0 pushes the language code in text to the account; any other kind sends an auth_revoke
 * request built for text.
 */
package unnamed;

import org.jm01.euicc.MainActivity;
import org.json.JSONObject;

public final class StringTaskRunnable implements Runnable {
    public final int kind;
    public final String text;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.pushLocaleToAccount(text);
                return;
            default:
                String str = text;
                try {
                    // Builds the body with a fresh nonce and adds a ticket only when the one
                    // returned is not empty. Any exception is caught and dropped, so the caller
                    // gets no result or error.
                    JSONObject putOpt = new JSONObject().put("nonce", UiaClient.generateNonce());
                    String requestTicket = UiaClient.requestTicket(str, "auth_revoke");
                    if (!requestTicket.isEmpty()) {
                        putOpt.put("ticket", requestTicket);
                    }
                    UiaClient.sendRequest(StringDecryptor.protectedStringM, putOpt, str);
                } catch (Exception ignored) {
                }
        }
    }

    public StringTaskRunnable(String str, int i) {
        this.kind = i;
        this.text = str;
    }
}
