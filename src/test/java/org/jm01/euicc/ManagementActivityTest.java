/*
 * Runs ManagementActivity, the router screen, against GatewayStandIn, a local HTTP server, and in
 * one test against a CpeBridge as well. Setup seeds one reader with two profiles and one CPE with
 * one enabled and one disabled profile, starts the server, builds the activity and pulls its
 * private GatewayScreen out by reflection so tests can press its buttons and read its panels.
 * Requests run in the background: waitIdle polls page.busy while idling the main looper, and
 * confirm accepts the latest dialog and waits again. Assertions check both the state the server
 * recorded and the texts shown; teardown destroys the activity before stopping the servers.
 */
package org.jm01.euicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.engine.EngineInstaller;
import stubs.gateway.BeaconSender;
import stubs.gateway.CpeBridge;
import stubs.gateway.GatewayStandIn;
import unnamed.GatewayScreen;
import unnamed.PassportGate;

/** The router screen behind the sign-in gate, against the gateway stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ManagementActivityTest {
    /**
     * The pairing token the gateway accepts; wrongTokenShowsRefusal sends a different one.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef-pairing";
    /**
     * CPE_ON is enabled and CPE_OFF disabled at setup, so Disable and Rename act on the first and
     * Enable and Delete on the second.
     */
    private static final String CPE_ON = "8944000000000000037";
    private static final String CPE_OFF = "8944000000000000045";

    private GatewayStandIn gateway;
    private CpeBridge bridge;
    private ActivityController<ManagementActivity> controller;
    private ManagementActivity activity;
    private GatewayScreen page;

    @Before
    public void openBehindGate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSession.signIn(context);
        gateway = new GatewayStandIn("gw-test", "Test gateway", TOKEN, null);
        gateway.addReader("r1", "Reader A");
        gateway.addReaderProfile("r1", "8949000000000000011", "Travel", true);
        gateway.addReaderProfile("r1", "8949000000000000029", "Home", false);
        gateway.addCpe("cpe-1", "Attic CPE", "Quectel", "127.0.0.1", 18080, "89049032000000000000000000000123", true);
        gateway.addCpeProfile("cpe-1", CPE_ON, "Operator A", true);
        gateway.addCpeProfile("cpe-1", CPE_OFF, "Operator B", false);
        // Port 0 lets the system pick a free port; baseUrl() then reports the real address.
        gateway.start(0);
        controller = Robolectric.buildActivity(ManagementActivity.class).setup();
        activity = controller.get();
        // page is a private field, read by reflection; renaming it in ManagementActivity breaks
        // every test here.
        Field field = ManagementActivity.class.getDeclaredField("page");
        field.setAccessible(true);
        page = (GatewayScreen) field.get(activity);
    }

    @After
    public void stopStandIns() {
        // The activity is taken down first so no request of its own is still aimed at the servers
        // as they stop.
        controller.pause().stop().destroy();
        gateway.stop();
        // Only the Ethernet test creates a bridge, so it may be null.
        if (bridge != null) bridge.stop();
    }

    @Test
    public void discoveryListsStandInGateway() {
        // The beacon carries the gate's cached token, which discovery must accept for the gateway
        // to be listed.
        gateway.startBeacon(PassportGate.DEFAULT.cached.token, BeaconSender.BEACON_PORT, 200);
        page.scanPanel.performClick();
        waitIdle();
        // Exactly one gateway must be found, and the status bar must name it and its transport.
        assertTrue(page.statusTitle.getText().toString().startsWith("Found 1 OpenWrt gateway(s)"));
        assertTrue(texts(page.statusBar).contains("Test gateway"));
        assertTrue(texts(page.statusBar).contains("Direct LAN transport"));
    }

    @Test
    public void attachWithTokenShowsStatusAndReaders() {
        attach(TOKEN);
        // The title joins the ready text, the gateway's name and its base URL in brackets.
        assertEquals(page.strings.text("gateway.ready") + " · Test gateway [" + gateway.baseUrl() + "]", page.statusTitle.getText().toString());
        assertTrue(texts(page.readersList).contains("Reader A"));
        assertEquals(View.VISIBLE, page.infoPanel.getVisibility());
    }

    @Test
    public void wrongTokenShowsRefusal() {
        attach("ffffffffffffffffffffffffffffffff");
        assertEquals(page.strings.text("gateway.failed"), page.statusTitle.getText().toString());
        assertEquals(0, page.readersList.getChildCount());
        // At least one request reached the server, so the refusal came from the gateway, not from
        // a check on the device.
        assertTrue(gateway.requestCount > 0);
    }

    @Test
    public void emptyAddressShowsMessage() {
        // An empty token also blanks the URL, and the zero request count shows the screen refuses
        // without contacting the gateway.
        attach("");
        assertEquals(page.strings.text("gateway.failed"), page.statusTitle.getText().toString());
        assertEquals(0, gateway.requestCount);
    }

    @Test
    public void readingReaderShowsItsProfiles() {
        selectReader();
        // The primary button reads the selected reader's profiles into the connection panel.
        page.primaryButton.performClick();
        waitIdle();
        assertTrue(texts(page.connectionPanel).contains("Travel · 8949000000000000011 · enabled"));
        assertTrue(texts(page.connectionPanel).contains("Home · 8949000000000000029 · disabled"));
    }

    @Test
    public void downloadToReaderAddsProfile() {
        selectReader();
        // The activation code goes into the passphrase field; the secondary button starts the
        // download that confirm() accepts.
        page.passphraseField.setText("LPA:1$smdp.example$Roamer");
        page.secondaryButton.performClick();
        confirm();
        // Index 2 is the new profile, after the two seeded ones.
        assertEquals("Roamer", gateway.readers.get("r1").profiles.get(2).name);
        assertTrue(page.statusTitle.getText().toString().startsWith("Download: completed · installed "));
    }

    @Test
    public void cpeEnableActivatesProfile() {
        openCpeProfiles();
        // The first Enable button found in the panel belongs to CPE_OFF, the only disabled
        // profile.
        click(page.profilesPanel, "Enable");
        confirm();
        assertTrue(gateway.cpeProfile("cpe-1", CPE_OFF).enabled);
        // The hint names the profile through GatewayScreen.maskEid of its ICCID.
        assertEquals("Activated CPE eSIM " + GatewayScreen.maskEid(CPE_OFF), page.hint.getText().toString());
    }

    @Test
    public void cpeDisableDeactivatesProfile() {
        openCpeProfiles();
        click(page.profilesPanel, "Disable");
        confirm();
        assertFalse(gateway.cpeProfile("cpe-1", CPE_ON).enabled);
        assertEquals("Disabled CPE eSIM " + GatewayScreen.maskEid(CPE_ON), page.hint.getText().toString());
    }

    @Test
    public void cpeDeleteRemovesProfile() {
        openCpeProfiles();
        click(page.profilesPanel, "Delete");
        confirm();
        assertNull(gateway.cpeProfile("cpe-1", CPE_OFF));
        assertEquals("Deleted CPE eSIM " + GatewayScreen.maskEid(CPE_OFF), page.hint.getText().toString());
    }

    @Test
    public void cpeRenameSetsNickname() {
        openCpeProfiles();
        // The rename reads the new nickname from the PIN field, so it is set before Rename is
        // pressed.
        page.pinField.setText("Roaming");
        click(page.profilesPanel, "Rename");
        confirm();
        assertEquals("Roaming", gateway.cpeProfile("cpe-1", CPE_ON).nickname);
        assertEquals("Renamed CPE eSIM " + GatewayScreen.maskEid(CPE_ON), page.hint.getText().toString());
    }

    @Test
    public void ethernetCpeSwitchAppliesThroughEngine() throws Exception {
        // The engine is installed before anything is read, since the switch below is applied
        // through it.
        EngineInstaller.install(activity);
        bridge = new CpeBridge("bridge-token", "89049032000000000000000000000456");
        bridge.addProfile("8933000000000000051", "Bridge A", true);
        bridge.addProfile("8933000000000000069", "Bridge B", false);
        bridge.start(0);
        page.ethernetUrlField.setText(bridge.baseUrl());
        page.ethernetTokenField.setText("bridge-token");
        click(page.header, "Read eSIM Chip");
        waitIdle();
        assertTrue(texts(page.profilesList).contains("Bridge B"));
        // The first Switch button belongs to Bridge B, the profile that is not enabled.
        click(page.profilesList, "Switch");
        confirm();
        assertTrue(bridge.profile("8933000000000000069").enabled);
        // The status must report the switch and a healthy result afterward.
        assertTrue(page.ethernetStatus.getText().toString().startsWith("Switched to Bridge B · Health=ok"));
    }

    private void attach(String token) {
        // The URL is left empty only when the token is, which is what emptyAddressShowsMessage
        // relies on.
        page.gatewayUrlField.setText(token.isEmpty() ? "" : gateway.baseUrl());
        page.gatewayTokenField.setText(token);
        page.actionButton.performClick();
        waitIdle();
    }

    private void selectReader() {
        attach(TOKEN);
        click(page.readersList, page.strings.text("gateway.select"));
        waitIdle();
        // The gateway records which reader was selected, showing the select request reached it.
        assertEquals("r1", gateway.selectedReader);
    }

    private void openCpeProfiles() {
        attach(TOKEN);
        // The fleet must be refreshed before the CPE entry appears in the status detail.
        click(page.infoPanel, "Refresh Fleet");
        waitIdle();
        click(page.statusDetail, "CPE eSIM");
        waitIdle();
        assertTrue(texts(page.profilesPanel).contains("CPE eSIM Chip (cpe-1)"));
    }

    /** Presses Confirm on the dialog just shown and waits for the request it starts. */
    private void confirm() {
        // Idling first lets the dialog posted by the previous click be shown before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitIdle();
    }

    /** Runs the main looper until the screen's background request has finished. */
    private void waitIdle() {
        waitFor(() -> !page.busy);
    }

    private static void waitFor(BooleanSupplier done) {
        // Wall-clock deadline of 20 s; each turn idles the looper and sleeps 20 ms, and a final
        // idle delivers work posted as the condition turned true.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interruption becomes an AssertionError, so callers need not declare
                // InterruptedException.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    private static void click(View root, String text) {
        Button button = find(root, text);
        assertNotNull("no button " + text, button);
        button.performClick();
    }

    /**
     * Depth-first search for a Button whose whole text equals text; the first match wins and null
     * means none.
     */
    private static Button find(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Collects every TextView's text, Buttons included, each ending with a newline, in depth-first
     * order.
     */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(texts(group.getChildAt(i)));
        }
        return sb.toString();
    }
}
