/*
 * Supplies the passport gate's session. Kind 1 delegates to PassportGate.defaultProvider, or
 * returns null when that provider is unset. Any other kind loads the stored session token,
 * exchanges it through UiaClient, and then tries to refresh the saved locale strings. check does
 * not depend on kind and only reports PassportActivity.isSessionValid.
 */
package unnamed;

import android.content.Context;

import org.jm01.euicc.PassportActivity;
import org.jm01.euicc.PassportGate$Provider;
import org.json.JSONObject;

public final class PassportGateProvider implements ThrowingCheck, PassportGate$Provider {
    public final int kind;

    public PassportGateProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public ExpiringToken verify() throws Exception {
        switch (kind) {
            case 1:
                return PassportGate.defaultProvider == null ? null
                        : PassportGate.defaultProvider.verify();
            default:
                {
                    String token;
                    // The stored session is read while holding UiaClient.lock, so this read is not
                    // interleaved with other code that synchronises on the same lock.
                    synchronized (UiaClient.lock) {
                        token = UiaClient.loadSession();
                    }
                    ExpiringToken session2 = null;
                    // With no stored token, no request is made and null is returned.
                    if (!token.isEmpty()) {
                        String endpoint = StringDecoder.constantL;
                        JSONObject session = UiaClient.sendRequest(endpoint, null, token);
                        // The session is settled before the locale step, so a failure in that step
                        // cannot change what is returned.
                        session2 = UiaClient.handleResponse(session);
                        // The locale refresh is best effort: any exception is swallowed and
                        // session2 is still returned.
                        try {
                            String sessionLocale = UiaClient.loadSessionOrEmpty();
                            if (!sessionLocale.isEmpty()) {
                                String sessionView = UiaClient.fetchLocale(StringDecoder.constantI, sessionLocale);
                                // If the first endpoint returns no locale text, the session
                                // endpoint is tried with the same locale.
                                if (sessionView.isEmpty()) {
                                    sessionView = UiaClient.fetchLocale(endpoint, sessionLocale);
                                }
                                if (!sessionView.isEmpty()) {
                                    Context appContext = UiaClient.appContext;
                                    // The strings are saved only when UiaClient already holds an
                                    // application context, and are skipped otherwise.
                                    if (appContext != null) {
                                        LocaleStrings.saveLocale(appContext, sessionView);
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    return session2;
                }
        }
    }

    @Override
    public boolean check() {
        return PassportActivity.isSessionValid();
    }
}
