package unnamed;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One Runnable per action, selected by the action code. Cases that touch views expect the UI
 * thread; case 12 does network I/O and is started through the owner's executor.
 */
public final class GatewayTask implements Runnable {
    public final int action;
    public final CpeView owner;

    public GatewayTask(CpeView owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // The busy flag keeps a second tap from starting another discovery; cases 14 and
                // 15 clear it.
                if (!owner.busy) {
                    owner.busy = true;
                    owner.discoverGatewaysButton.setEnabled(false);
                    owner.messageText.setText("Discovering OpenWrt gateways (LAN + Passport Relay)...");
                    owner.executor.execute(new GatewayTask(owner, 12));
                }
                break;
            case 1: {
                GatewayClient gateway = owner.gateway;
                if (gateway != null) {
                    owner.runWithGateway(gateway, new GatewayAction(owner, gateway, 1));
                }
                break;
            }
            case 2:
                if (!owner.busy) {
                    owner.busy = true;
                    owner.cpeStatusText.setText("Discovering Ethernet/USB-Ethernet CPEs via shared Go core...");
                    String user = owner.cpeUserInput.getText().toString().trim();
                    String password = owner.cpePasswordInput.getText().toString().trim();
                    owner.executor.execute(new CpeDiscoveryTask(owner, user, password, 0));
                }
                break;
            case 3:
                owner.refreshCpeNow();
                break;
            case 4:
                if (!owner.busy) {
                    owner.disconnect();
                    String address = owner.gatewayAddressInput.getText().toString();
                    String tokenText = owner.gatewayTokenInput.getText().toString();
                    // The token field is cleared before the client is built, so the text is gone
                    // even when construction fails.
                    owner.gatewayTokenInput.setText("");
                    try {
                        // A trimmed token of 32 or more characters is used directly; anything
                        // shorter falls back to the stored Passport session.
                        if (tokenText.trim().length() >= 32) {
                            owner.gateway = new GatewayClient(address, tokenText.trim());
                        } else {
                            owner.gateway = new GatewayClient(address, "Passport", UiaClient.loadSessionOrEmpty(), true);
                        }
                    } catch (Exception error) {
                        owner.messageText.setText(owner.localizer.translate("gateway.failed"));
                        return;
                    }
                    GatewayClient gateway = owner.gateway;
                    owner.runWithGateway(gateway, new GatewayAction(owner, gateway, 3));
                }
                break;
            case 5:
                owner.disconnect();
                break;
            case 6: {
                GatewayClient gateway = owner.gateway;
                if (gateway != null) {
                    owner.runWithGateway(gateway, new GatewayAction(owner, gateway, 0));
                }
                break;
            }
            case 7: {
                GatewayClient gateway = owner.gateway;
                String code = owner.activationCodeInput.getText().toString().trim();
                if (gateway != null && !code.isEmpty()) {
                    owner.confirm("Download eSIM Profile", "Start downloading this profile onto the OpenWrt reader?",
                            new GatewayInputTask(owner, gateway, code, 18));
                }
                break;
            }
            case 8: {
                GatewayClient gateway = owner.gateway;
                if (gateway != null && owner.gatewayReady) {
                    owner.runWithGateway(gateway, new GatewayAction(owner, gateway, 2));
                }
                break;
            }
            case 9: {
                GatewayClient gateway = owner.gateway;
                if (gateway != null) {
                    owner.runWithGateway(gateway, new GatewayAction(owner, gateway, 5));
                }
                break;
            }
            case 10:
                // Nothing is applied until the user confirms; then action 13 hands GatewayAction 6
                // to the gateway.
                owner.confirm("Reconcile Multi-WAN Forwarding",
                        "Apply OpenWrt nftables multi-WAN load-balancing rules now?", new GatewayTask(owner, 13));
                break;
            case 11: {
                GatewayClient gateway = owner.gateway;
                if (gateway != null) {
                    owner.runWithGateway(gateway, new GatewayAction(owner, gateway, 4));
                }
                break;
            }
            case 12: {
                // OpenWrt gateways are discovered over the LAN beacon (UDP/17815) and through the
                // cloud relay; results from both are merged by gateway id.
                ScreenBase screen = owner;
                LinkedHashMap<String, ProfileInfo> byId = new LinkedHashMap<>();

                ExpiringToken token = PassportGate.DEFAULT.cached;
                String relayToken = token != null && token.isValidAt(Instant.now()) ? token.value : "";
                String passportToken = UiaClient.loadSessionOrEmpty();
                // 1) LAN discovery: listen on UDP 17815 for beacons and keep those that verify
                //    against the relay token.
                if (relayToken != null && !relayToken.isEmpty()) {
                    // Always 1500 ms.
                    int windowMs = Math.max(800, 1500);
                    ArrayList<ProfileInfo> lan = new ArrayList<>();
                    HashSet<String> seenIds = new HashSet<>();
                    DatagramSocket sock = null;
                    try {
                        // Created unbound so address reuse can be set before binding port 17815.
                        sock = new DatagramSocket(null);
                        sock.setReuseAddress(true);
                        sock.bind(new InetSocketAddress(17815));
                        long deadline = System.currentTimeMillis() + windowMs;
                        byte[] buf = new byte[4096];
                        while (System.currentTimeMillis() < deadline) {
                            // At least 50 ms, because a timeout of 0 would block without limit. A
                            // timeout ends the listening window early.
                            sock.setSoTimeout((int) Math.max(50, deadline - System.currentTimeMillis()));
                            DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                            try {
                                sock.receive(pkt);
                            } catch (SocketTimeoutException timeout) {
                                break;
                            }
                            // The text is copied out of the shared 4096-byte buffer before the
                            // next receive overwrites it. Malformed JSON throws and ends the whole
                            // LAN step, but beacons already collected are kept.
                            JSONObject beacon = new JSONObject(new String(pkt.getData(), pkt.getOffset(),
                                    pkt.getLength(), StandardCharsets.UTF_8));
                            if (!GatewayClient.verifyBeacon(beacon, relayToken)) {
                                continue;
                            }
                            String id = beacon.optString("gateway_id", "");
                            // Only the first verified beacon per id within the window counts.
                            if (id.isEmpty() || !seenIds.add(id)) {
                                continue;
                            }
                            int port = beacon.optInt("port", 17812);
                            String name = beacon.optString("name", id);
                            beacon.optString("version", "");
                            ProfileInfo item = new ProfileInfo(id, name, "");
                            ArrayList<String> urls = item.tags;
                            item.enabled = true;
                            item.active = true;
                            String senderIp = pkt.getAddress() != null ? pkt.getAddress().getHostAddress() : "";
                            // The sender address comes first, then each lan_ips entry. Only LAN
                            // addresses are kept, without duplicates.
                            if (GatewayClient.isLanAddress(senderIp)) {
                                urls.add("http://" + senderIp + ":" + port);
                            }
                            JSONArray ips = beacon.optJSONArray("lan_ips");
                            if (ips != null) {
                                for (int ii = 0; ii < ips.length(); ii++) {
                                    String ip = ips.optString(ii, "");
                                    String url = "http://" + ip + ":" + port;
                                    if (GatewayClient.isLanAddress(ip) && !urls.contains(url)) urls.add(url);
                                }
                            }
                            JSONArray caps = beacon.optJSONArray("capabilities");
                            if (caps != null) {
                                for (int ci = 0; ci < caps.length(); ci++) item.notes.add(caps.optString(ci, ""));
                            }
                            lan.add(item);
                        }
                    } catch (Exception ignored) {
                        // LAN discovery is best-effort; the cloud step below still runs.
                    } finally {
                        if (sock != null) sock.close();
                    }
                    // LAN entries go in first, so the insertion-ordered map lists them before
                    // cloud-only gateways.
                    for (ProfileInfo item : lan) byId.put(item.key, item);
                }

                // 2) Cloud relay: list the user's gateways (bearer = Passport session).
                if (!passportToken.isEmpty()) {
                    ArrayList<ProfileInfo> cloud = new ArrayList<>();
                    HttpURLConnection gconn = null;
                    try {
                        // A non-HTTPS base URL fails this cast; the catch below then leaves the
                        // cloud list empty.
                        gconn = (HttpsURLConnection) new URL(ServerConfig.baseUrl + ServerConfig.gatewaysPath).openConnection();
                        gconn.setConnectTimeout(8000);
                        gconn.setReadTimeout(10000);
                        // A redirect is not followed, so it returns no 200 and yields no entries.
                        gconn.setInstanceFollowRedirects(false);
                        gconn.setRequestProperty("Authorization", "Bearer " + passportToken);
                        gconn.setRequestProperty("Accept", "application/json");
                        if (gconn.getResponseCode() == 200) {
                            String body;
                            try (InputStream in = gconn.getInputStream()) {
                                body = GatewayClient.readBody(in);
                            }
                            JSONArray gateways = new JSONObject(body).optJSONArray("gateways");
                            if (gateways != null) {
                                for (int gi = 0; gi < gateways.length(); gi++) {
                                    JSONObject g = gateways.optJSONObject(gi);
                                    if (g == null) continue;
                                    String gid = g.optString("id", "");
                                    if (gid.isEmpty()) continue;
                                    String gname = g.optString("name", gid);
                                    g.optString("version", "");
                                    String remoteUrl = g.optString("remoteUrl", "");
                                    ProfileInfo item = new ProfileInfo(gid, gname, remoteUrl);
                                    ArrayList<String> urls = item.tags;
                                    item.enabled = g.optBoolean("online", false);
                                    item.removable = g.optBoolean("relayConnected", false);
                                    JSONArray lan = g.optJSONArray("lanEndpoints");
                                    if (lan != null) {
                                        for (int ei = 0; ei < lan.length(); ei++) {
                                            String target = lan.optString(ei, "");
                                            if (!target.isEmpty() && !urls.contains(target)) urls.add(target);
                                        }
                                    }
                                    JSONArray caps = g.optJSONArray("capabilities");
                                    if (caps != null) {
                                        for (int ci = 0; ci < caps.length(); ci++) item.notes.add(caps.optString(ci, ""));
                                    }
                                    JSONObject cpeSummary = g.optJSONObject("cpeSummary");
                                    if (cpeSummary != null) {
                                        item.sortOrder = cpeSummary.optInt("total", 0);
                                        item.position = cpeSummary.optInt("online", 0);
                                        cpeSummary.optString("forward_mode", "");
                                    }
                                    cloud.add(item);
                                }
                            }
                        }
                    } catch (Exception ignored) {
                        // cloud listing is best-effort; LAN results still show
                    } finally {
                        if (gconn != null) gconn.disconnect();
                    }
                    for (ProfileInfo item : cloud) {
                        ProfileInfo seen = byId.get(item.key);
                        // For a gateway seen on both paths, add any new cloud endpoints, treat it
                        // as enabled if either source says so, and take the relay flag and CPE
                        // counts from the cloud.
                        if (seen != null) {
                            for (String tag : item.tags) if (!seen.tags.contains(tag)) seen.tags.add(tag);
                            seen.removable = item.removable;
                            seen.enabled = seen.enabled || item.enabled;
                            seen.sortOrder = item.sortOrder;
                            seen.position = item.position;
                        } else {
                            byId.put(item.key, item);
                        }
                    }
                }

                ArrayList<ProfileInfo> out = new ArrayList<>(byId.values());

                // Results go back to the UI thread; an empty list is delivered too.
                screen.runOnUi(new DiscoveryResultTask(screen, out, 9));
                break;
            }
            case 13: {
                GatewayClient gateway = owner.gateway;
                if (gateway != null) {
                    owner.runWithGateway(gateway, new GatewayAction(owner, gateway, 6));
                }
                break;
            }
            case 14:
                // View updates are skipped once the window is gone.
                if (!owner.windowDestroyed) {
                    owner.busy = false;
                    owner.discoverCpeButton.setEnabled(true);
                }
                break;
            case 15:
                if (!owner.windowDestroyed) {
                    owner.busy = false;
                    owner.discoverCpeButton.setEnabled(true);
                }
                break;
            default:
                if (!owner.windowDestroyed) {
                    owner.messageText.setText(owner.localizer.translate("gateway.failed"));
                }
                break;
        }
    }
}
