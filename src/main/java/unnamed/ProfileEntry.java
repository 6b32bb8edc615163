/*
 * One profile of an eUICC as the ES10c ProfileInfo list reports it (tags 5A ICCID, 4F AID,
 * 9F70 state, 90 nickname, 92 profile name).
 */
package unnamed;

public final class ProfileEntry {
    public final String iccid;
    public final String aid;
    /** "enabled" or "disabled" (ES10c profileState 1 or 0). */
    public final String state;
    public final String nickname;
    public final String name;

    public ProfileEntry(String iccid, String aid, String state, String nickname, String name) {
        this.iccid = iccid == null ? "" : iccid;
        this.aid = aid == null ? "" : aid;
        this.state = state == null ? "" : state;
        this.nickname = nickname == null ? "" : nickname;
        this.name = name == null ? "" : name;
    }

    public final boolean isEnabled() {
        return "enabled".equals(state);
    }

    /** Nickname when set, else the profile name, else the ICCID. */
    public final String displayName() {
        if (!nickname.isEmpty()) return nickname;
        if (!name.isEmpty()) return name;
        return iccid;
    }
}
