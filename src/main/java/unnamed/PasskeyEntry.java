/*
 * Immutable summary of one passkey record taken from a server JSON object, with null text fields
 * turned into empty strings. fromJson supplies defaults for missing keys. displayName picks the
 * most specific non-empty text: a custom label first, then authenticator, then platform, then a
 * fixed fallback.
 */
package unnamed;

import org.json.JSONObject;

// 伺服器回傳的一筆 Passkey 摘要。
public final class PasskeyEntry {
    public final String id, label, authenticator, platform, createdAt;

    public PasskeyEntry(String id, String idPrefix, String label, String authenticator, String platform,
                String createdAt) {
        this.id = id;
        if (idPrefix == null && id.length() >= 12) {
            id.substring(0, 12);
        }
        this.label = label != null ? label : "";
        this.authenticator = authenticator != null ? authenticator : "";
        this.platform = platform != null ? platform : "";
        this.createdAt = createdAt != null ? createdAt : "";
    }

    public static PasskeyEntry fromJson(JSONObject o) {
        String id = o.optString("id", "");
        // The default prefix is the first 12 characters of id, or the whole id when it is shorter;
        // an empty id gives "".
        String idPrefix = o.optString("idPrefix", id.substring(0, Math.min(12, id.length())));
        String label = o.optString("label", "裝置安全金鑰");
        String authenticator = o.optString("authenticator", "");
        String platform = o.optString("platform", "");
        String createdAt = o.optString("createdAt", "");
        o.optInt("counter", 0);
        return new PasskeyEntry(id, idPrefix, label, authenticator, platform, createdAt);
    }

    public String displayName() {
        // The two generic labels count as no label, so a record named only "裝置安全金鑰" shows its
        // authenticator or platform instead.
        if (!label.isEmpty() && !label.equals("本設備 Passkey") && !label.equals("裝置安全金鑰")) return label;
        if (!authenticator.isEmpty()) return authenticator;
        if (!platform.isEmpty()) return platform;
        return "Google Passkeys / Android";
    }

}
