/*
 * Immutable snapshot of a card's EID, profiles, notifications, version strings, chip id and
 * config. Its constructor throws IllegalStateException for any profile list that breaks the
 * invariants below. Both lists are copied into unmodifiable lists after validation, so later
 * changes to the caller's lists do not show here.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public final class ProfileList {
    public final List notifications;
    // Invariants:
    // - every ICCID and AID is unique, and every AID is 32 upper-case hex digits
    // - every profile is either enabled or "disabled"
    // - at most one profile is enabled
    public final List<ProfileEntry> profiles;
    public final String lpacVersion;
    public final String euiccVersion;
    public final String eid;
    public final String chipId;
    public final SimAuthInfo config;

    public ProfileList(String _eid, List _profiles, List _notifications,
                       String _lpacVersion, String _euiccVersion, String _chipId,
                       SimAuthInfo _config) {
        // seenNames collects AIDs, not names.
        HashSet seenIccids = new HashSet();
        HashSet seenNames = new HashSet();
        int enabledCount = 0;
        for (ProfileEntry profile : (List<ProfileEntry>) _profiles) {
            // Short-circuit order means a duplicate ICCID throws before its AID is checked. Any
            // single failing profile aborts the whole construction.
            if (seenIccids.add(profile.iccid)
                    && seenNames.add(profile.aid)
                    && profile.aid.matches("[0-9A-F]{32}")
                    && (profile.isEnabled() || "disabled".equals(profile.state))) {
                if (profile.isEnabled()) {
                    enabledCount++;
                }
            } else {
                throw new IllegalStateException(
                        "Profile list ambiguous or invalid fields; operation refused");
            }
        }
        // The enabled count is checked only after every profile has passed the per-profile checks.
        if (enabledCount > 1) {
            throw new IllegalStateException(
                    "Multiple enabled Profiles; operation refused");
        }
        this.eid = _eid;
        this.profiles = Collections.unmodifiableList(new ArrayList(_profiles));
        // A null _notifications throws here, after the profiles were validated.
        this.notifications = Collections.unmodifiableList(new ArrayList(_notifications));
        this.lpacVersion = _lpacVersion;
        this.euiccVersion = _euiccVersion;
        this.chipId = _chipId;
        this.config = _config;
    }

    /** A read of a card: warning and detected type go into the first two text fields. */
    public ProfileList(String _eid, List _profiles, List _notifications, String _warning, String _type) {
        this(_eid, _profiles, _notifications, _warning, _type, "", null);
    }

    /** A regular SIM read: the ICCID goes into the third text field. */
    public ProfileList(String _eid, List _profiles, List _notifications, String _warning, String _type, String _iccid) {
        this(_eid, _profiles, _notifications, _warning, _type, _iccid, null);
    }

    /**
     * Returns "" when no profile is enabled; the constructor allows at most one, so the first
     * match is the only one.
     */
    public final String getEnabledIccid() {
        for (ProfileEntry profile : (List<ProfileEntry>) this.profiles) {
            if (profile.isEnabled()) {
                return profile.iccid;
            }
        }
        return "";
    }
}
