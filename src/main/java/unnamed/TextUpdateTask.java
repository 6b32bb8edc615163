/*
 * Runnable bound to an GatewayScreen and a string, with an action ID that picks one of two jobs. ID
 * 0 refreshes readers through the session's client with a NetworkRequestTask carrying the text.
 * Any other ID puts the text in the Ethernet URL field and starts an Ethernet read.
 */
package unnamed;

public final class TextUpdateTask implements Runnable {
    public final int actionId;
    public final GatewayScreen owner;
    public final String text;

    public TextUpdateTask(GatewayScreen owner, String text, int actionId) {
        this.actionId = actionId;
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (actionId) {
            case 0:
                GatewayScreen owner = this.owner;
                GatewayClient client = owner.client;
                // The client is read once into a local, and when it is null the task does nothing.
                if (client != null) {
                    owner.refreshReaders(
                            client, new NetworkRequestTask(owner, client, this.text, 4));
                    return;
                }
                return;
            default:
                this.owner.ethernetUrlField.setText(this.text);
                this.owner.startEthernetRead();
                return;
        }
    }
}
