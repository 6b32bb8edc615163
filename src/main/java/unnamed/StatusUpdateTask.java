/*
 * Runnable that writes one status text on GatewayScreen chosen by mode: 0 sets the failure title,
 * 1 sets the reconciliation hint, and any other value sets the discovery hint. Each text is
 * written only when canRun accepts this client.
 */
package unnamed;

public final class StatusUpdateTask
implements Runnable {
    public final int mode;
    public final GatewayScreen view;
    public final GatewayClient client;

    @Override
    public final void run() {
    	switch (this.mode) {
			case 0: {
				if (this.view.canRun(this.client)) {
					this.view.statusTitle.setText(this.view.strings.text("gateway.failed"));
				}
				return;
            }
            case 1: {
            	if (this.view.canRun(this.client)) {
                    this.view.hint.setText("Multi-WAN forwarding reconciled.");
                }
                return;
            }
            // Any mode other than 0 or 1 ends here.
            default: {
                if (this.view.canRun(this.client)) {
                    this.view.hint.setText("LAN CPE discovery scan triggered.");
                }
            }
        }
    }

    public StatusUpdateTask(GatewayScreen cpeView, GatewayClient gatewayClient, int mode) {
        this.mode = mode;
        this.view = cpeView;
        this.client = gatewayClient;
    }
}
