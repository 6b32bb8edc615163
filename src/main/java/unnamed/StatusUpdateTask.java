package unnamed;

public final class StatusUpdateTask
implements Runnable {
    public final int mode;
    public final CpeView view;
    public final GatewayClient client;

    @Override
    public final void run() {
    	switch (this.mode) {
			case 0: {
				if (this.view.canRun(this.client)) {
					this.view.statusText.setText(this.view.localizer.translate("gateway.failed"));
				}
				return;
            }
            case 1: {
            	if (this.view.canRun(this.client)) {
                    this.view.nameText.setText("Multi-WAN forwarding reconciled.");
                }
                return;
            }
            default: {
                if (this.view.canRun(this.client)) {
                    this.view.nameText.setText("LAN CPE discovery scan triggered.");
                }
            }
        }
    }

    public StatusUpdateTask(CpeView cpeView, GatewayClient gatewayClient, int mode) {
        this.mode = mode;
        this.view = cpeView;
        this.client = gatewayClient;
    }
}
