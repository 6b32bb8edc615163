package unnamed;

import org.json.JSONArray;

/**
 * Shows a reader as selected once the gateway has accepted POST /v1/select: the reader list is
 * redrawn with it highlighted (when the list came along) and Read and Download are enabled.
 */
public final class GatewayViewUpdate implements Runnable {
    public final int kind;
    public final GatewayScreen screen;
    public final GatewayClient client;
    public final String readerId;
    public final String readerName;
    public final JSONArray readers;

    public GatewayViewUpdate(GatewayScreen screen, GatewayClient client, String readerId, String readerName, JSONArray readers, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.client = client;
        this.readerId = readerId;
        this.readerName = readerName;
        this.readers = readers;
    }

    @Override
    public final void run() {
        // Dropped when the screen closed or the client was replaced in the meantime.
        if (!screen.canRun(client)) {
            return;
        }
        screen.selectedId = readerId;
        if (readers != null) {
            screen.renderReaders(readers, client);
        }
        GatewayScreen.setButtonEnabled(screen.primaryButton, true);
        GatewayScreen.setButtonEnabled(screen.secondaryButton, true);
        screen.setStatus("Reader: " + readerName, "SELECTED", -15681151);
    }
}
