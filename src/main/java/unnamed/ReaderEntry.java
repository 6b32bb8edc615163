/*
 * Describes one reader row in the main list: kind, texts, identifiers, profile data and a fallback
 * label. The constructor normalizes its input: null strings become "" (readerType excepted), and
 * negative index, state and order become 0. This lets the display methods call isEmpty without
 * null checks. hasIdentifier drives isSelectable and summary, while readerLabel and title turn
 * readerType into text.
 */
package unnamed;

public final class ReaderEntry {
    public final String readerType;
    public final String subtitle;
    public final String description;
    public final boolean esim;
    public final String eid;
    public final String iccid;
    public final int index;
    public final int state;
    public final String nickname;
    public final int order;
    public final String fallbackLabel;
    public final boolean ble;
    public final ProfileList profile;
    public final Object tag;
    public final String suffix;
    public final int position;

    /**
     * For rows without card details. EID, ICCID, nickname and suffix are "", counts are 0, profile
     * is null and position is -1. str4 becomes fallbackLabel and bl2 sets ble, so hasIdentifier is
     * false.
     */
    public ReaderEntry(String str, String str2, String str3, boolean bl, String str4, boolean bl2, Object object) {
        this(str, str2, str3, bl, "", "", 0, 0, "", 0, str4, bl2, null, object, "", -1);
    }

    public ReaderEntry(String readerType, String subtitle, String description, boolean esim, String eid, String iccid, int index, int state, String nickname, int order, String fallbackLabel, boolean ble, ProfileList profile, Object tag, String suffix, int position) {
        this.readerType = readerType;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.description = description == null ? "" : description;
        this.esim = esim;
        this.eid = eid == null ? "" : eid;
        this.iccid = iccid == null ? "" : iccid;
        // For example, an index of -3 is stored as 0.
        this.index = Math.max(0, index);
        this.state = Math.max(0, state);
        this.nickname = nickname == null ? "" : nickname;
        this.order = Math.max(0, order);
        this.fallbackLabel = fallbackLabel == null ? "" : fallbackLabel;
        this.ble = ble;
        this.profile = profile;
        this.tag = tag;
        this.suffix = suffix == null ? "" : suffix;
        // position is not clamped, so the -1 from the short constructor is kept.
        this.position = position;
    }

    /**
     * An eSIM row needs an EID and a plain SIM row needs an ICCID; the other identifier is
     * ignored.
     */
    public boolean hasIdentifier() {
        return esim ? !eid.isEmpty() : !iccid.isEmpty();
    }

    public boolean isSelectable() {
        // BLE rows are never selectable, even when they carry an identifier.
        return !ble && hasIdentifier();
    }

    /**
     * Uses constant-first equals, so a null readerType gives "?" instead of throwing.
     */
    public String readerLabel() {
        if ("omapi".equals(readerType)) {
            return "SIM";
        } else if ("ble".equals(readerType)) {
            return "BLE";
        } else if ("reader".equals(readerType)) {
            return "USB";
        } else if ("stick".equals(readerType)) {
            return "AT";
        } else {
            return "?";
        }
    }

    public String title(LocaleStrings localizer) {
        // " · subtitle" is appended only when the subtitle is non-empty.
        return SimCatUtils.sourceLabel(readerType, localizer) + (subtitle.isEmpty() ? "" : " · " + subtitle);
    }

    /**
     * Checks run in order: BLE, then a missing identifier (fallback label or "common.unknown"),
     * then plain SIM with its ICCID, then the eSIM line. For example, index 3, state 1 and
     * nickname "Work" give "3 <title> · <enabled> Work".
     */
    public String summary(LocaleStrings localizer) {
        if (ble) {
            return "BLE · " + localizer.get("common.connect");
        }
        if (!hasIdentifier()) {
            return fallbackLabel.isEmpty() ? localizer.get("common.unknown") : fallbackLabel;
        }
        if (!esim) {
            return localizer.get("profiles.plainSIM") + " · " + localizer.get("profiles.iccid") + " " + iccid;
        }
        StringBuilder summary = new StringBuilder();
        summary.append(index).append(" ").append(localizer.get("profiles.title"));
        // A state of 0 shows disabled even when a nickname is present.
        if (state == 0) {
            summary.append(" · ").append(localizer.get("profiles.disabled"));
        } else if (!nickname.isEmpty()) {
            summary.append(" · ").append(localizer.get("profiles.enabled")).append(" ").append(nickname);
        } else {
            summary.append(" · ").append(localizer.get("profiles.enabled"));
        }
        return summary.toString();
    }
}
