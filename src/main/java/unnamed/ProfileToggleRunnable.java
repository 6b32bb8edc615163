/*
 * When run, asks the presenter for a confirmation dialog about switching the named profile's state
 * and passes it a DispatchTask built from the profile, its id and the enable flag.
 */
package unnamed;

public final class ProfileToggleRunnable implements Runnable {
    public final GatewayScreen presenter;
    public final boolean enable;
    public final String profileName;
    public final GatewayClient profile;
    public final String profileId;

    public ProfileToggleRunnable(GatewayScreen presenter, boolean enable,
            String profileName, GatewayClient profile, String profileId) {
        this.presenter = presenter;
        this.enable = enable;
        this.profileName = profileName;
        this.profile = profile;
        this.profileId = profileId;
    }

    @Override
    public void run() {
        // The title uses the opposite verb: enable true shows "Disable".
        presenter.showConfirmDialog((enable ? "Disable " : "Enable ") + profileName,
                "Apply eSIM profile state change on OpenWrt reader?",
                new DispatchTask(presenter, profile, profileId, enable, 2));
    }
}
