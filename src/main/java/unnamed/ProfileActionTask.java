/*
 * Runnable that drives the eSIM profile actions on the Ethernet CPE screen. Modes 0, 1 and 2 show
 * confirmation dialogs for switch, delete and disable, and hand ProfileActionTask2 the codes 2, 1
 * and 0 in turn. Mode 3 checks the nickname field and asks for confirmation before renaming. Any
 * other mode does the rename through startEthernetApply.
 */
package unnamed;

public final class ProfileActionTask
implements Runnable {
    public final int mode;
    public final GatewayScreen view;
    public final String profileName;
    public final String eid;
    public final String smdpAddress;
    public final String matchingId;

    public ProfileActionTask(GatewayScreen cpeView, String profileName, String eid, String smdpAddress, String matchingId, int mode) {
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
                this.view.showConfirmDialog("Switch Eth CPE eSIM", "Switch to " + this.profileName + "?", new ProfileActionTask2(this.view, this.eid, this.smdpAddress, this.matchingId, 2));
                return;
            }
            case 1: {
                this.view.showConfirmDialog("Delete Eth CPE eSIM", "Delete " + this.profileName + "?", new ProfileActionTask2(this.view, this.eid, this.smdpAddress, this.matchingId, 1));
                return;
            }
            case 2: {
                this.view.showConfirmDialog("Disable Eth CPE eSIM", "Disable " + this.profileName + "?", new ProfileActionTask2(this.view, this.eid, this.smdpAddress, this.matchingId, 0));
                return;
            }
            case 3: {
                // The nickname is trimmed, so a field holding only spaces counts as empty and only
                // shows a hint.
                String nickname = this.view.addressField.getText().toString().trim();
                if (nickname.isEmpty()) {
                    this.view.ethernetStatus.setText("Enter nickname first.");
                    return;
                }
                // Confirming runs a new task with mode 4, which reaches the default branch.
                this.view.showConfirmDialog("Rename Eth CPE eSIM", "Rename " + this.profileName + " to " + nickname + "?", (Runnable)new ProfileActionTask(this.view, this.eid, this.smdpAddress, this.matchingId, nickname, 4));
                return;
            }
            default: {
                this.view.startEthernetApply("rename", this.profileName, this.eid, this.smdpAddress, this.matchingId);
                return;
            }
        }
    }
}
