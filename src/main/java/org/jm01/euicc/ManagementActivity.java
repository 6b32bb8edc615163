/*
 * Builds a scrolling gateway-management screen entirely in code, keeping its views and state on a
 * GatewayScreen object rather than on the activity. onCreate must create that GatewayScreen and
 * its LocaleStrings first, because every view uses it as its Context and every label reads its
 * strings. It then stacks the sections in order: toolbar, status card with discovery button,
 * gateway address and token inputs, reader list, profile download, a hidden Multi-CPE section, and
 * a direct Ethernet CPE card. Buttons hand work to listener objects that receive the GatewayScreen
 * and a numeric code. onDestroy marks the screen closing, resets it and shuts down its executor.
 */
package org.jm01.euicc;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import unnamed.ActionClickListener2;
import unnamed.ExitModeClickListener;
import unnamed.GatewayScreen;
import unnamed.GatewayTask;
import unnamed.IconName;
import unnamed.LocaleStrings;
import unnamed.SimCatUtils;
import unnamed.SparkleBackgroundView;

public final class ManagementActivity extends Activity {

    /**
     * Holds every view built in onCreate plus the strings, executor and closing flag; onDestroy
     * checks it for null in case onCreate never reached the assignment.
     */
    private GatewayScreen page;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen window configuration is applied before any view is created or set as content.
        SimCatUtils.applyFullscreenWindow(this);
        page = new GatewayScreen(this);
        // strings must be assigned right after the GatewayScreen exists, since every text() call
        // below reads it.
        page.strings = new LocaleStrings(page);
        page.header = new LinearLayout(page);
        page.header.setOrientation(LinearLayout.VERTICAL);
        // page.dp converts density-independent units to pixels; the larger bottom padding of 40
        // leaves space below the last card inside the scroll view.
        page.header.setPadding(page.dp(16), page.dp(14), page.dp(16), page.dp(40));
        page.scrollView = new ScrollView(page);
        // Fill-viewport stretches the header to at least the visible height when its content is
        // shorter than the screen.
        page.scrollView.setFillViewport(true);
        page.scrollView.addView(page.header);
        // The refresh icon button is kept in overlay so the toolbar on the next line can embed it
        // as its trailing element.
        page.overlay = SimCatUtils.createIconButton(page, IconName.REFRESH, -12877066, 44, 20, page.strings.text("common.refresh"), new ActionClickListener2(page, 0));
        LinearLayout toolbar = SimCatUtils.createToolbar(page, page.strings.text("nav.router"), new ActionClickListener2(page, 3), page.overlay);
        // LayoutParams(-1, -2) means MATCH_PARENT width and WRAP_CONTENT height, the pattern used
        // throughout this method.
        page.header.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout hero = new LinearLayout(page);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setBackground(SimCatUtils.createCardBackground(page, 18, false));
        hero.setPadding(page.dp(16), page.dp(16), page.dp(16), page.dp(16));
        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(-1, -2);
        heroParams.topMargin = page.dp(12);
        page.header.addView(hero, heroParams);
        LinearLayout topRow = new LinearLayout(page);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1.0 lets the label take all horizontal space left after the chip,
        // which pushes the badge to the right edge.
        topRow.addView(page.createLabel(page.strings.text("gateway.pair"), 17, -460036, Typeface.BOLD), new LinearLayout.LayoutParams(0, -2, 1.0f));
        page.badge = page.createChip("GATEWAY", -13058568);
        topRow.addView(page.badge);
        hero.addView(topRow);
        page.statusTitle = page.createLabel(page.strings.text("gateway.idle"), 13, -6311735, Typeface.NORMAL);
        page.statusTitle.setPadding(0, page.dp(6), 0, page.dp(12));
        hero.addView(page.statusTitle);
        // hasCjkText() chooses between a hard-coded CJK label and an English one; the same choice
        // repeats for the token field, the disconnect button and the remote download controls.
        page.scanPanel = SimCatUtils.createIconActionButton(page, IconName.ROUTER, page.hasCjkText() ? "\u53d1\u73b0 OpenWrt \u7f51\u5173 (LAN / \u4e2d\u7ee7)" : "Discover OpenWrt Gateways", true, Color.WHITE, new ActionClickListener2(page, 4));
        hero.addView(page.scanPanel, new LinearLayout.LayoutParams(-1, page.dp(48)));
        // statusBar starts empty; it is only a container placed under the discovery button.
        page.statusBar = new LinearLayout(page);
        page.statusBar.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
        statusParams.topMargin = page.dp(8);
        hero.addView(page.statusBar, statusParams);
        SimCatUtils.addSectionHeader(page, page.header, page.strings.text("gateway.address"));
        LinearLayout creds = SimCatUtils.addCardPanel(page, page.header);
        // The final boolean of createInputField is true only for the two token fields in this
        // screen.
        page.gatewayUrlField = page.createInputField(creds, page.strings.text("gateway.address"), "https://router.example / http://192.168.1.1:17812", false);
        page.gatewayTokenField = page.createInputField(creds,
                page.hasCjkText() ? "\u914d\u5bf9\u5bc6\u94a5\uff08Passport \u5df2\u767b\u5f55\u53ef\u7559\u7a7a\uff09" : (page.strings.text("gateway.secret") + " (optional)"), "", true);
        LinearLayout credsButtons = new LinearLayout(page);
        credsButtons.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams credsParams = new LinearLayout.LayoutParams(-1, -2);
        credsParams.topMargin = page.dp(12);
        // actionButton is kept on page, while the disconnect button's return value is discarded,
        // so only the attach button can be reached later.
        page.actionButton = page.createButton(credsButtons, page.strings.text("gateway.attach"), true, false, new GatewayTask(page, 4), 1, 8);
        page.createButton(credsButtons, page.hasCjkText() ? "\u65ad\u5f00\u8fde\u63a5" : page.strings.text("gateway.disconnect"), false, true, new GatewayTask(page, 5), 1, 0);
        creds.addView(credsButtons, credsParams);
        SimCatUtils.addSectionHeader(page, page.header, page.strings.text("gateway.readers"));
        LinearLayout readers = SimCatUtils.addCardPanel(page, page.header);
        page.readersList = new LinearLayout(page);
        page.readersList.setOrientation(LinearLayout.VERTICAL);
        readers.addView(page.readersList);
        LinearLayout.LayoutParams readParams = new LinearLayout.LayoutParams(-1, page.dp(46));
        readParams.topMargin = page.dp(8);
        page.primaryButton = SimCatUtils.createActionButton(page, page.strings.text("gateway.read"), true, new ActionClickListener2(page, 1));
        // The read button starts disabled and dimmed to 0.45 alpha; nothing in this method enables
        // it again.
        page.primaryButton.setEnabled(false);
        page.primaryButton.setAlpha(0.45f);
        readers.addView(page.primaryButton, readParams);
        SimCatUtils.addSectionHeader(page, page.header, page.strings.text("gateway.profiles"));
        LinearLayout profiles = SimCatUtils.addCardPanel(page, page.header);
        page.connectionPanel = new LinearLayout(page);
        page.connectionPanel.setOrientation(LinearLayout.VERTICAL);
        profiles.addView(page.connectionPanel);
        View rowDivider = new View(page);
        rowDivider.setBackground(SimCatUtils.createDivider());
        // Math.max keeps the divider at least one pixel tall even if dp(1) rounds down to zero on
        // a low-density screen.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, Math.max(1, page.dp(1)));
        dividerParams.topMargin = page.dp(10);
        dividerParams.bottomMargin = page.dp(6);
        profiles.addView(rowDivider, dividerParams);
        page.passphraseField = page.createInputField(profiles, page.hasCjkText() ? "\u8fdc\u7a0b\u4e0b\u8f7d eSIM" : "Remote eSIM Download", "LPA:1$...", false);
        page.secondaryButton = SimCatUtils.createActionButton(page, page.hasCjkText() ? "\u4e0b\u8f7d\u914d\u7f6e\u81f3\u7f51\u5173\u8bfb\u5361\u5668" : "Download Profile to OpenWrt Reader", true, new ActionClickListener2(page, 2));
        // The download button starts disabled and dimmed in the same way as the read button.
        page.secondaryButton.setEnabled(false);
        page.secondaryButton.setAlpha(0.45f);
        LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(-1, page.dp(46));
        downloadParams.topMargin = page.dp(10);
        profiles.addView(page.secondaryButton, downloadParams);
        page.infoPanel = new LinearLayout(page);
        page.infoPanel.setOrientation(LinearLayout.VERTICAL);
        // infoPanel holds the whole Multi-CPE section and starts GONE, so it takes no layout space
        // until its visibility is changed.
        page.infoPanel.setVisibility(View.GONE);
        page.header.addView(page.infoPanel);
        SimCatUtils.addSectionHeader(page, page.infoPanel, "OpenWrt Multi-CPE & Multi-WAN (v2)");
        LinearLayout cpeCard = SimCatUtils.addCardPanel(page, page.infoPanel);
        // title, subtitle and hint start with empty text, so the card shows only its buttons until
        // they are filled.
        page.title = page.createLabel("", 13, -13058568, Typeface.BOLD);
        page.subtitle = page.createLabel("", 13, -6311735, Typeface.NORMAL);
        page.hint = page.createLabel("", 12, -12877066, Typeface.NORMAL);
        page.hint.setPadding(0, page.dp(4), 0, page.dp(8));
        cpeCard.addView(page.title);
        cpeCard.addView(page.subtitle);
        cpeCard.addView(page.hint);
        LinearLayout topActionRow = new LinearLayout(page);
        topActionRow.setOrientation(LinearLayout.HORIZONTAL);
        page.createButton(topActionRow, "Refresh Fleet", true, false, new GatewayTask(page, 8), 1, 8);
        page.createButton(topActionRow, "Scan LAN CPEs", false, false, new GatewayTask(page, 9), 1, 0);
        cpeCard.addView(topActionRow);
        LinearLayout secondActionRow = new LinearLayout(page);
        secondActionRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams secondActionParams = new LinearLayout.LayoutParams(-1, -2);
        secondActionParams.topMargin = page.dp(8);
        page.createButton(secondActionRow, "Reconcile Multi-WAN", false, false, new GatewayTask(page, 10), 1, 0);
        cpeCard.addView(secondActionRow, secondActionParams);
        TextView proxySecurityLabel = page.createLabel("Anti-Proxy Guard (VLESS / VPN)", 12, -9337954, Typeface.BOLD);
        proxySecurityLabel.setPadding(0, page.dp(12), 0, page.dp(6));
        cpeCard.addView(proxySecurityLabel);
        LinearLayout modeActionRow = new LinearLayout(page);
        modeActionRow.setOrientation(LinearLayout.HORIZONTAL);
        // One equal-width button is built per guard mode, in this order.
        String[] guardModes = new String[]{"off", "audit", "enforce", "strict"};
        for (int i = 0; i < guardModes.length; i++) {
            String mode = guardModes[i];
            Button modeBtn = new Button(page);
            modeBtn.setText(mode);
            modeBtn.setTextSize(12);
            SimCatUtils.styleButton(page, modeBtn, false);
            // Each listener captures its own mode string together with the code 3, so the four
            // buttons differ only by the mode they pass.
            modeBtn.setOnClickListener(new ExitModeClickListener(page, mode, 3));
            LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(0, page.dp(36), 1);
            // Only buttons before the last get a right margin, so gaps appear between buttons and
            // not after the final one.
            if (i < guardModes.length - 1) modeParams.rightMargin = page.dp(6);
            modeActionRow.addView(modeBtn, modeParams);
        }
        cpeCard.addView(modeActionRow);
        LinearLayout toolsActionRow = new LinearLayout(page);
        toolsActionRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams toolsParams = new LinearLayout.LayoutParams(-1, -2);
        toolsParams.topMargin = page.dp(10);
        page.createButton(toolsActionRow, "Quotas & Rotation", false, false, new GatewayTask(page, 11), 1, 8);
        page.createButton(toolsActionRow, "CPE SMS Inbox", false, false, new GatewayTask(page, 1), 1, 0);
        cpeCard.addView(toolsActionRow, toolsParams);
        // statusDetail is another empty container, placed between the action rows and the rename
        // and download inputs.
        page.statusDetail = new LinearLayout(page);
        page.statusDetail.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
        detailParams.topMargin = page.dp(12);
        cpeCard.addView(page.statusDetail, detailParams);
        page.pinField = page.createInputField(cpeCard, "CPE eSIM New Nickname", "Enter nickname for rename", false);
        page.nameField = page.createInputField(cpeCard, "CPE eSIM Download Code", "LPA:1$...", false);
        page.profilesPanel = new LinearLayout(page);
        page.profilesPanel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams profPanelParams = new LinearLayout.LayoutParams(-1, -2);
        profPanelParams.topMargin = page.dp(10);
        cpeCard.addView(page.profilesPanel, profPanelParams);

        SimCatUtils.addSectionHeader(page, page.header, "Direct Ethernet CPE eSIM (LAN / USB-C)");
        LinearLayout ethCard = SimCatUtils.addCardPanel(page, page.header);
        page.ethernetUrlField = page.createInputField(ethCard, "Ethernet CPE Bridge URL", "http://192.168.66.1:18080", false);
        page.ethernetTokenField = page.createInputField(ethCard, "CPE Bridge Token (ESIM_BRIDGE_TOKEN)", "", true);
        page.addressField = page.createInputField(ethCard, "Direct CPE New Nickname", "Optional rename value", false);
        LinearLayout ethActionRow = new LinearLayout(page);
        ethActionRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams ethActionParams = new LinearLayout.LayoutParams(-1, -2);
        ethActionParams.topMargin = page.dp(12);
        page.createButton(ethActionRow, "Discover Eth CPEs", true, false, new GatewayTask(page, 2), 1, 8);
        page.createButton(ethActionRow, "Read eSIM Chip", false, false, new GatewayTask(page, 3), 1, 0);
        ethCard.addView(ethActionRow, ethActionParams);
        page.ethernetStatus = page.createLabel("", 12, -6311735, Typeface.NORMAL);
        page.ethernetStatus.setPadding(0, page.dp(8), 0, page.dp(6));
        ethCard.addView(page.ethernetStatus);
        // profilesList starts empty at the bottom of the Ethernet card, under ethernetStatus.
        page.profilesList = new LinearLayout(page);
        page.profilesList.setOrientation(LinearLayout.VERTICAL);
        ethCard.addView(page.profilesList);

        // The scroll view is the outermost view built here; it is wrapped with the animated
        // background before it becomes the content view.
        View rootView = page.scrollView;
        if (rootView != null) {
            ViewGroup wrappedRoot = SparkleBackgroundView.wrapWithBackground(this, (ViewGroup) rootView);
            setContentView(wrappedRoot);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A local copy is checked for null, so teardown is skipped when onCreate failed before
        // page was assigned.
        GatewayScreen screen = page;
        if (screen != null) {
            // closing is set before reset and executor shutdown, so the flag is already true while
            // both of those run.
            screen.closing = true;
            screen.reset();
            // shutdownNow stops the executor without waiting for queued work, after the screen has
            // been reset.
            screen.executor.shutdownNow();
        }
        // The platform teardown runs last, after the screen's own cleanup.
        super.onDestroy();
    }
}
