package unnamed;

import java.util.ArrayList;

/**
 * One OpenWrt gateway found by discovery: the LAN beacon and the cloud list fill it, the result
 * list shows it, and GatewayClient.connect tries its addresses in order (LAN, remote, relay).
 */
public final class GatewayInfo {
    public final String id;
    public final String name;
    // https address of the gateway, "" when it has none
    public final String remoteUrl;
    // http://ip:port addresses on the LAN, tried first
    public final ArrayList<String> lanUrls = new ArrayList<>();
    public final ArrayList<String> capabilities = new ArrayList<>();
    // Seen by a LAN beacon
    public boolean lanReachable;
    // The cloud reports the relay tunnel as connected
    public boolean relayOnline;
    // Online on the LAN or in the cloud
    public boolean relayConfigured;
    public int cpeTotal;
    public int cpeOnline;

    public GatewayInfo(String id, String name, String remoteUrl) {
        this.id = id;
        this.name = name;
        this.remoteUrl = remoteUrl;
    }
}
