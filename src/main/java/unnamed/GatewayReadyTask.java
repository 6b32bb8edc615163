/*
 * Runnable that applies a gateway-ready result to a GatewayScreen, but only while the screen's
 * canRun accepts the client this task was built for. It stores the active flag in screen.connected
 * and sets a status line with the gateway name and id. It then renders the readers and shows or
 * hides the info panel by the same flag. When active, it starts a reader refresh whose follow-up
 * is a SyncTask with code 2.
 */
package unnamed;

import android.view.View;

import org.json.JSONArray;

/**
 * Shows the gateway list once the gateway reports ready.
 */
public final class GatewayReadyTask implements Runnable
{
    public final GatewayScreen screen;
    public final GatewayClient target;
    public final boolean active;
    public final String gatewayName;
    public final String gatewayId;
    public final JSONArray gateways;

    public GatewayReadyTask(GatewayScreen screen, GatewayClient target, boolean active, String gatewayName, String gatewayId, JSONArray gateways)
    {
        this.screen = screen;
        this.target = target;
        this.active = active;
        this.gatewayName = gatewayName;
        this.gatewayId = gatewayId;
        this.gateways = gateways;
    }

    @Override
    public final void run()
    {
        GatewayScreen screen = this.screen;
        GatewayClient target = this.target;
        // Results for a client that canRun rejects are dropped, so the screen is left untouched.
        if (!screen.canRun(target)) return;

        var gatewayChanged = active;
        screen.connected = gatewayChanged;
        screen.setStatus(screen.strings.text("gateway.ready") + " · " + gatewayName + " [" + gatewayId + "]", "READY", -15681151);
        // The reader cards are drawn by the screen, at most 256, with a Select button each.
        screen.renderReaders(gateways, target);
        screen.infoPanel.setVisibility(gatewayChanged ? View.VISIBLE : View.GONE);
        if (gatewayChanged)
        {
            // The refresh goes to the screen's current client, not target, and is skipped when the
            // screen holds none.
            var currentClient = screen.client;
            if (currentClient == null || !screen.connected) return;

            screen.refreshReaders(currentClient, new SyncTask(screen, currentClient, 2));
        }
    }
}
