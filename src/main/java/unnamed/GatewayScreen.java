/*
 * Builds the gateway screen's views in code and runs its network work off the UI thread. Small
 * view factories add styled views to a parent and return them. renderReaders and renderProfiles
 * use them to rebuild the reader list and the CPE profile list from JSON. Each background start
 * (scan, reader refresh, Ethernet read or apply) checks and sets busy on the UI thread, then hands
 * one task to a single-thread executor, so requests run one at a time in the order submitted.
 * probeGateway makes its requests on the calling thread and posts the results back with
 * runOnUi; reset drops the client, so work tied to the old client fails canRun.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayScreen extends BaseActivityWrapper {
    /**
     * One worker thread, so queued tasks never overlap and run in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public EditText gatewayUrlField;

    public EditText gatewayTokenField;
    public EditText pinField;
    public EditText passphraseField;
    public EditText nameField;
    public EditText ethernetUrlField;
    public EditText ethernetTokenField;
    public EditText addressField;

    public TextView badge;
    public TextView title;
    public TextView hint;
    public TextView statusTitle;
    public TextView ethernetStatus;

    public TextView subtitle;

    public LinearLayout header;
    public LinearLayout statusDetail;
    public LinearLayout statusBar;
    public LinearLayout readersList;
    public LinearLayout infoPanel;
    public LinearLayout connectionPanel;
    public LinearLayout ethernetPanel;
    public LinearLayout profilesList;
    public LinearLayout profilesPanel;
    public LinearLayout scanPanel;
    public ScrollView scrollView;

    public Button actionButton;
    public Button primaryButton; 
    public Button secondaryButton; 

    /**
     * canRun compares the client by identity, so replacing or nulling this field invalidates work
     * started for the previous client.
     */
    public GatewayClient client;
    public String selectedId = ""; // Track the currently selected reader
    
    public boolean connected;
    public boolean busy; // Blocks starting another background request
    /**
     * Volatile so that a write on one thread is seen at once by canRun on any other thread.
     */
    public volatile boolean closing;

    public LocaleStrings strings;

    public FrameLayout overlay;

    public GatewayScreen(final Activity activity) {
        super(activity);
    }

    // Adds a labelled single-line input field to the parent and returns it
    public final EditText createInputField(LinearLayout parent, String label, String placeholder, boolean password) {
        // The label is added first and then the 48dp-high full-width field, so the pair stacks in
        // order in a vertical parent.
        final TextView fieldLabel = createLabel(label, 12, -6311735, Typeface.BOLD);
        fieldLabel.setPadding(0, dp(10), 0, dp(5));
        parent.addView(fieldLabel);

        final EditText input = new EditText(this);
        input.setSingleLine(true);
        // With state saving off, the framework does not restore typed text, such as a token, when
        // the view is recreated.
        input.setSaveEnabled(false);
        input.setTextSize(14.0f);
        // Password fields mask their text; every other field gets the URI variation for typing
        // URLs and hosts.
        input.setInputType(InputType.TYPE_CLASS_TEXT | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_URI));
        input.setTextColor(-460036);
        input.setHintTextColor(-9337954);
        
        // An empty placeholder leaves the field without hint text.
        if (!placeholder.isEmpty()) input.setHint(placeholder);
        
        input.setPadding(dp(14), 0, dp(14), 0);
        input.setBackground(SimCatUtils.createFocusSelector(this));
        // Left-to-right direction keeps URLs and tokens readable in right-to-left locales.
        input.setTextDirection(View.TEXT_DIRECTION_LTR);
        
        parent.addView(input, new LinearLayout.LayoutParams(-1, dp(48)));
        return input;
    }

    /**
     * Returns a label that is not yet attached to any parent; size is in sp, and style is a
     * Typeface style such as Typeface.BOLD.
     */
    public final TextView createLabel(String text, int size, int color, int style) {
        final TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(size);
        tv.setTypeface(Typeface.DEFAULT, style);
        tv.setGravity(8388611);
        tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        tv.setTextDirection(View.TEXT_DIRECTION_LTR);
        return tv;
    }

    // Builds a compact chip label drawn in the given color
    public final TextView createChip(String text, int color) {
        final TextView chip = new TextView(this);
        chip.setText(text);
        chip.setTextSize(11.0f);
        chip.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // The text colour is forced to full opacity while the outline gets the colour as passed.
        // For example, 0x3300FF00 gives text 0xFF00FF00 and a translucent border.
        chip.setTextColor(0xFF000000 | (color & 0x00FFFFFF));
        chip.setIncludeFontPadding(false);
        chip.setPadding(dp(10), dp(4), dp(10), dp(4));
        chip.setBackground(SimCatUtils.createOutlineDrawable(this, color, 999));
        return chip;
    }

    public final Button createButton(LinearLayout parent, String text, boolean primary, boolean danger, Runnable action, float weight, int spacing) {
        // Primary styling applies only when the button is not also a danger button, and the action
        // runs through ExitModeClickListener rather than being called directly.
        final Button button = SimCatUtils.createActionButton(this, text, primary && !danger, new ExitModeClickListener(this, action, 4));
        button.setTextSize(13.0f);
        button.setMaxLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);

        // Danger styling replaces the background, text colour and typeface chosen above.
        if (danger) {
            button.setBackground(SimCatUtils.createDangerBackground(this, 12));
            button.setTextColor(-79158);
            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }

        final LinearLayout.LayoutParams btnP;
        // A positive weight gives zero width, so the row's space is shared out by weight, as the
        // profile action rows do with equal weights; otherwise the button spans the full width.
        if (weight > 0.0f) {
            btnP = new LinearLayout.LayoutParams(0, dp(44), weight);
        } else {
            btnP = new LinearLayout.LayoutParams(-1, dp(44));
        }
        btnP.leftMargin = dp(0);
        // Only the right margin is set, so the last button in a row passes spacing 0 to end flush
        // with the row.
        btnP.rightMargin = dp(spacing);
        
        parent.addView(button, btnP);
        return button;
    }

    // Adds a card to the parent; an active card gets the highlighted background
    public final LinearLayout createCard(LinearLayout parent, boolean activeCard) {
        // Cards stack vertically with an 8dp top margin between them.
        final LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        
        if (activeCard) {
            card.setBackground(SimCatUtils.createPrimaryBackground(this));
        } else {
            card.setBackground(SimCatUtils.createCardBackground(this, 16, false));
        }
        
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        final LinearLayout.LayoutParams cardP = new LinearLayout.LayoutParams(-1, -2);
        cardP.topMargin = dp(8);
        parent.addView(card, cardP);
        return card;
    }

    // Any character above U+2E80 counts as CJK
    public final boolean hasCjkText() {
        // The sample is the localized nav.router string; with no strings loaded it is empty and
        // the result is false. For example, any Han character exceeds 11904 and returns true,
        // while Latin text never does.
        String sample = strings != null ? strings.text("nav.router") : "";
        for (int i = 0; i < sample.length(); i++) {
            if (sample.charAt(i) > 11904) return true;
        }
        return false;
    }

    public int dp(int dp) {
        // Scales by screen density and rounds to the nearest pixel: at density 2.75, dp(14) is
        // 38.5 and rounds to 39.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final void showConfirmDialog(String title, String msg, Runnable task) {
        // The dialog is built on the host activity. Confirm runs the task through
        // DialogClickListener3; Cancel has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setPositiveButton("Confirm", new DialogClickListener3(1, task)).setNegativeButton("Cancel", null).show();
    }

    public final void setStatus(final String title, final String detail, final int detailColor) {
        // statusTitle must already exist, while the badge is optional. The badge chip gets
        // opaque text and uses the colour as passed for its outline.
        statusTitle.setText(title);
        if (badge != null) {
            badge.setText(detail);
            badge.setTextColor(0xFF000000 | (detailColor & 0x00FFFFFF));
            badge.setBackground(SimCatUtils.createOutlineDrawable(this, detailColor, 999));
        }
    }

    public static void setButtonEnabled(final Button button, final boolean enabled) {
        // A null button is ignored, so callers can pass buttons that have not been created yet.
        if (button == null) {
            return;
        }
        button.setEnabled(enabled);
        // A disabled button is drawn at 45% opacity as well as refusing clicks.
        button.setAlpha(enabled ? 1.0f : 0.45f);
    }

    // Starts gateway discovery in the background
    public final void startScan() {
        // A start while busy is set is dropped, not queued.
        if (busy) {
            return;
        }
        busy = true;
        
        // The scan panel is dimmed and disabled only if it has been built.
        if (scanPanel != null) {
            scanPanel.setEnabled(false);
            scanPanel.setAlpha(0.6f);
        }
        
        setStatus("Discovering OpenWrt gateways (LAN + Passport Relay)...", "SCANNING", -12877066);
        // The discovery work runs on the executor, and this method returns at once.
        executor.execute(new GatewayTask(this, 12));
    }

    public final void probeGateway(GatewayClient activeClient) throws IOException, JSONException {
        // Both replies are parsed as JSON, and any IOException or JSONException leaves the screen
        // untouched, because posting to the UI thread is the last step.
        final JSONObject status = new JSONObject(activeClient.request("GET", "/v1/status", null));

        // Example: version simcat.gateway/v2 with paired true passes the check below; v3, a
        // missing version or paired false all throw IOException("unpaired").
        final String version = status.optString("version");

        // Only paired v1/v2 gateways are accepted
        if ((!"simcat.gateway/v1".equals(version) && !"simcat.gateway/v2".equals(version)) || !status.optBoolean("paired")) {
            throw new IOException("unpaired");
        }

        // hasCpegw becomes true only if some capabilities entry equals cpegw. A missing array or
        // no match leaves it false, and the search stops at the first match.
        boolean hasCpegw = false;
        final JSONArray capabilities = status.optJSONArray("capabilities");
        if (capabilities != null) {
            int i = 0;
            while (i < capabilities.length()) {
                if ("cpegw".equals(capabilities.optString(i))) {
                    hasCpegw = true;
                    break;
                }
                else {
                    ++i;
                }
            }
        }

        // Readers are fetched on this thread before the UI update is posted
        final JSONArray readers = new JSONArray(activeClient.request("GET", "/v1/readers", null));
        // A missing name falls back to the fixed default.
        String gatewayName = status.optString("name", "SIMCAT OpenWrt");

        // All view changes happen in GatewayReadyTask on the UI thread. It receives the client, the
        // capability flag, the name, the client's base URL and the readers array.
        runOnUi(new GatewayReadyTask(this, activeClient, hasCpegw, gatewayName, activeClient.baseUri != null ? activeClient.baseUri.toString() : activeClient.gatewayId, readers));
    }

    // Render a list of readers on the page
    public final void renderReaders(JSONArray readers, GatewayClient currentClient) {
        // Old rows are removed first, so each call fully replaces the list.
        this.readersList.removeAllViews();
        
        // An empty array shows a single message and no cards.
        if (readers.length() == 0) {
            TextView empty = createLabel("No OpenWrt eUICC readers reported yet.", 13, -9337954, 0);
            
            empty.setPadding(0, dp(4), 0, dp(4));
            this.readersList.addView(empty);
            return;
        }

        int i = 0;
        // At most 256 entries are drawn, and entries that are not JSON objects are skipped.
        while (i < Math.min(readers.length(), 0x100)) {
            final JSONObject reader = readers.optJSONObject(i);
            
            if (reader == null) {
                i++;
                continue;
            }

            final String id = reader.optString("id");
            final String name = reader.optString("name");
            // When this id equals selectedId, the card is highlighted and the button reads
            // Selected.
            boolean isSelected = id.equals(this.selectedId);

            // This local is the new card; it shadows the readersList field of the same name.
            final LinearLayout readersList = createCard(this.readersList, isSelected);

            final LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(16);

            row.addView(createLabel(name, 15, -460036, Typeface.BOLD), new LinearLayout.LayoutParams(0, -2, 1.0f));

            final Button selectBtn = new Button(this);
            // strings must be non-null here for any reader that is not selected.
            selectBtn.setText(isSelected ? "Selected" : strings.text("gateway.select"));
            selectBtn.setTextSize(12.0f);
            SimCatUtils.styleButton(this, selectBtn, isSelected);
            
            // Mode 1 of ViewClickListener gets the client, this reader's id and name, and the full
            // readers array.
            selectBtn.setOnClickListener(new ViewClickListener(this, currentClient, id, name, readers, 1));
            
            row.addView(selectBtn, new LinearLayout.LayoutParams(-2, dp(36)));
            readersList.addView(row);
            i++;
        }
    }

    public final void startEthernetRead() {
        if (busy) return;
        // Both values are trimmed; the token may be empty but the URL may not.
        final String url = ethernetUrlField.getText().toString().trim();
        final String token = ethernetTokenField.getText().toString().trim();
        
        // A missing URL only shows a message and leaves busy unset, so the user can try again.
        if (url.isEmpty()) {
            ethernetStatus.setText("Enter Ethernet CPE URL first.");
            return;
        }
        
        busy = true;
        ethernetStatus.setText("Reading Ethernet CPE eSIM chip...");
        // DiscoveryTask gets the trimmed URL and token, with mode 1 (inspect).
        executor.execute(new DiscoveryTask(this, url, token, 1));
    }

    public final void startEthernetApply(final String op, final String url, final String token, final String value, final String param4) {
        // Unlike startEthernetRead, no argument is checked before the task is queued.
        if (busy) return;
        
        busy = true;
        // The op string appears as given in the status text.
        ethernetStatus.setText("Applying " + op + " on Ethernet CPE...");
        executor.execute(new ActionRunnable(this, op, url, token, value, param4));
    }

    // Render populated CPE profile cards and chips
    public final void renderProfiles(final String baseUrl, final String token, final JSONObject data, final String message) {
        // The list is always cleared first, so a null result leaves it empty.
        profilesList.removeAllViews();
        
        if (data == null) {
            // message must be non-null; an empty one is replaced by a default text.
            ethernetStatus.setText(message.isEmpty() ? "No Ethernet CPE response." : message);
            return;
        }

        // Example: message OK, health good and no eid_hash give "OK · Health=good · EID=—". An
        // empty message drops both the prefix and its separator.
        ethernetStatus.setText((message.isEmpty() ? "" : message + " · ") + "Health=" + data.optString("health") + " · EID=" + data.optString("eid_hash", "—"));
        final JSONArray profiles = data.optJSONArray("profiles");
        // Without a profiles array, only the status line is shown.
        if (profiles == null) return;

        for (int i = 0; i < profiles.length(); i++) {
            final JSONObject profile = profiles.optJSONObject(i);
            if (profile == null) continue;

            // The ref field is the id passed to every action, and the name falls back to it.
            final String iccid = profile.optString("ref", "");
            final String name = profile.optString("name", iccid);
            final boolean enabled = profile.optBoolean("enabled", false);

            // Enabled profiles get the highlighted card.
            final LinearLayout card = createCard(profilesList, enabled);

            final LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(16);
            header.addView(createLabel(name, 14, -460036, Typeface.BOLD), new LinearLayout.LayoutParams(0, -2, 1.0f));
            
            // A missing state falls back to enabled or disabled according to the flag, and is then
            // upper-cased for the chip.
            final String displayState = profile.optString("state", enabled ? "enabled" : "disabled").toUpperCase();
            final int colorStatus = enabled ? -15681151 : -9337954;
            header.addView(createChip(displayState, colorStatus));
            card.addView(header);

            final TextView maskedInfo = createLabel(profile.optString("iccid_mask", ""), 12, -6311735, 0);
            maskedInfo.setPadding(0, dp(4), 0, dp(8));
            card.addView(maskedInfo);

            final LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(LinearLayout.HORIZONTAL);

            // A disabled profile can be switched to or deleted, while an enabled one can only be
            // disabled. Modes 0 to 3 of ProfileActionTask select switch, delete, disable and
            // rename.
            if (!enabled) {
                createButton(actions, "Switch", true, false, new ProfileActionTask(this, name, baseUrl, token, iccid, 0), 1.0f, 6);
                createButton(actions, "Delete", false, true, new ProfileActionTask(this, name, baseUrl, token, iccid, 1), 1.0f, 6);
            } else {
                createButton(actions, "Disable", false, false, new ProfileActionTask(this, name, baseUrl, token, iccid, 2), 1.0f, 6);
            }
            
            // Rename is always added last, with no right margin.
            createButton(actions, "Rename", false, false, new ProfileActionTask(this, name, baseUrl, token, iccid, 3), 1.0f, 0);
            card.addView(actions);
        }
    }

    public static String maskEid(final String eid) {
        // Null becomes an empty string, and strings of 8 or fewer chars are returned as they are,
        // since nothing would be left to hide.
        if (eid == null || eid.length() <= 8) {
            return (eid != null) ? eid : "";
        }
        // Keeps the first and last four chars, so ABCDEFGHIJKL becomes ABCD••••IJKL.
        return eid.substring(0, 4) + "\u2022\u2022\u2022\u2022" + eid.substring(eid.length() - 4);
    }

    public static String ellipsize(final int max, final String text) {
        if (text == null) {
            return "";
        }
        // Cuts the text to max chars and appends an ellipsis, so the result can be max + 1 long:
        // with max 5, gateway becomes gatew….
        return (text.length() > max) ? (text.substring(0, max) + "\u2026") : text;
    }

    // Runs the task against the given client in the background while that client is still current
    public final void refreshReaders(final GatewayClient currentClient, final IoAction onFinish) {
        // Both the busy check and canRun must pass, so a refresh for a client that was replaced or
        // closed is dropped.
        if (busy || !canRun(currentClient)) {
            return;
        }
        
        busy = true;
        // The action button is disabled while the task is queued.
        setButtonEnabled(actionButton, false);
        // BackgroundTask mode 12 receives the finishing task and the client the refresh was started
        // for.
        executor.execute(new BackgroundTask(this, onFinish, currentClient, 12));
    }

    // True while the screen is not closing, the client is still current and the reader state is valid
    public boolean canRun(final GatewayClient currentClient) {
        // The client is compared by reference, so an equal but different GatewayClient fails.
        return !closing && currentClient == client && PassportGate.DEFAULT.isValid();
    }

    public void reset() {
        // Closing and nulling the client makes canRun false for every client captured earlier.
        if (client != null) { client.close(); client = null; }
        connected = false; 
        // Clearing selectedId removes the highlight from rows rendered after this.
        selectedId = "";
        
        setButtonEnabled(primaryButton, false);
        setButtonEnabled(secondaryButton, false);
        
        // Each panel is cleared only if it has been built, so reset may run before the views
        // exist.
        if (readersList != null) readersList.removeAllViews();
        if (connectionPanel != null) connectionPanel.removeAllViews();
        if (ethernetPanel != null) ethernetPanel.removeAllViews();
        if (profilesPanel != null) profilesPanel.removeAllViews();
        if (infoPanel != null) infoPanel.setVisibility(View.GONE);
        
        // The idle status is set only when the status bar exists, and strings must then be
        // non-null. busy is not changed here.
        if (statusTitle != null) setStatus(strings.text("gateway.idle"), "IDLE", -13058568);
    }

}
