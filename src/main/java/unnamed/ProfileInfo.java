/*
 * Immutable record of one profile: id, AID, nickname, integer state and the ProfileList it belongs
 * to. A null nickname is stored as empty.
 */
package unnamed;

public final class ProfileInfo {
    public final String profileId;
    public final String aid;
    public final String nickname;    // never null, possibly empty
    public final int state;
    public final ProfileList card;

    public ProfileInfo(String profileId, String aid, String nickname,
                       int state, ProfileList card) {
        this.profileId = profileId;
        this.aid = aid;
        this.nickname = nickname == null ? "" : nickname;
        this.state = state;
        this.card = card;
    }

}
