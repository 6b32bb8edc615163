/*
 * Carries one CPE gateway action, chosen by kind, and runs it against the screen. Kinds 4 to 10
 * only ask for confirmation, handing a follow-up task to GatewayScreen.showConfirmDialog. Kinds 0
 * to 3 and the default pass a CpeOperationTask to GatewayScreen.refreshReaders. So confirming a
 * switch, delete or disable comes back into this class as kind 3, 2 or 1. What value and detail
 * mean depends on kind, and for kind 4 the two are swapped when the follow-up is built.
 */
package unnamed;

public final class CpeActionRunnable implements Runnable {
    public final int kind;
    public final GatewayScreen view;
    public final GatewayClient client;
    public final String value;
    public final String detail;

    /**
     * The three constructors fill the same fields and differ only in parameter order, so the
     * argument types choose the overload; this one takes value before client.
     */
    public CpeActionRunnable(GatewayScreen cpeView, String value, GatewayClient client, String detail, int kind) {
        this.kind = kind;
        this.view = cpeView;
        this.value = value;
        this.client = client;
        this.detail = detail;
    }

    /**
     * Takes client before value; kinds 4 to 6 build their follow-ups through this overload.
     */
    public CpeActionRunnable(GatewayScreen cpeView, GatewayClient client, String value, String detail, int kind) {
        this.kind = kind;
        this.view = cpeView;
        this.client = client;
        this.value = value;
        this.detail = detail;
    }

    public CpeActionRunnable(GatewayScreen cpeView, String value, String detail, GatewayClient client, int kind) {
        this.kind = kind;
        this.view = cpeView;
        this.value = value;
        this.detail = detail;
        this.client = client;
    }

    @Override
    public final void run() {
        // Kinds 0 to 3 and the default map to CpeOperationTask kinds 2 (download, through its
        // four-argument constructor), 4 (disable), 3 (delete), 1 (enable) and 0 (reader select).
        // Each runs through refreshReaders with the same client.
        switch (this.kind) {
            case 0: {
                GatewayScreen cpeView = this.view;
                GatewayClient gatewayClient = this.client;
                cpeView.refreshReaders(gatewayClient, new CpeOperationTask(cpeView, this.value, gatewayClient, this.detail));
                return;
            }
            case 1: {
                GatewayScreen cpeView = this.view;
                GatewayClient gatewayClient = this.client;
                cpeView.refreshReaders(gatewayClient, new CpeOperationTask(cpeView, gatewayClient, this.value, this.detail, 4));
                return;
            }
            case 2: {
                GatewayScreen cpeView = this.view;
                GatewayClient gatewayClient = this.client;
                cpeView.refreshReaders(gatewayClient, new CpeOperationTask(cpeView, gatewayClient, this.value, this.detail, 3));
                return;
            }
            case 3: {
                GatewayScreen cpeView = this.view;
                GatewayClient gatewayClient = this.client;
                cpeView.refreshReaders(gatewayClient, new CpeOperationTask(cpeView, gatewayClient, this.value, this.detail, 1));
                return;
            }
            case 4: {
                GatewayScreen cpeView = this.view;
                // Here value is the CPE and detail the eSIM. The follow-up swaps them, so kind 3
                // gets the eSIM as value and the CPE as detail, which CpeOperationTask kind 1 then
                // uses as profile id and device id.
                String message = "Switch CPE " + this.value + " to eSIM " + GatewayScreen.maskEid(this.detail) + "?";
                cpeView.showConfirmDialog("Activate CPE eSIM", message,
                        new CpeActionRunnable(cpeView, this.client, this.detail, this.value, 3));
                return;
            }
            case 5: {
                GatewayScreen cpeView = this.view;
                // Kinds 5 and 6 already hold the eSIM in value and the CPE in detail, so their
                // follow-ups keep that order.
                String message = "Permanently DELETE eSIM " + GatewayScreen.maskEid(this.value) + " on " + this.detail + "?";
                cpeView.showConfirmDialog("Delete CPE eSIM", message,
                        new CpeActionRunnable(cpeView, this.client, this.value, this.detail, 2));
                return;
            }
            case 6: {
                GatewayScreen cpeView = this.view;
                String message = "Disable active eSIM " + GatewayScreen.maskEid(this.value) + " on " + this.detail + "?";
                cpeView.showConfirmDialog("Disable CPE eSIM", message,
                        new CpeActionRunnable(cpeView, this.client, this.value, this.detail, 1));
                return;
            }
            case 7: {
                GatewayScreen cpeView = this.view;
                // The nickname is read from pinField at the moment this runs; an empty entry only
                // shows a hint, and no dialog opens.
                String nickname = cpeView.pinField.getText().toString().trim();
                if (nickname.isEmpty()) {
                    cpeView.hint.setText("Enter new nickname above first.");
                } else {
                    String message = "Rename " + GatewayScreen.maskEid(this.value) + " to " + nickname + "?";
                    cpeView.showConfirmDialog("Rename CPE eSIM", message,
                            new UiTask(cpeView, this.client, this.value, this.detail, nickname, 1));
                }
                return;
            }
            case 8: {
                GatewayScreen cpeView = this.view;
                String title = "Switch to " + this.value;
                String message = TextUtil.concat3("Switch active OpenWrt eSIM profile to ", this.value, "?");
                // For kinds 8–10, value appears only in the text; on confirm, detail goes to
                // UiUpdateTask kinds 23, 22 and 21.
                cpeView.showConfirmDialog(title, message, new UiUpdateTask(cpeView, this.client, this.detail, 23));
                return;
            }
            case 9: {
                GatewayScreen cpeView = this.view;
                String title = "Delete " + this.value;
                String message = TextUtil.concat3("Permanently DELETE disabled profile ", this.value, "? Cannot be undone.");
                cpeView.showConfirmDialog(title, message, new UiUpdateTask(cpeView, this.client, this.detail, 22));
                return;
            }
            case 10: {
                GatewayScreen cpeView = this.view;
                String message = "Reconcile quota card-rotation state for " + this.value + "?";
                cpeView.showConfirmDialog("Reconcile Quota Rotation", message,
                        new UiUpdateTask(cpeView, this.client, this.detail, 21));
                return;
            }
            default: {
                GatewayScreen cpeView = this.view;
                GatewayClient gatewayClient = this.client;
                // Any kind above 10 selects the reader named by value, and detail becomes the
                // message passed to GatewayViewUpdate.
                cpeView.refreshReaders(gatewayClient, new CpeOperationTask(cpeView, gatewayClient, this.value, this.detail, 0));
                return;
            }
        }
    }
}
