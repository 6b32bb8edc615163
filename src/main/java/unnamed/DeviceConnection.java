/*
 * A SimChannel that can also report whether it is connected and be disconnected.
 */
package unnamed;

public interface DeviceConnection extends SimChannel {
    boolean isConnected();

    void disconnect();
}
