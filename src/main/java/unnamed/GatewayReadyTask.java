package unnamed;

import android.view.View;

import org.json.JSONArray;

/**
 * Shows the gateway list once the gateway reports ready.
 */
public final class GatewayReadyTask implements Runnable
{
    public final CpeView screen;
    public final GatewayClient target;
    public final boolean active;
    public final String gatewayName;
    public final String gatewayId;
    public final JSONArray gateways;

    public GatewayReadyTask(CpeView screen, GatewayClient target, boolean active, String gatewayName, String gatewayId, JSONArray gateways)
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
        CpeView screen = this.screen;
        GatewayClient target = this.target;
        // Skips all updates when canRun rejects the target.
        if (!screen.canRun(target)) return;

        var gatewayChanged = active;
        // Set before the sync check below, which reads connected again.
        screen.connected = gatewayChanged;
        screen.statusText.setText(screen.localizer.translate("gateway.ready") + " · " + gatewayName + " [" + gatewayId + "]");
        screen.readerLayout.removeAllViews();
        // At most 256 gateway buttons are built. Non-object entries are skipped.
        int gatewayCount = Math.min(gateways.length(), 256);

        for (int index = 0; index < gatewayCount; index++)
        {
            var gateway = gateways.optJSONObject(index);
            if (gateway == null)
                continue;

            var name = gateway.optString("name");
            var id = gateway.optString("id");
            var label = name + " · " + screen.localizer.translate("gateway.select");
            screen.addButton(screen.readerLayout, label, new CpeActionRunnable(screen, target, id, name, 11));
        }
        screen.headerLayout.setVisibility(gatewayChanged ? View.VISIBLE : View.GONE);
        // The sync runs only when active is true and the screen has a client.
        if (gatewayChanged)
        {
            var currentClient = screen.client;
            if (currentClient == null || !screen.connected) return;

            screen.runAction(currentClient, new SyncTask(screen, currentClient, 2));
        }
    }
}
