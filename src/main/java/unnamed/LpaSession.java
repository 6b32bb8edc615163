/*
 * State of the LPA session that LpacApdu carries to the card, kept in SimCatUtils' shared fields
 * (euiccChallenge, authDone, eid), which ProfileDownloader clears before each download. It watches
 * the ES10 exchanges: the eUICC challenge the card hands out and the outcome of AuthenticateServer.
 */
package unnamed;

import java.util.Arrays;
import java.util.Locale;

public final class LpaSession {
    private LpaSession() {
    }

    /**
     * An AuthenticateServer (first STORE DATA block starting BF38) may go to the card only after
     * the card handed out its challenge in this session; any other command always may.
     */
    public static boolean isAuthAllowed(SimChannel channel, byte[] tx) {
        if (storeDataTag(tx) != 0xBF38) return true;
        return SimCatUtils.euiccChallenge != null;
    }

    /** Records the challenge from a GetEUICCChallenge answer and the AuthenticateServer outcome. */
    public static void logExchange(byte[] tx, byte[] resp) {
        int tag = storeDataTag(tx);
        if (tag < 0 || resp == null || resp.length < 4) return;
        int sw1 = resp[resp.length - 2] & 0xFF;
        if (sw1 != 0x90 && sw1 != 0x91 && sw1 != 0x61) return;
        if (tag == 0xBF2E && (resp[0] & 0xFF) == 0xBF && (resp[1] & 0xFF) == 0x2E) {
            // BF2E len 80 len <challenge>
            int at = 3;
            if (resp.length > at + 2 && (resp[at] & 0xFF) == 0x80) {
                int len = resp[at + 1] & 0xFF;
                if (at + 2 + len <= resp.length - 2) {
                    SimCatUtils.euiccChallenge = Arrays.copyOfRange(resp, at + 2, at + 2 + len);
                }
            }
        } else if (tag == 0xBF38 && (resp[0] & 0xFF) == 0xBF && (resp[1] & 0xFF) == 0x38) {
            // authenticateResponseOk is [0] (A0) right after the BF38 header.
            int at = (resp[2] & 0xFF) > 0x80 ? 3 + (resp[2] & 0x7F) : 3;
            SimCatUtils.authDone = at < resp.length - 2 && (resp[at] & 0xFF) == 0xA0;
            DebugLog.trace(String.format(Locale.US, "[LPA] AuthenticateServer %s (EID %s)",
                    SimCatUtils.authDone ? "ok" : "refused", SimCatUtils.eid));
        }
    }

    // Tag of a first-block ES10 STORE DATA command (INS E2, P2 00), or -1.
    private static int storeDataTag(byte[] tx) {
        if (tx == null || tx.length < 7 || (tx[1] & 0xFF) != 0xE2 || (tx[3] & 0xFF) != 0x00) return -1;
        return ((tx[5] & 0xFF) << 8) | (tx[6] & 0xFF);
    }
}
