/*
 * Holds SIM identifiers and checks their shape. The constructor trims the values and upper-cases
 * the AID, and the operator and block fields always start empty. describe and toString build
 * labels from the two checks.
 */
package unnamed;

import java.util.Locale;

public final class SimAuthInfo {
    public final String iccid, mcc, mnc;
    public final String aid;
    public final String operatorName, operatorCode, blockReason;

    /**
     * iccid and aid must be non-null, since trim on null throws NullPointerException. mcc and mnc
     * may be null and become empty.
     */
    public SimAuthInfo(String iccid, String mcc, String mnc, String aid) {
        this.iccid = iccid.trim();
        this.mcc = trimOrEmpty(mcc);
        this.mnc = trimOrEmpty(mnc);
        this.aid = aid.trim().toUpperCase(Locale.US);
        this.operatorName = "";
        this.operatorCode = "";
        this.blockReason = "";
    }

    /**
     * Example: mcc "310", mnc "26" and iccid "31026123" pass. An empty mcc always fails.
     */
    public final boolean isValid() {
        return iccid.matches("[0-9]{5,15}")
                && mcc.matches("[0-9]{3}")
                && mnc.matches("[0-9]{2,3}")
                && iccid.startsWith(mcc + mnc);
    }

    public final boolean hasValidAid() {
        // Requires 14 to 32 hex characters of even length. Because the constructor upper-cases,
        // lowercase input also passes.
        return aid.length() >= 14 && aid.length() <= 32 && aid.length() % 2 == 0 && aid.matches("[0-9A-F]+");
    }

    public final String describe() {
        if (!isValid()) {
            return blockReason.isEmpty() ? "unidentified" : "blocked";
        }
        return "MCC=" + mcc + " MNC=" + mnc + (hasValidAid() ? " AID=ok" : "");
    }

    @Override
    public String toString() {
        return "SimAuthInfo{" + describe() + "}";
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
