/*
 * Stand-in for the SIMCAT OpenWrt gateway's LAN discovery beacon: a thread that sends the signed
 * SIMCAT-GW-BEACON-v2 datagram to 127.0.0.1 on the beacon port (17815), the way the gateway
 * broadcasts it on the LAN. The tag and signature are HMAC-SHA256 values keyed from the shared
 * secret (the signed-in Passport token), as GatewayClient.verifyBeacon checks them.
 */
package stubs.gateway;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BeaconSender extends Thread {
    public static final int BEACON_PORT = 17815;

    private final GatewayStandIn gateway;
    private final String secret;
    private final int beaconPort;
    private final int intervalMs;
    public volatile int sent;

    public BeaconSender(GatewayStandIn gateway, String secret, int beaconPort, int intervalMs) {
        super("gateway-beacon");
        setDaemon(true);
        this.gateway = gateway;
        this.secret = secret;
        this.beaconPort = beaconPort;
        this.intervalMs = intervalMs;
    }

    /** Builds one beacon for the current time with a fresh nonce. */
    public JSONObject beacon(long nowSeconds, String nonce) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(("simcat-beacon-v2|" + secret.trim()).getBytes(StandardCharsets.UTF_8));
        String tag = hmacHex(key, "tag|" + secret.trim()).substring(0, 16);
        int port = gateway.port();
        String lanIps = "127.0.0.1";
        String signed = "SIMCAT-GW-BEACON-v2|" + gateway.gatewayId + "|" + gateway.name + "|" + port + "|" + tag + "|" + nowSeconds + "|" + nonce + "|" + lanIps;
        return new JSONObject().put("magic", "SIMCAT-GW-BEACON-v2").put("gateway_id", gateway.gatewayId).put("name", gateway.name)
                .put("port", port).put("subject_tag", tag).put("ts", nowSeconds).put("nonce", nonce)
                .put("lan_ips", new JSONArray().put(lanIps)).put("capabilities", new JSONArray().put("cpegw"))
                .put("version", "simcat.gateway/v2").put("sig", hmacHex(key, signed));
    }

    private static String hmacHex(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] out = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : out) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    @Override
    public void run() {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            long counter = 0;
            while (!isInterrupted()) {
                counter++;
                byte[] data = beacon(System.currentTimeMillis() / 1000, Long.toHexString(System.nanoTime()) + "-" + counter)
                        .toString().getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), beaconPort));
                sent++;
                Thread.sleep(intervalMs);
            }
        } catch (InterruptedException ignored) {
            // stop() ends the beacon
        } catch (Exception e) {
            System.err.println("beacon stopped: " + e);
        }
    }
}
