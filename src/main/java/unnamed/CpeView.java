/*
 * An Ethernet CPE screen built on GatewayScreen that queues blocking gateway work on its own
 * single-thread executor and gets results back through runOnUi. startRead, applyProfile and
 * runAction set busy and submit a DiscoveryTask, ApplyProfileTask or BackgroundTask.
 * renderResponse rebuilds the profile list from a snapshot, with per-profile buttons that run
 * ProfileActionTask runnables. loadStatus checks the gateway's version and pairing before posting
 * a GatewayReadyTask. busy is set in this class but never cleared in it, so once set, further
 * starts are ignored until something else resets it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The router screen's parallel copy under other names; GatewayScreen, which ManagementActivity
 * builds, is the full one, and the steps this copy shares with it run through its controllers.
 */
public final class CpeView extends GatewayScreen {
    /**
     * A single thread, so queued jobs run strictly in submission order and never overlap.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public EditText urlField;
    public EditText tokenField;
    public Button readButton;
    public LinearLayout profileList;
    public EditText endpointField;
    public EditText refField;
    public EditText nicknameField;
    public Button submitButton;
    public TextView messageText;
    /**
     * The current gateway client. canRun accepts only this exact instance, and reset closes it and
     * drops it.
     */
    public GatewayClient client;
    public boolean connected;
    /**
     * volatile, so a write on one thread is visible to reads on another, such as between the UI
     * thread and the worker.
     */
    public volatile boolean closed;
    /**
     * Checked by startRead, applyProfile and runAction, each of which returns without doing
     * anything while it is true.
     */
    public boolean busy;

    public LocaleStrings localizer;
    public TextView labelText;
    public TextView nameText;
    public TextView infoText;
    public LinearLayout headerLayout;
    public LinearLayout formLayout;
    public EditText pinField;
    public EditText dataField;
    public Button refreshButton;
    public TextView statusText;
    public LinearLayout readerLayout;
    public LinearLayout controlsLayout;
    public Button actionButton;
    public LinearLayout logLayout;
    public EditText portField;
    public LinearLayout ethLayout;
    public LinearLayout simLayout;

    public CpeView(Activity activity) {
        super(activity);
    }

    /**
     * Adds a label and then a single-line field to formLayout, 52dp tall. sensitive selects the
     * password input variation, otherwise the URI variation. With save disabled, the framework
     * does not restore the typed text when view state is restored.
     */
    public EditText addInput(String label, boolean sensitive) {
        addLabel(formLayout, label, 14);
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setSaveEnabled(false);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | (sensitive ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_URI));
        edit.setTextColor(0xFFF8FAFC);
        edit.setBackground(SimCatUtils.createFocusSelector(this));
        edit.setTextDirection(View.TEXT_DIRECTION_LTR);
        formLayout.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
        return edit;
    }

    /**
     * Same as addInput, but it adds to a caller-given layout and always uses the URI variation, so
     * the text is never masked.
     */
    public EditText addInputRow(LinearLayout target, String label) {
        addLabel(target, label, 14);
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setSaveEnabled(false);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        edit.setTextColor(0xFFF8FAFC);
        edit.setBackground(SimCatUtils.createFocusSelector(this));
        edit.setTextDirection(View.TEXT_DIRECTION_LTR);
        target.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
        return edit;
    }

    /**
     * sp is a text size. Direction is forced left to right, so URLs and tokens keep their order
     * under right-to-left locales.
     */
    public TextView addLabel(LinearLayout target, String text, int sp) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(0xFFF8FAFC);
        view.setTextSize(sp);
        view.setPadding(0, dp(6), 0, dp(6));
        view.setGravity(Gravity.START);
        view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        view.setTextDirection(View.TEXT_DIRECTION_LTR);
        target.addView(view);
        return view;
    }

    /**
     * The click goes through an ExitModeClickListener of kind 4 wrapping action, rather than
     * calling action directly.
     */
    public Button addButton(LinearLayout target, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setMinimumHeight(dp(46));
        button.setOnClickListener(new ExitModeClickListener(this, action, 4));
        target.addView(button);
        return button;
    }

    /**
     * Converts dp to pixels with the screen density. For example, at density 2.75, dp(52) =
     * round(143.0) = 143 and dp(46) = round(126.5) = 127.
     */
    public int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Null gives "", and values no longer than max are returned unchanged. For example,
     * truncate(5, "abcdefgh") gives "abcde…", so the result can be max + 1 characters long.
     */
    public static String truncate(int max, String value) {
        if (value == null) return "";
        return value.length() > max ? value.substring(0, max) + "…" : value;
    }

    /**
     * Null gives "", and strings of 8 characters or fewer are returned as they are. Longer ones
     * keep the first and last four characters around four bullets, for example "1234567890ABCDEF"
     * gives "1234••••CDEF". The bullet count does not depend on how many characters are hidden.
     */
    public static String maskEid(String eid) {
        if (eid == null || eid.length() <= 8) return eid == null ? "" : eid;
        return eid.substring(0, 4) + "••••" + eid.substring(eid.length() - 4);
    }

    /**
     * Makes two blocking client requests, so it belongs on the worker thread. The status must
     * report version v1 or v2 and paired true, otherwise it throws IOException("unpaired"), even
     * when only the version is wrong.
     */
    public void loadStatus(final GatewayClient client) throws IOException, JSONException {
        JSONObject status = new JSONObject(client.request("GET", "/v1/status", null));
        String version = status.optString("version");
        if (!("simcat.gateway/v1".equals(version) || "simcat.gateway/v2".equals(version)) || !status.optBoolean("paired")) {
            throw new IOException("unpaired");
        }
        boolean cpegw = false;
        JSONArray caps = status.optJSONArray("capabilities");
        if (caps != null) {
            // The loop keeps going after a match; any entry equal to "cpegw" sets the flag.
            for (int i = 0; i < caps.length(); i++) {
                if ("cpegw".equals(caps.optString(i))) cpegw = true;
            }
        }
        // The readers reply must parse as a JSON array, otherwise a JSONException propagates to
        // the caller.
        JSONArray readers = new JSONArray(client.request("GET", "/v1/readers", null));
        final String name = status.optString("name", "SIMCAT OpenWrt");
        // The address shown is baseUri as a string when it is set, otherwise gatewayId.
        runOnUi(new GatewayReadyTask(this, client, cpegw, name, client.baseUri != null ? client.baseUri.toString() : client.gatewayId, readers));
    }

    public void startRead() {
        if (busy) return;
        String url = urlField.getText().toString().trim();
        String token = tokenField.getText().toString().trim();
        // An empty URL only shows a message and leaves busy false. An empty token is allowed
        // through.
        if (url.isEmpty()) { messageText.setText("Enter Ethernet CPE URL first."); return; }
        busy = true;
        messageText.setText("Reading Ethernet CPE eSIM chip...");
        worker.execute(new DiscoveryTask(this, url, token, 1));
    }

    public void applyProfile(String action, String url, String token, String ref, String nickname) {
        if (busy) return;
        busy = true;
        // No validation of url, ref or nickname happens here; they go to ApplyProfileTask as
        // given.
        messageText.setText("Applying " + action + " on Ethernet CPE...");
        worker.execute(new ApplyProfileTask(this, action, url, token, ref, nickname));
    }

    /**
     * warning must be non-null because isEmpty is called on it. The list is cleared first, so a
     * null snapshot or a missing "profiles" array leaves it empty.
     */
    public void renderResponse(String action, final String token, JSONObject snapshot, String warning) {
        profileList.removeAllViews();
        if (snapshot == null) {
            messageText.setText(warning.isEmpty() ? "No Ethernet CPE response." : warning);
            return;
        }
        // For example, warning "late", health "ok" and no eid_hash give "late · Health=ok ·
        // EID=—".
        messageText.setText((warning.isEmpty() ? "" : warning + " · ") + "Health=" + snapshot.optString("health") + " · EID=" + snapshot.optString("eid_hash", "—"));
        JSONArray profiles = snapshot.optJSONArray("profiles");
        if (profiles == null) return;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject item = profiles.optJSONObject(i);
            // Array entries that are not JSON objects are skipped. The name falls back to the ref
            // when "name" is absent.
            if (item == null) continue;
            final String ref = item.optString("ref", "");
            final String name = item.optString("name", ref);
            boolean enabled = item.optBoolean("enabled", false);
            addLabel(profileList, name + " · " + item.optString("iccid_mask", "") + " · " + item.optString("state", ""), 14);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // A profile that is not enabled gets Switch, Delete and Rename. An enabled one gets
            // Disable and Rename. These map to ProfileActionTask kinds 0 to 3.
            if (!enabled) addButton(row, "Switch", new ProfileActionTask(this, name, action, token, ref, 0));
            if (!enabled) addButton(row, "Delete", new ProfileActionTask(this, name, action, token, ref, 1));
            if (enabled) addButton(row, "Disable", new ProfileActionTask(this, name, action, token, ref, 2));
            addButton(row, "Rename", new ProfileActionTask(this, name, action, token, ref, 3));
            profileList.addView(row);
        }
    }

    /**
     * action runs only from the positive button, through DialogClickListener3 kind 1. Cancel just
     * dismisses the dialog.
     */
    public void confirm(String title, String message, final Runnable action) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("Confirm", new DialogClickListener3(1, action))
                .setNegativeButton("Cancel", null).show();
    }

    public void runAction(final GatewayClient client, final IoAction body) {
        // canRun drops the request after close, for any client other than the current one, or when
        // the Passport gate forbids it.
        if (busy || !canRun(client)) return;
        // The submit button stays disabled while the job is queued or running. body runs inside a
        // BackgroundTask of kind 12.
        busy = true;
        submitButton.setEnabled(false);
        worker.execute(new BackgroundTask(this, body, client, 12));
    }

    /**
     * Uses reference equality, so a client from an earlier connection fails even if it points at
     * the same gateway.
     */
    public boolean canRun(GatewayClient candidate) {
        return !closed && candidate == client && PassportGate.DEFAULT.isValid();
    }

    /**
     * Each view is null-checked, so reset can run before the views are built. If statusText
     * exists, localizer must be set.
     */
    public void reset() {
        if (client != null) {
            client.close();
            client = null;
        }
        connected = false;
        if (refreshButton != null) refreshButton.setEnabled(false);
        if (actionButton != null) actionButton.setEnabled(false);
        if (readerLayout != null) readerLayout.removeAllViews();
        if (simLayout != null) simLayout.removeAllViews();
        if (logLayout != null) logLayout.removeAllViews();
        if (ethLayout != null) ethLayout.removeAllViews();
        if (headerLayout != null) headerLayout.setVisibility(View.GONE);
        if (statusText != null) statusText.setText(localizer.get("gateway.idle"));
    }
}
