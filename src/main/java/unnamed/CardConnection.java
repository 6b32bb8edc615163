/*
 * Payload channel that adds a connection check and a disconnect.
 */
package unnamed;

public interface CardConnection extends PayloadChannel
{
    boolean isConnected();

    void disconnect();
}
