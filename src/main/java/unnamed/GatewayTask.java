/*
 * Carries out one screen action on `GatewayScreen`, picked by the `action` code given at
 * construction. Most actions pass the current `owner.client` to `owner.refreshReaders` with a
 * `SyncTask` code. Actions 0, 2 and 4 are guarded by `owner.busy`, which actions 14 and 15 clear
 * again unless the screen is closing. Action 0 schedules action 12 on `owner.executor`. Action 12
 * merges beacons heard on the local network with the cloud gateway listing and posts the result
 * back through `runOnUi` as `TaskRunnable` code 10.
 */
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

public final class GatewayTask implements Runnable {
    /**
     * Selects the `run` branch; a code not listed in the switch only shows the failure text.
     */
    public final int action;
    public final GatewayScreen owner;

    public GatewayTask(GatewayScreen owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // The `busy` check keeps a second discovery from starting while one is running.
                if (!owner.busy) {
                    owner.busy = true;
                    owner.scanPanel.setEnabled(false);
                    owner.statusTitle.setText("Discovering OpenWrt gateways (LAN + Passport Relay)...");
                    // The network work runs as action 12 on the executor, and its results come
                    // back only through `runOnUi`.
                    owner.executor.execute(new GatewayTask(owner, 12));
                }
                break;
            case 1: {
                GatewayClient gateway = owner.client;
                if (gateway != null) {
                    owner.refreshReaders(gateway, new SyncTask(owner, gateway, 1));
                }
                break;
            }
            case 2:
                if (!owner.busy) {
                    owner.busy = true;
                    owner.ethernetStatus.setText("Discovering Ethernet/USB-Ethernet CPEs via shared Go core...");
                    // Both fields are trimmed before `DiscoveryTask` mode 0 receives them.
                    String user = owner.ethernetTokenField.getText().toString().trim();
                    String password = owner.ethernetUrlField.getText().toString().trim();
                    owner.executor.execute(new DiscoveryTask(owner, user, password, 0));
                }
                break;
            case 3:
                owner.startEthernetRead();
                break;
            case 4:
                if (!owner.busy) {
                    // The screen is reset before a new client replaces `owner.client`.
                    owner.reset();
                    String address = owner.gatewayUrlField.getText().toString();
                    String tokenText = owner.gatewayTokenField.getText().toString();
                    // The token field is emptied as soon as it is read, so the token text does not
                    // remain in the field.
                    owner.gatewayTokenField.setText("");
                    try {
                        // A trimmed token of 32 or more characters is used directly. Anything
                        // shorter, including an empty field, falls back to the stored session; a
                        // 31-character token takes the fallback.
                        if (tokenText.trim().length() >= 32) {
                            owner.client = new GatewayClient(address, tokenText.trim());
                        } else {
                            owner.client = new GatewayClient(address, "Passport", UiaClient.loadSessionOrEmpty(), true);
                        }
                    } catch (Exception error) {
                        owner.statusTitle.setText(owner.strings.text("gateway.failed"));
                        return;
                    }
                    GatewayClient gateway = owner.client;
                    owner.refreshReaders(gateway, new SyncTask(owner, gateway, 3));
                }
                break;
            case 5:
                owner.reset();
                break;
            case 6: {
                GatewayClient gateway = owner.client;
                if (gateway != null) {
                    owner.refreshReaders(gateway, new SyncTask(owner, gateway, 0));
                }
                break;
            }
            case 7: {
                GatewayClient gateway = owner.client;
                String code = owner.passphraseField.getText().toString().trim();
                // An empty code does nothing; otherwise the download is handed to the confirm
                // dialog as `UiUpdateTask` 15.
                if (gateway != null && !code.isEmpty()) {
                    owner.showConfirmDialog("Download eSIM Profile", "Start downloading this profile onto the OpenWrt reader?",
                            new UiUpdateTask(owner, gateway, code, 15));
                }
                break;
            }
            case 8: {
                GatewayClient gateway = owner.client;
                // Unlike the other refresh actions, this one also requires `owner.connected`.
                if (gateway != null && owner.connected) {
                    owner.refreshReaders(gateway, new SyncTask(owner, gateway, 2));
                }
                break;
            }
            case 9: {
                GatewayClient gateway = owner.client;
                if (gateway != null) {
                    owner.refreshReaders(gateway, new SyncTask(owner, gateway, 5));
                }
                break;
            }
            case 10:
                // Nothing is applied until the user confirms; then action 13 hands SyncTask 6
                // to the gateway.
                owner.showConfirmDialog("Reconcile Multi-WAN Forwarding",
                        "Apply OpenWrt nftables multi-WAN load-balancing rules now?", new GatewayTask(owner, 13));
                break;
            case 11: {
                GatewayClient gateway = owner.client;
                if (gateway != null) {
                    owner.refreshReaders(gateway, new SyncTask(owner, gateway, 4));
                }
                break;
            }
            case 12: {
                // OpenWrt gateways are discovered over the LAN beacon (UDP/17815) and through the
                // cloud relay; results from both are merged by gateway id.
                GatewayScreen screen = owner;
                LinkedHashMap<String, GatewayInfo> byId = new LinkedHashMap<>();

                // The relay token is used only when a cached token is still valid now. Otherwise
                // it is empty and the LAN step is skipped.
                ExpiringToken token = PassportGate.DEFAULT.cached;
                String relayToken = token != null && token.isValidAt(Instant.now()) ? token.token : "";
                // An empty session skips the cloud step, so with neither token the posted list is
                // empty.
                String passportToken = UiaClient.loadSessionOrEmpty();
                // 1) LAN discovery: listen on UDP 17815 for beacons and keep those that verify
                //    against the relay token.
                if (relayToken != null && !relayToken.isEmpty()) {
                    // `Math.max(800, 1500)` is 1500, so the listening window lasts 1.5 s.
                    int windowMs = Math.max(800, 1500);
                    ArrayList<GatewayInfo> lan = new ArrayList<>();
                    HashSet<String> seenIds = new HashSet<>();
                    DatagramSocket sock = null;
                    try {
                        // The socket is created unbound so that address reuse can be set before
                        // `bind`; set afterwards, it would have no effect.
                        sock = new DatagramSocket(null);
                        sock.setReuseAddress(true);
                        sock.bind(new InetSocketAddress(17815));
                        long deadline = System.currentTimeMillis() + windowMs;
                        // One 4096-byte buffer is reused for every packet, and longer datagrams
                        // are truncated.
                        byte[] buf = new byte[4096];
                        while (System.currentTimeMillis() < deadline) {
                            // The timeout is recomputed from the time left, with a 50 ms floor
                            // because 0 would mean wait forever. With 20 ms left, it waits 50 ms,
                            // so the loop can overrun the deadline slightly.
                            sock.setSoTimeout((int) Math.max(50, deadline - System.currentTimeMillis()));
                            DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                            try {
                                sock.receive(pkt);
                            } catch (SocketTimeoutException timeout) {
                                break;
                            }
                            // A beacon that is not valid JSON throws into the outer catch and ends
                            // listening. Gateways already collected in `lan` are still kept,
                            // because they are copied after the try.
                            JSONObject beacon = new JSONObject(new String(pkt.getData(), pkt.getOffset(),
                                    pkt.getLength(), StandardCharsets.UTF_8));
                            if (!GatewayClient.verifyBeacon(beacon, relayToken)) {
                                continue;
                            }
                            String id = beacon.optString("gateway_id", "");
                            // Beacons with no id, or with an id already seen, are dropped, so the
                            // first beacon for each id wins.
                            if (id.isEmpty() || !seenIds.add(id)) {
                                continue;
                            }
                            // A beacon without a port falls back to 17812.
                            int port = beacon.optInt("port", 17812);
                            String name = beacon.optString("name", id);
                            beacon.optString("version", "");
                            GatewayInfo item = new GatewayInfo(id, name, "");
                            ArrayList<String> urls = item.lanUrls;
                            // Every gateway heard here is marked both relay-configured and
                            // LAN-reachable.
                            item.relayConfigured = true;
                            item.lanReachable = true;
                            // The sender's own address comes first if `isLanAddress` accepts it.
                            // Then each accepted `lan_ips` entry is added in beacon order,
                            // skipping duplicates.
                            String senderIp = pkt.getAddress() != null ? pkt.getAddress().getHostAddress() : "";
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
                                for (int ci = 0; ci < caps.length(); ci++) item.capabilities.add(caps.optString(ci, ""));
                            }
                            lan.add(item);
                        }
                    } catch (Exception ignored) {
                        // LAN discovery is best-effort; the cloud step below still runs.
                    } finally {
                        if (sock != null) sock.close();
                    }
                    // LAN results enter `byId` first, so the cloud merge below adds to them
                    // instead of replacing them.
                    for (GatewayInfo item : lan) byId.put(item.id, item);
                }

                // 2) Cloud relay: list the user's gateways (bearer = Passport session).
                if (!passportToken.isEmpty()) {
                    ArrayList<GatewayInfo> cloud = new ArrayList<>();
                    HttpURLConnection gconn = null;
                    try {
                        // If the connection is not HTTPS, the cast throws and the outer catch
                        // skips the cloud step.
                        gconn = (HttpsURLConnection) new URL(Endpoints.BASE_URL + Endpoints.GATEWAYS_PATH).openConnection();
                        gconn.setConnectTimeout(8000);
                        gconn.setReadTimeout(10000);
                        // Redirects are not followed, so a 3xx answer is treated like any other
                        // non-200 and yields no cloud gateways.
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
                                    GatewayInfo item = new GatewayInfo(gid, gname, remoteUrl);
                                    ArrayList<String> urls = item.lanUrls;
                                    // `online` feeds `relayConfigured`, while `relayConnected`
                                    // feeds `relayOnline`.
                                    item.relayConfigured = g.optBoolean("online", false);
                                    item.relayOnline = g.optBoolean("relayConnected", false);
                                    JSONArray lan = g.optJSONArray("lanEndpoints");
                                    if (lan != null) {
                                        for (int ei = 0; ei < lan.length(); ei++) {
                                            String target = lan.optString(ei, "");
                                            // Cloud endpoints are taken as given full URLs and are
                                            // not filtered by `isLanAddress`, unlike beacon
                                            // addresses.
                                            if (!target.isEmpty() && !urls.contains(target)) urls.add(target);
                                        }
                                    }
                                    JSONArray caps = g.optJSONArray("capabilities");
                                    if (caps != null) {
                                        for (int ci = 0; ci < caps.length(); ci++) item.capabilities.add(caps.optString(ci, ""));
                                    }
                                    JSONObject cpeSummary = g.optJSONObject("cpeSummary");
                                    if (cpeSummary != null) {
                                        // Missing counts default to 0.
                                        item.cpeTotal = cpeSummary.optInt("total", 0);
                                        item.cpeOnline = cpeSummary.optInt("online", 0);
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
                    // For an id already found on the LAN, new cloud URLs are appended after the
                    // LAN ones. `relayOnline` and the CPE counts take the cloud values, and
                    // `relayConfigured` is ORed, so it stays true. The LAN entry's name, remote
                    // URL and capabilities are kept. Ids not seen on the LAN are added as new
                    // entries.
                    for (GatewayInfo item : cloud) {
                        GatewayInfo seen = byId.get(item.id);
                        if (seen != null) {
                            for (String tag : item.lanUrls) if (!seen.lanUrls.contains(tag)) seen.lanUrls.add(tag);
                            seen.relayOnline = item.relayOnline;
                            seen.relayConfigured = seen.relayConfigured || item.relayConfigured;
                            seen.cpeTotal = item.cpeTotal;
                            seen.cpeOnline = item.cpeOnline;
                        } else {
                            byId.put(item.id, item);
                        }
                    }
                }

                // Insertion order is kept: LAN gateways in beacon arrival order, then cloud-only
                // gateways in listing order.
                ArrayList<GatewayInfo> out = new ArrayList<>(byId.values());

                screen.runOnUi(new TaskRunnable(screen, out, 10));
                break;
            }
            case 13: {
                GatewayClient gateway = owner.client;
                if (gateway != null) {
                    owner.refreshReaders(gateway, new SyncTask(owner, gateway, 6));
                }
                break;
            }
            case 14:
                // Once the screen is closing, `busy` and the button are left untouched.
                if (!owner.closing) {
                    owner.busy = false;
                    GatewayScreen.setButtonEnabled(owner.actionButton, true);
                }
                break;
            case 15:
                if (!owner.closing) {
                    owner.busy = false;
                    GatewayScreen.setButtonEnabled(owner.actionButton, true);
                }
                break;
            // Any other action code ends here and shows the failure text only while the screen is
            // not closing.
            default:
                if (!owner.closing) {
                    owner.statusTitle.setText(owner.strings.text("gateway.failed"));
                }
                break;
        }
    }
}
