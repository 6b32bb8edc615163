/*
 * Immutable result of a profile operation: whether a profile is enabled, whether deletion is
 * allowed, a message, and the profile list.
 */
package unnamed;

public final class ProfileState {
    public final boolean hasEnabled;
    public final boolean canDelete;
    public final String message;
    public final ProfileList profileList;

    public ProfileState(ProfileList profileList, boolean hasEnabled, String message, boolean canDelete) {
        this.hasEnabled = hasEnabled;
        this.canDelete = canDelete;
        this.message = message;
        this.profileList = profileList;
    }

    /** The form CardSession builds: outcome first, the list read back last. */
    public ProfileState(boolean hasEnabled, boolean canDelete, String message, ProfileList profileList) {
        // Delegates to the other constructor, so both orders give the same fields.
        this(profileList, hasEnabled, message, canDelete);
    }
}
