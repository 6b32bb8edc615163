package unnamed;

public final class ProfileActionTask
implements Runnable {
    public final int mode;
    public final CpeView view;
    public final String profileName;
    public final String eid;
    public final String smdpAddress;
    public final String matchingId;

    public ProfileActionTask(CpeView cpeView, String profileName, String eid, String smdpAddress, String matchingId, int mode) {
        this.mode = mode;
        this.view = cpeView;
        this.profileName = profileName;
        this.eid = eid;
        this.smdpAddress = smdpAddress;
        this.matchingId = matchingId;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.view.confirm("Switch Eth CPE eSIM", "Switch to " + this.profileName + "?", new ProfileCommandTask(this.view, this.eid, this.smdpAddress, this.matchingId, 2));
                return;
            }
            case 1: {
                this.view.confirm("Delete Eth CPE eSIM", "Delete " + this.profileName + "?", new ProfileCommandTask(this.view, this.eid, this.smdpAddress, this.matchingId, 1));
                return;
            }
            case 2: {
                this.view.confirm("Disable Eth CPE eSIM", "Disable " + this.profileName + "?", new ProfileCommandTask(this.view, this.eid, this.smdpAddress, this.matchingId, 0));
                return;
            }
            case 3: {
                String nickname = this.view.nicknameField.getText().toString().trim();
                if (nickname.isEmpty()) {
                    this.view.messageText.setText("Enter nickname first.");
                    return;
                }
                this.view.confirm("Rename Eth CPE eSIM", "Rename " + this.profileName + " to " + nickname + "?", (Runnable)new ProfileActionTask(this.view, this.eid, this.smdpAddress, this.matchingId, nickname, 4));
                return;
            }
            default: {
                this.view.applyProfile("rename", this.profileName, this.eid, this.smdpAddress, this.matchingId);
                return;
            }
        }
    }
}
