/*
 * Keep-alive planner for SIM numbers: a prepaid number that sees no top-up or use before a
 * deadline is recycled, so each record keeps a number with its carrier, top-up page, the due
 * moment in the carrier's time zone and, when repeating, the interval in days. Records are saved
 * in the "keepalive" preferences; saving applies them at once: a repeating record whose due moment
 * has passed moves forward by whole intervals, and the list shows the days left. From a record the
 * top-up page opens and the due moment goes into the calendar (repeating as an RRULE). The list
 * can also be fetched from the account's cloud copy; a refused or unsigned request only shows the
 * sync status.
 */
package org.jm01.euicc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionClickListener;
import unnamed.ActionRunnable3;
import unnamed.DialogClickListener2;
import unnamed.DialogClickListener3;
import unnamed.KeepAliveRunnable;
import unnamed.LocaleStrings;
import unnamed.PassportGate;
import unnamed.SettingsCheckListener;
import unnamed.SimCatUtils;
import unnamed.TaskRunnable;
import unnamed.UiaClient;

public final class KeepAliveActivity extends Activity {
    private static final String PREFS = "keepalive", KEY_RECORDS = "records", KEY_ZONE = "zone";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** Time zones offered for a record's due moment. */
    private static final String[] ZONES = {"UTC", "Europe/London", "Europe/Berlin", "America/New_York", "America/Los_Angeles",
            "Asia/Hong_Kong", "Asia/Taipei", "Asia/Shanghai", "Asia/Tokyo", "Asia/Singapore", "Australia/Sydney"};

    public final Handler main = new Handler(Looper.getMainLooper());
    public LocaleStrings strings;
    public EditText numberField, carrierField, urlField, dueField, intervalField;
    public Button zoneButton;
    public Switch repeatSwitch;
    public TextView statusText, syncText;
    public LinearLayout list;
    /** The time zone the due field is read in. */
    public String zone;
    public boolean repeat;
    public JSONArray records = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PassportActivity.require(this)) return;
        strings = new LocaleStrings(this);
        zone = prefs(this).getString(KEY_ZONE, TimeZone.getDefault().getID());
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        int p = SimCatUtils.activityDpToPx(this, 20); root.setPadding(p, p, p, p);
        ScrollView scroll = new ScrollView(this); scroll.addView(root); setContentView(scroll);
        TextView title = SimCatUtils.addTextRow(this, root, strings.get("keepalive.title"), 26, 0xFF10233F); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        LinearLayout form = SimCatUtils.addCardPanel(this, root);
        numberField = field(form, "keepalive.number", InputType.TYPE_CLASS_PHONE);
        carrierField = field(form, "keepalive.carrier", InputType.TYPE_CLASS_TEXT);
        urlField = field(form, "keepalive.topUpUrl", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        dueField = field(form, "keepalive.due", InputType.TYPE_CLASS_DATETIME);
        dueField.setHint("yyyy-MM-dd HH:mm");
        zoneButton = SimCatUtils.addButton(this, form, zone, () -> new AlertDialog.Builder(this)
                .setTitle(strings.get("keepalive.zone")).setItems(ZONES, new DialogClickListener3(0, this)).show());
        repeatSwitch = new Switch(this); repeatSwitch.setText(strings.get("keepalive.repeat")); form.addView(repeatSwitch);
        repeatSwitch.setOnCheckedChangeListener(new SettingsCheckListener(this, 0));
        intervalField = field(form, "keepalive.intervalDays", InputType.TYPE_CLASS_NUMBER);
        intervalField.setEnabled(false);
        Button save = SimCatUtils.addPrimaryButton(this, form, strings.get("common.save"), null);
        save.setOnClickListener(new ActionClickListener(this::saveRecord, 2));
        statusText = SimCatUtils.addTextRow(this, form, "", 13, 0xFF5D7088);

        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); root.addView(list);
        Button sync = SimCatUtils.addButton(this, root, strings.get("keepalive.sync"), null);
        sync.setOnClickListener(new ActionClickListener(() -> new ActionRunnable3(this, PassportGate.DEFAULT.isValid(), 1).run(), 2));
        syncText = SimCatUtils.addTextRow(this, root, "", 12, 0xFF5D7088);
        new KeepAliveRunnable(this, loadRecords(this), 0).run();
    }

    private EditText field(LinearLayout parent, String hintKey, int inputType) {
        EditText edit = new EditText(this); edit.setHint(strings.get(hintKey)); edit.setInputType(inputType); edit.setSingleLine(true);
        parent.addView(edit);
        return edit;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static JSONArray loadRecords(Context context) {
        try {
            return new JSONArray(prefs(context).getString(KEY_RECORDS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static SimpleDateFormat dueFormat(String zoneId) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone(zoneId));
        return format;
    }

    /** Validates the form, stores the record (one per number) and applies the list. */
    private void saveRecord() {
        String number = numberField.getText().toString().trim();
        if (!SimCatUtils.isValidPhoneNumber(number)) { statusText.setText(strings.get("sms.error.invalidInput")); return; }
        long due;
        try { due = dueFormat(zone).parse(dueField.getText().toString().trim()).getTime(); }
        catch (ParseException e) { statusText.setText(strings.get("keepalive.invalidDue")); return; }
        int days = 0;
        if (repeat) {
            try { days = Integer.parseInt(intervalField.getText().toString().trim()); } catch (NumberFormatException e) { days = 0; }
            if (days < 1 || days > 3650) { statusText.setText(strings.get("keepalive.invalidInterval")); return; }
        }
        try {
            JSONObject record = new JSONObject().put("number", number).put("carrier", carrierField.getText().toString().trim())
                    .put("url", urlField.getText().toString().trim()).put("due", due).put("zone", zone)
                    .put("repeat", repeat).put("days", days);
            JSONArray next = new JSONArray();
            for (int i = 0; i < records.length(); i++) {
                JSONObject other = records.getJSONObject(i);
                if (!number.equals(other.optString("number"))) next.put(other);
            }
            next.put(record);
            prefs(this).edit().putString(KEY_RECORDS, next.toString()).putString(KEY_ZONE, zone).apply();
            statusText.setText(strings.get("keepalive.saved"));
            new KeepAliveRunnable(this, next, 1).run();
        } catch (JSONException e) {
            statusText.setText(e.getMessage());
        }
    }

    /** Moves each passed repeating record forward by whole intervals; true when one moved. */
    private static boolean applyDue(JSONArray list, long now) throws JSONException {
        boolean moved = false;
        for (int i = 0; i < list.length(); i++) {
            JSONObject record = list.getJSONObject(i);
            long due = record.optLong("due");
            int days = record.optInt("days");
            if (record.optBoolean("repeat") && days > 0 && due < now) {
                long step = days * DAY_MS;
                long skip = Math.max(0, (now - due) / step - 1);
                Calendar next = Calendar.getInstance(TimeZone.getTimeZone(record.optString("zone", "UTC")));
                next.setTimeInMillis(due);
                next.add(Calendar.DAY_OF_YEAR, (int) (skip * days));
                while (next.getTimeInMillis() <= now) next.add(Calendar.DAY_OF_YEAR, days);
                record.put("due", next.getTimeInMillis());
                moved = true;
            }
        }
        return moved;
    }

    private void showRecords(JSONArray loaded) {
        records = loaded;
        try {
            if (applyDue(records, System.currentTimeMillis())) prefs(this).edit().putString(KEY_RECORDS, records.toString()).apply();
        } catch (JSONException e) {
            statusText.setText(e.getMessage());
        }
        list.removeAllViews();
        if (records.length() == 0) { SimCatUtils.addTextRow(this, list, strings.get("keepalive.empty"), 13, 0xFF5D7088); return; }
        long now = System.currentTimeMillis();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record == null) continue;
            LinearLayout card = SimCatUtils.addCardPanel(this, list);
            String carrier = record.optString("carrier");
            TextView head = SimCatUtils.addTextRow(this, card, record.optString("number") + (carrier.isEmpty() ? "" : " · " + carrier), 16, 0xFF10233F);
            head.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            long due = record.optLong("due");
            long left = (due - now) / DAY_MS;
            String when = dueFormat(record.optString("zone", "UTC")).format(due) + " " + record.optString("zone", "UTC");
            SimCatUtils.addTextRow(this, card, when + " · " + (due < now ? strings.get("keepalive.overdue") : left + " " + strings.get("keepalive.daysLeft"))
                    + (record.optBoolean("repeat") ? " · ↻ " + record.optInt("days") : ""), 13, due < now ? 0xFFEF4444 : 0xFF5D7088);
            LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL); card.addView(actions);
            String url = record.optString("url");
            if (!url.isEmpty()) SimCatUtils.addButton(this, actions, strings.get("keepalive.topUp"), null).setOnClickListener(new ActionClickListener(new TaskRunnable(this, url, 3), 2));
            SimCatUtils.addButton(this, actions, strings.get("keepalive.calendar"), null).setOnClickListener(new ActionClickListener(new TaskRunnable(this, record, 4), 2));
            String number = record.optString("number");
            SimCatUtils.addButton(this, actions, strings.get("keepalive.delete"), null).setOnClickListener(new ActionClickListener(() -> deleteRecord(number), 2));
        }
    }

    private void deleteRecord(String number) {
        JSONArray next = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record != null && !number.equals(record.optString("number"))) next.put(record);
        }
        prefs(this).edit().putString(KEY_RECORDS, next.toString()).apply();
        new KeepAliveRunnable(this, next, 1).run();
    }

    // Entry points of the listener and runnable classes that act on this screen.

    public static void handleActionClick(Runnable action, View view) {
        action.run();
    }

    public static void onRepeatToggled(KeepAliveActivity a, CompoundButton button, boolean checked) {
        a.repeat = checked;
        a.intervalField.setEnabled(checked);
    }

    /** A new zone was picked: a due moment already typed may be kept as the same instant. */
    public static void onTimeZoneChosen(KeepAliveActivity a, DialogInterface dialog, int which) {
        String chosen = ZONES[which];
        String typed = a.dueField.getText().toString().trim();
        Calendar moment = Calendar.getInstance(TimeZone.getTimeZone(a.zone));
        try {
            moment.setTime(dueFormat(a.zone).parse(typed));
        } catch (ParseException e) {
            a.zone = chosen; a.zoneButton.setText(chosen);
            return;
        }
        new AlertDialog.Builder(a).setTitle(strings(a).get("keepalive.convertZone")).setMessage(typed + " " + a.zone + " → " + chosen)
                .setNegativeButton(strings(a).get("common.cancel"), (d, w) -> { a.zone = chosen; a.zoneButton.setText(chosen); })
                .setPositiveButton(strings(a).get("keepalive.zone"), new DialogClickListener2(a, chosen, moment, 0)).show();
    }

    private static LocaleStrings strings(KeepAliveActivity a) {
        return a.strings;
    }

    /** Rewrites the typed due moment in the chosen zone so it stays the same instant. */
    public static void applyTimeZoneConversion(KeepAliveActivity a, String chosen, Calendar moment, DialogInterface dialog, int button) {
        a.zone = chosen;
        a.zoneButton.setText(chosen);
        a.dueField.setText(dueFormat(chosen).format(moment.getTime()));
    }

    public static void openTopUp(KeepAliveActivity a, String url) {
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            a.statusText.setText(url);
        }
    }

    public static void addRecordToCalendar(KeepAliveActivity a, JSONObject record) {
        long due = record.optLong("due");
        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, a.strings.get("keepalive.title") + " · " + record.optString("number"))
                .putExtra(CalendarContract.Events.DESCRIPTION, record.optString("carrier") + " " + record.optString("url"))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, due)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, due + 30 * 60 * 1000L)
                .putExtra(CalendarContract.Events.EVENT_TIMEZONE, record.optString("zone", "UTC"));
        if (record.optBoolean("repeat") && record.optInt("days") > 0) intent.putExtra(CalendarContract.Events.RRULE, "FREQ=DAILY;INTERVAL=" + record.optInt("days"));
        try {
            a.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            a.statusText.setText(a.strings.get("common.unavailable"));
        }
    }

    public static void onRecordsLoaded(KeepAliveActivity a, JSONArray loaded) {
        a.showRecords(loaded);
    }

    public static void onRecordsRefreshed(KeepAliveActivity a, JSONArray saved) {
        a.showRecords(saved);
    }

    /** Cloud records are merged in: a cloud record replaces the local one with its number. */
    public static void applyCloudRecords(KeepAliveActivity a, JSONArray cloud) {
        JSONArray merged = new JSONArray();
        java.util.HashSet<String> numbers = new java.util.HashSet<>();
        for (int i = 0; i < cloud.length(); i++) {
            JSONObject record = cloud.optJSONObject(i);
            if (record != null && SimCatUtils.isValidPhoneNumber(record.optString("number")) && numbers.add(record.optString("number"))) merged.put(record);
        }
        for (int i = 0; i < a.records.length(); i++) {
            JSONObject record = a.records.optJSONObject(i);
            if (record != null && !numbers.contains(record.optString("number"))) merged.put(record);
        }
        prefs(a).edit().putString(KEY_RECORDS, merged.toString()).apply();
        a.syncText.setText(a.strings.get("keepalive.synced"));
        a.showRecords(merged);
    }

    /** Fetches the account's cloud copy off the main thread; signedIn is the gate's state. */
    public static void fetchFromCloud(KeepAliveActivity a, boolean signedIn) {
        if (!signedIn) { showSyncFailedStatus(a, false); return; }
        a.syncText.setText(a.strings.get("keepalive.sync") + "…");
        new Thread(() -> {
            try {
                String session = UiaClient.loadSessionOrEmpty();
                if (session.isEmpty()) { a.main.post(new ActionRunnable3(a, false, 0)); return; }
                JSONObject reply = UiaClient.sendRequest("/keepalive/records", null, session);
                JSONArray cloud = reply.optJSONArray("records");
                a.main.post(new KeepAliveRunnable(a, cloud == null ? new JSONArray() : cloud, 2));
            } catch (Exception e) {
                a.main.post(new ActionRunnable3(a, true, 0));
            }
        }, "keepalive-sync").start();
    }

    /** signedIn false: there is no session to sync with; true: the account refused or failed. */
    public static void showSyncFailedStatus(KeepAliveActivity a, boolean signedIn) {
        a.syncText.setText(a.strings.get(signedIn ? "keepalive.syncFailed" : "keepalive.syncSignIn"));
    }
}
