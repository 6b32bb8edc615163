/*
 * The hub behind the sign-in gate: a tab bar over a module switcher with the overview (reader
 * survey, reader card, main card, notifications, event log), the profiles module (profile cards,
 * activation codes, downloads), the call module (CallScreen) and the tools module (settings,
 * feedback, passkeys, other screens). It starts the USB poll and the call-state poll, registers the
 * SMS and USB receivers and binds BleCardService. Listeners and runnables elsewhere forward to the
 * public members below; workers post their results back through them, tagged with uiGeneration so
 * that results of a detached device are dropped.
 */
package org.jm01.euicc;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import unnamed.ActionConsumer;
import unnamed.ActionRunnable;
import unnamed.ActivationCode;
import unnamed.ActivityActionTask;
import unnamed.ActivityArgTask;
import unnamed.ActivityDispatcher;
import unnamed.ActivityErrorTask;
import unnamed.AnimationUpdater;
import unnamed.BackgroundTask;
import unnamed.BackgroundTask2;
import unnamed.BleDeviceHandle;
import unnamed.BleStatusPoster;
import unnamed.BleTask;
import unnamed.CallScreen;
import unnamed.ProfileList;
import unnamed.CcidReader;
import unnamed.ClickHandler;
import unnamed.ClipboardCopyListener;
import unnamed.ConfirmClickListener;
import unnamed.ConfirmClickListener2;
import unnamed.DeferredAction;
import unnamed.DeviceOperationTask;
import unnamed.DeviceSetupTask;
import unnamed.DiagnosticsUploader;
import unnamed.DialogActionListener;
import unnamed.DialogButtonListener;
import unnamed.DialogClickListener;
import unnamed.DialogClickListener2;
import unnamed.DialogClickListener4;
import unnamed.DiscoveryResultTask;
import unnamed.EndActionListener;
import unnamed.ErrorTask;
import unnamed.ErrorTranslator;
import unnamed.LocaleStrings;
import unnamed.MainActionRunnable;
import unnamed.MainActivityCardTask;
import unnamed.MainActivityHolder;
import unnamed.MainActivityRunnable;
import unnamed.MainClickListener;
import unnamed.MainTask;
import unnamed.MenuClickListener;
import unnamed.ModuleSwitcherView;
import unnamed.PasskeyFlow;
import unnamed.PassportCallback;
import unnamed.PendingUiAction;
import unnamed.ProfileEntry;
import unnamed.ProfileInfo;
import unnamed.ProfileManager;
import unnamed.ProfileOrderComparator;
import unnamed.ProfileSession;
import unnamed.ProfileState;
import unnamed.QrResult;
import unnamed.ReaderEntry;
import unnamed.ReaderSessionHandle;
import unnamed.QrScanResult;
import unnamed.CardServiceConnection;
import unnamed.SettingsCheckListener;
import unnamed.SimCatUtils;
import unnamed.StatusTextWatcher;
import unnamed.StringTaskRunnable;
import unnamed.SwitchListener;
import unnamed.SystemEventReceiver;
import unnamed.TabBar;
import unnamed.TaskRunnable;
import unnamed.TaskRunnable2;
import unnamed.UsbCcidCardReader;
import unnamed.UsbPollTask;
import unnamed.ViewClickListener;
import unnamed.ViewRestoreAnimatorListener;

/**
 * Builds every screen in code, hands card I/O, downloads, feedback and passkey lookups to worker
 * threads, and applies their results on the UI thread. The shared state is `snapshot` (the main
 * card), `readerSnapshot` (the USB-CCID reader card), `survey` (the source rows) and `reading`.
 * Together with `mainSource`, `mainDevice` and `mainSlot`, it decides where profile writes and
 * downloads go. Workers capture `uiGeneration` when they start; `connectReader`,
 * `connectUsbDevice`, `runLocalSurvey` and `runDeferred` compare it again before touching the UI.
 * `onCreate` must pass the gate and run `buildUi` before `showModule`, receivers or polls are
 * used, because those depend on the switcher, tab bar and views.
 */
public class MainActivity extends Activity {
    /** Request codes of the activities started for a result. */
    public static final int REQ_QR_SCAN = 7101;
    /**
     * `onActivityResult` tells results apart by these values. Every other request code falls
     * through to `PasskeyFlow`, so these three must not collide with the codes the FIDO launches
     * use.
     */
    public static final int REQ_QR_GALLERY = 7102;
    public static final int REQ_BLE_PICK = 7103;
    /** Module keys in slot order; the first four are the tabs. */
    public static final String[] MODULES = {"overview", "profiles", "call", "tools"};
    /** Settings preferences written by the tools module. */
    public static final String PREFS = "simcat_settings";

    // Lifecycle and generation state.
    public boolean destroyed;
    /**
     * Set true in `onResume` only once the UI exists, and cleared in `onPause` and `onDestroy`. It
     * follows whether this screen is in the foreground.
     */
    public boolean hostResumed;
    /**
     * Main-looper handler that carries both the USB poll and the call-state poll. `onDestroy`
     * clears every callback and message on it, so both polls stop with the activity.
     */
    public Handler usbPollHandler;
    /**
     * Generation tag that workers capture at launch and compare on return. Any result whose
     * captured value no longer equals this field is dropped, so advancing it invalidates every
     * worker already in flight.
     */
    public long uiGeneration;

    // USB readers and the reader survey.
    public UsbManager usb;
    public String lastUsbReaderKey;
    public String lastUsbStickKey;
    /**
     * Set when a USB permission request has gone out. `requestReaderRead` sets it only if the
     * request was sent; `onUsbDevice` sets it to whether the device is a supported CCID reader.
     */
    public boolean pendingReaderPermission;
    /**
     * True from `requestLocalCardRead` until the survey result, its error, or a stale-generation
     * drop in `connectReader` clears it. While it is set, further read requests are deferred
     * rather than started.
     */
    public boolean reading;
    /**
     * Remembers that a local read was requested while one was running. The success and error
     * handlers each replay exactly one extra read, so any number of requests during a read
     * collapse into a single follow-up.
     */
    public boolean pendingLocalRereadAfterPerm;
    /**
     * Sorted `ReaderEntry` rows from the last finished survey, one per source found.
     * `onOtherDialogChoice` searches it again by reader type and device key.
     */
    public List survey = new ArrayList();
    /**
     * Card state read from the USB-CCID reader, kept apart from `snapshot`. Downloads show and use
     * its EID in preference to the main card's; it is null when the last survey found no reader.
     */
    public Object readerSnapshot;
    public TextView readerStatus;

    // BLE.
    public BleCardService bleService;
    /**
     * A BLE device picked before the service connection arrived, parked here by
     * `connectAndReadBle` so the read can happen once `bleService` is set.
     */
    public BleDeviceHandle pendingBlePick;

    // Profiles and the main card.
    public LinearLayout list;
    public ScrollView profileScroll;
    public TextView profileStatus;
    /**
     * The main card as last read, normally a `ProfileList`. The static helpers treat any other
     * value, including null, as a card with no EID, profiles or notifications. `beginCardOp`
     * refuses to write unless it is a `ProfileList`.
     */
    public Object snapshot;

    // Modules.
    public String mainModule = "overview";
    public CallScreen callingPage;
    /**
     * Occupies slot 4 and is shown in place of the profiles page whenever `profileSource` is
     * "ble"; it also receives activation codes while visible.
     */
    public unnamed.BlePage blePage;
    /**
     * Incoming-call banner, hidden when built. `showModule` and the decline button hide it; the
     * answer button opens the call module.
     */
    public View globalIncomingCard;
    public TextView globalIncomingPeer;
    public boolean lastCallStreamBound;

    // Account / passkeys.
    public TextView passkeyFeedback;
    /**
     * Prevents a second passkey registration while one is running. It is cleared when `onResume`
     * collects a pending result or when `showPasskeyResult` arrives.
     */
    public boolean passkeyBindBusy;

    // Views and state owned here.
    public LocaleStrings localeStrings;
    public TabBar tabBar;
    public ModuleSwitcherView switcher;
    /**
     * Slots 0 to 3 hold the four tab pages in `MODULES` order; slot 4 holds the BLE page. Slots
     * left null are skipped when they are added to the switcher.
     */
    public final View[] moduleViews = new View[5];
    public TextView statusView;
    public TextView connectionView;
    public TextView heroTitle;
    public TextView heroDetail;
    public TextView readerBrand;
    public LinearLayout readerBody;
    public LinearLayout surveyList;
    public LinearLayout notificationsBox;
    public TextView logView;
    public View logCard;
    public ScrollView overviewScroll;
    public TextView downloadState;
    public TextView passkeyList;
    public LinearLayout feedbackSessions;
    /**
     * Rolling on-screen event log; `appendLogLine` caps it at 200 lines, dropping the oldest
     * first.
     */
    public final ArrayDeque<String> logLines = new ArrayDeque<>();
    public SystemEventReceiver smsReceiver;
    public SystemEventReceiver usbReceiver;
    public CardServiceConnection bleConnection;
    public UsbPollTask callStatePoll;
    public boolean bleBound;
    /**
     * Only the value "ble" changes behaviour: it swaps the profiles slot for the BLE page in
     * `showModule` and `activePage`.
     */
    public String profileSource = "";
    /**
     * User-chosen name shown as the hero title in place of "eUICC" or the plain-SIM text;
     * `renameCard` sets it.
     */
    public String cardAlias = "";
    /**
     * The last activation code text that parsed successfully, stored by `onTextResult` before its
     * preview dialog opens.
     */
    public String pendingLpaCode;
    public String lastFeedbackResult = "";
    /** Source of the main card ("reader", "stick", "omapi", "ble"), its device name and slot. */
    public String mainSource = "reader";
    /**
     * Device key of the main card's source, the USB device name for the dongle and empty for BLE.
     * It is handed to `ProfileSession.open` for every card operation.
     */
    public String mainDevice = "";
    /**
     * Passed as the slot number to `ProfileSession.open` in `runCardOp`.
     */
    public int mainSlot;
    /**
     * Kept so that a second tap on the language button closes the open picker, and so that picking
     * a language dismisses it.
     */
    public AlertDialog languageDialog;

    /**
     * Entry point. The gate check runs first, and `readIntent` runs before `buildUi` so the tab
     * bar starts on the requested module. Polls, receivers and the service binding start only
     * after the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SimCatUtils.applyFullscreenWindow(this);
        // When the gate refuses, `onCreate` returns before any view is built. `switcher` stays
        // null, and that is what `onResume` and `onNewIntent` check to do nothing.
        if (!PassportActivity.require(this)) return;
        usbPollHandler = new Handler(Looper.getMainLooper());
        usb = (UsbManager) getSystemService(Context.USB_SERVICE);
        localeStrings = new LocaleStrings(this);
        readIntent(getIntent());
        buildUi();
        showModule(mainModule);
        logEvent("Start · " + mainModule);
        registerReceivers();
        bleConnection = new CardServiceConnection(this, 1);
        // The bind result is kept so that `onDestroy` unbinds only a connection that was actually
        // made, and `connectAndReadBle` can retry a failed bind.
        bleBound = bindService(new Intent(this, BleCardService.class), bleConnection, Context.BIND_AUTO_CREATE);
        // First run of the USB poll, posted rather than called so it runs after `onCreate`
        // returns.
        usbPollHandler.post(new UsbPollTask(this, 0));
        DiagnosticsUploader.startUploader(this);
        startUpdateCheck();
    }

    public static final String UPDATE_CHANNEL = "stable";

    /** Asks the update server in the background; UpdateChecker2 offers a newer version in a dialog. */
    public final void startUpdateCheck() {
        // If the package lookup fails, the check still runs with an empty version name and build
        // 0.
        String version = "";
        int build = 0;
        try {
            android.content.pm.PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info.versionName != null) version = info.versionName;
            build = info.versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
        }
        // Runs on its own named thread; `UpdateChecker2` receives the current strings so any offer
        // it shows uses the active language.
        new Thread(new unnamed.UpdateChecker(UPDATE_CHANNEL, version, build, this,
                new unnamed.UpdateChecker2(this, t())), "update-check").start();
    }

    /** Reads the module key and profile source that launchers put in the Intent. */
    public final void readIntent(Intent intent) {
        // Unknown tab keys are ignored, so only the four keys in `MODULES` can be chosen from
        // outside; slot 4 is never a target. Any `profile_source` value is stored, even an
        // unrecognised one.
        if (intent == null) return;
        String tab = intent.getStringExtra("simcat_tab");
        if (tab != null && moduleIndex(tab) >= 0) mainModule = tab;
        String source = intent.getStringExtra("profile_source");
        if (source != null) profileSource = source;
    }

    /**
     * `setIntent` makes later `getIntent` calls see this Intent. Nothing else happens if the
     * activity is finishing or was stopped by the gate.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (destroyed || switcher == null) return;
        String before = mainModule;
        readIntent(intent);
        logEvent("Open · " + mainModule);
        // The module is shown again when it changed or when the Intent names a tab explicitly. For
        // example, a second "profiles" Intent with `profile_source` "ble" moves the switcher from
        // slot 1 to slot 4 even though `mainModule` is unchanged.
        if (!before.equals(mainModule) || intent.hasExtra("simcat_tab")) showModule(mainModule);
    }

    /**
     * Restarts the call-state poll, collects any passkey result that finished while another
     * activity was on top, and reopens the call page if it is the visible module.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (switcher == null) return;
        hostResumed = true;
        // One call-state poll at a time: a quick pause and resume must not leave two running.
        if (callStatePoll == null) callStatePoll = new UsbPollTask(this, 1);
        // Removing before posting leaves exactly one queued instance of the poll.
        usbPollHandler.removeCallbacks(callStatePoll);
        usbPollHandler.post(callStatePoll);
        // The array's first element is the outcome key and the fourth an optional detail. For
        // example, outcome "error" with detail "x" shows `passkeyText("passkey.error")` + " · x"
        // in the colour chosen for errors.
        String[] passkey = PasskeyFlow.takePendingResult(this);
        if (passkey != null) {
            passkeyBindBusy = false;
            setPasskeyFeedback(passkeyText("passkey." + passkey[0]) + (passkey[3].isEmpty() ? "" : " · " + passkey[3]),
                    "error".equals(passkey[0]) ? 0xFFEF4444 : 0xFF22C55E);
            refreshPasskeys(null);
        }
        // Pairs with the `onClosed` call in `onPause`, so the call page is opened and closed once
        // per foreground period.
        if ("call".equals(mainModule) && callingPage != null) callingPage.onOpened();
    }

    @Override
    public void onPause() {
        // Cleared before the pages are notified and before `super.onPause`.
        hostResumed = false;
        if (callingPage != null && "call".equals(mainModule)) callingPage.onClosed();
        if (blePage != null) blePage.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Set first, so that workers returning during teardown see it in `connectReader`,
        // `connectUsbDevice` and `runDeferred` and drop their results.
        destroyed = true;
        hostResumed = false;
        if (usbPollHandler != null) usbPollHandler.removeCallbacksAndMessages(null);
        // `unregisterReceiver` throws `IllegalArgumentException` for a receiver that is not
        // registered; ignoring it lets the rest of teardown continue.
        if (smsReceiver != null) try { unregisterReceiver(smsReceiver); } catch (IllegalArgumentException ignored) {}
        if (usbReceiver != null) try { unregisterReceiver(usbReceiver); } catch (IllegalArgumentException ignored) {}
        if (bleBound) try { unbindService(bleConnection); } catch (IllegalArgumentException ignored) {}
        // Cleared even if unbinding threw, so that no second unbind is tried.
        bleBound = false;
        if (callingPage != null) callingPage.onDestroyPage();
        if (blePage != null) blePage.onDestroyPage();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_QR_SCAN) {
            // A cancelled scan or a missing result Intent is ignored without a message.
            if (resultCode != RESULT_OK || data == null) return;
            String code = data.getStringExtra(QrScanActivity.EXTRA_LPA_CODE);
            boolean confirm = data.getBooleanExtra(QrScanActivity.EXTRA_CONFIRM_REQ, false);
            // The result counts as valid only for a non-empty code; an empty or null code reaches
            // `onQrResult` and shows the invalid-code error.
            onQrResult(this, confirm, new QrResult(code, "camera", code != null && !code.isEmpty()));
        } else if (requestCode == REQ_QR_GALLERY) {
            // Decoding of the picked image happens on a worker started by `handleUri`.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) handleUri(this, data.getData());
        } else if (requestCode == REQ_BLE_PICK) {
            // A cancelled pick yields null and no BLE connection is attempted.
            BleDeviceHandle pick = resultCode == RESULT_OK ? BleDeviceHandle.fromResult(data) : null;
            if (pick != null) connectAndReadBle(pick);
        } else {
            // FIDO PendingIntents started by PendingIntentLauncher come back here.
            PasskeyFlow.onFidoResult(this, data, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts true only if there is at least one result, so an empty array from a cancelled
        // request counts as denied. Example: [GRANTED, DENIED] ends false after the loop.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == android.content.pm.PackageManager.PERMISSION_GRANTED;
        logEvent("Permission " + requestCode + (granted ? " granted" : " denied"));
        // Only the page currently shown gets the callback, so a grant that arrives after switching
        // away does not restart the BLE page.
        if (granted && blePage != null && activePage() == blePage) blePage.onPermissionResult(requestCode);
        if (granted && callingPage != null && "call".equals(mainModule)) callingPage.onOpened();
    }

    // ---------------------------------------------------------------------------------------
    // Screen

    public final int dp(int value) {
        // Converts density-independent units to pixels, rounding to the nearest pixel. Example: 16
        // at density 2.75 gives 44.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Plain text view used for every label; the size is in scaled points, as `setTextSize` takes
     * by default.
     */
    public final TextView label(String text, float size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Appends a rounded card to the parent with a 12dp top margin and returns it so callers can
     * add rows to it.
     */
    public final LinearLayout card(LinearLayout parent) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF111827);
        bg.setCornerRadius(dp(18));
        // The border is one raw pixel wide, not converted with `dp`.
        bg.setStroke(1, 0x24FFFFFF);
        card.setBackground(bg);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12);
        parent.addView(card, params);
        return card;
    }

    /**
     * Full-width button appended to the parent. A null listener is allowed; `buildTools` sets the
     * real one afterwards when it needs the button itself.
     */
    public final Button button(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        parent.addView(button, new LinearLayout.LayoutParams(-1, -2));
        return button;
    }

    /**
     * Stores the scroll wrapper in the module slot and returns the inner column that the builders
     * fill. `buildOverview` reads the slot back as a `ScrollView`.
     */
    public final LinearLayout page(int slot) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(14), dp(16), dp(120));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(column);
        moduleViews[slot] = scroll;
        return column;
    }

    /**
     * Order matters here. `buildOverview` creates `statusView`, which `buildProfiles` attaches its
     * watcher to. Every slot must be filled before the loop adds them to the switcher. The tab bar
     * comes last, below the switcher.
     */
    public final void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0B1120);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));

        // Global incoming-call banner, shown by the call-state poll above every module but "call".
        LinearLayout banner = new LinearLayout(this);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(dp(16), dp(10), dp(16), dp(10));
        banner.setBackgroundColor(0xFF14532D);
        globalIncomingPeer = label("", 15, 0xFFFFFFFF, true);
        banner.addView(globalIncomingPeer, new LinearLayout.LayoutParams(0, -2, 1f));
        Button answer = new Button(this);
        answer.setText(t().text("calls.answer"));
        answer.setOnClickListener(new MainClickListener(this, 14));
        banner.addView(answer);
        Button decline = new Button(this);
        decline.setText(t().text("calls.decline"));
        decline.setOnClickListener(new MainClickListener(this, 8));
        banner.addView(decline);
        // Hidden until a call-state update shows it.
        banner.setVisibility(View.GONE);
        globalIncomingCard = banner;
        column.addView(banner, new LinearLayout.LayoutParams(-1, -2));

        switcher = new ModuleSwitcherView(this);
        // Zero height with weight 1 makes the switcher take all the space between the banner and
        // the tab bar.
        column.addView(switcher, new LinearLayout.LayoutParams(-1, 0, 1f));
        buildOverview();
        buildProfiles();
        buildCall();
        buildTools();
        blePage = new unnamed.BlePage(this);
        moduleViews[4] = blePage.contentView;
        // Each slot is registered under its index, so `setPosition(4)` in `showModule` reaches the
        // BLE page.
        for (int i = 0; i < moduleViews.length; i++) if (moduleViews[i] != null) switcher.addModule(i, moduleViews[i]);

        // Tab taps come back through `showMessage`, which treats a module key as a tab commit.
        tabBar = new TabBar(this, mainModule, new ActionConsumer(this, 3));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, dp(68));
        barParams.setMargins(dp(12), dp(4), dp(12), dp(12));
        column.addView(tabBar, barParams);
        setContentView(root);
    }

    public final void buildOverview() {
        LinearLayout page = page(0);
        // The cast holds because `page(0)` stored the `ScrollView` wrapper in slot 0.
        overviewScroll = (ScrollView) moduleViews[0];
        page.addView(label(t().text("nav.overview"), 24, 0xFFF8FAFC, true));

        LinearLayout hero = card(page);
        heroTitle = label(t().text("common.notConnected"), 18, 0xFFF8FAFC, true);
        hero.addView(heroTitle);
        heroDetail = label("", 13, 0xFF94A3B8, false);
        hero.addView(heroDetail);
        connectionView = label(t().text("common.notConnected"), 12, 0xFF94A3B8, true);
        hero.addView(connectionView);
        statusView = label("", 13, 0xFFCBD5E1, false);
        hero.addView(statusView);
        button(hero, t().text("common.refresh"), new MainClickListener(this, 18));

        LinearLayout reader = card(page);
        readerBrand = label("", 12, 0xFF60A5FA, true);
        reader.addView(readerBrand);
        reader.addView(label("USB-CCID", 16, 0xFFF8FAFC, true));
        readerStatus = label(t().text("common.notConnected"), 13, 0xFFCBD5E1, false);
        reader.addView(readerStatus);
        readerBody = new LinearLayout(this);
        readerBody.setOrientation(LinearLayout.VERTICAL);
        reader.addView(readerBody);

        LinearLayout sources = card(page);
        sources.addView(label(t().text("profiles.session"), 16, 0xFFF8FAFC, true));
        surveyList = new LinearLayout(this);
        surveyList.setOrientation(LinearLayout.VERTICAL);
        sources.addView(surveyList);
        button(sources, t().text("ble.scan"), new MainClickListener(this, 9));

        LinearLayout notes = card(page);
        notes.addView(label(t().text("profiles.notifications"), 16, 0xFFF8FAFC, true));
        notificationsBox = new LinearLayout(this);
        notificationsBox.setOrientation(LinearLayout.VERTICAL);
        notes.addView(notificationsBox);

        LinearLayout log = card(page);
        logCard = log;
        log.addView(label(t().text("common.log"), 16, 0xFFF8FAFC, true));
        logView = label("", 11, 0xFF94A3B8, false);
        logView.setTypeface(Typeface.MONOSPACE);
        logView.setTextIsSelectable(true);
        log.addView(logView);
        LinearLayout logButtons = new LinearLayout(this);
        logButtons.setOrientation(LinearLayout.HORIZONTAL);
        log.addView(logButtons);
        Button copy = new Button(this);
        copy.setText(t().text("common.copy"));
        copy.setOnClickListener(new MainClickListener(this, 15));
        logButtons.addView(copy, new LinearLayout.LayoutParams(0, -2, 1f));
        Button devices = new Button(this);
        devices.setText(t().text("common.devices"));
        devices.setOnClickListener(new MainClickListener(this, 4));
        logButtons.addView(devices, new LinearLayout.LayoutParams(0, -2, 1f));
        // Initial empty states: `renderReader(null)` leaves the reader body empty,
        // `renderNotifications(null)` shows a count of 0, and `renderHero` shows "not connected"
        // because `snapshot` is still null.
        renderReader(null);
        renderNotifications(null);
        renderHero();
    }

    /**
     * Builds its own scroll wrapper instead of calling `page(1)` so that `profileScroll` keeps a
     * reference to it.
     */
    public final void buildProfiles() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(14), dp(16), dp(120));
        profileScroll = new ScrollView(this);
        profileScroll.setFillViewport(true);
        profileScroll.addView(page);
        moduleViews[1] = profileScroll;
        page.addView(label(t().text("nav.profiles"), 24, 0xFFF8FAFC, true));
        profileStatus = label("", 13, 0xFFCBD5E1, false);
        page.addView(profileStatus);
        // The profiles status line mirrors the main status line.
        statusView.addTextChangedListener(new StatusTextWatcher(this));
        LinearLayout actions = card(page);
        button(actions, t().text("lpa.scanQr"), new MainClickListener(this, 7));
        button(actions, t().text("lpa.gallery"), new MainClickListener(this, 11));
        button(actions, t().text("lpa.paste"), new MainClickListener(this, 13));
        button(actions, t().text("lpa.enterCode"), new MainClickListener(this, 1));
        button(actions, t().text("profiles.alias"), new MainClickListener(this, 16));
        downloadState = label("", 13, 0xFF94A3B8, false);
        actions.addView(downloadState);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list, new LinearLayout.LayoutParams(-1, -2));
        // The list starts with the placeholder, which `onProfileEntryLoaded` removes before the
        // first real card.
        showEmpty();
    }

    public final void buildCall() {
        callingPage = new CallScreen(this);
        // `onCreated` must run before `contentView` is read into slot 2.
        callingPage.onCreated();
        moduleViews[2] = callingPage.contentView;
    }

    public final void buildTools() {
        LinearLayout page = page(3);
        page.addView(label(t().text("nav.more"), 24, 0xFFF8FAFC, true));
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        LinearLayout settings = card(page);
        settings.addView(label(t().text("settings.title"), 16, 0xFFF8FAFC, true));
        Button language = button(settings, t().text("settings.language") + ": " + LocaleStrings.getLocaleName(this, t().localeCode), null);
        language.setOnClickListener(new ClickHandler(this, t().localeCode, t(), 0));
        String[] exitValues = {"ask", "safe", "direct"};
        // A stored value not in the list maps to index 0 through `indexOf`, so the button then
        // shows the "ask" label.
        Button exitMode = button(settings, choiceLabels(this, "exit_mode", exitValues)[indexOf(exitValues, prefs.getString("exit_mode", "ask"))], null);
        // The tag is the preference key; `handleBuildUiClick` reads it to know which setting the
        // button edits.
        exitMode.setTag("exit_mode");
        exitMode.setOnClickListener(new ViewClickListener(this, null, exitValues, prefs, exitMode, 0));
        Switch autoRead = new Switch(this);
        autoRead.setText(t().text("settings.autoRead"));
        autoRead.setTag("auto_read");
        // Default true here. The switches' tags are the preference keys that `saveSwitchSetting`
        // and `onSwitchChanged` write.
        autoRead.setChecked(prefs.getBoolean("auto_read", true));
        autoRead.setOnCheckedChangeListener(new SettingsCheckListener(this, 1));
        settings.addView(autoRead);
        Switch keepLog = new Switch(this);
        keepLog.setText(t().text("settings.keepLog"));
        keepLog.setTag("keep_log");
        // Default false, the same default `appendLogLine`, `startDownload` and `sendFeedback` use
        // when they read `keep_log`.
        keepLog.setChecked(prefs.getBoolean("keep_log", false));
        keepLog.setOnCheckedChangeListener(new SwitchListener(this, 2));
        settings.addView(keepLog);

        LinearLayout account = card(page);
        account.addView(label(t().text("passkey.title"), 16, 0xFFF8FAFC, true));
        passkeyList = label("", 13, 0xFFCBD5E1, false);
        account.addView(passkeyList);
        passkeyFeedback = label("", 13, 0xFFF8FAFC, false);
        // Hidden until `setPasskeyFeedback` first shows a message.
        passkeyFeedback.setVisibility(View.GONE);
        account.addView(passkeyFeedback);
        button(account, t().text("passkey.bind"), new MainClickListener(this, 12));
        button(account, t().text("passkey.refresh"), new MainClickListener(this, 10));
        button(account, t().text("passport.signOut"), new MainClickListener(this, 17));

        LinearLayout feedback = card(page);
        feedback.addView(label(t().text("feedback.title"), 16, 0xFFF8FAFC, true));
        feedbackSessions = new LinearLayout(this);
        feedbackSessions.setOrientation(LinearLayout.VERTICAL);
        feedback.addView(feedbackSessions);
        // Builds the count label at child 0 and the send button at child 1; `sendFeedback`
        // disables the button by that index.
        renderFeedbackSessions();

        LinearLayout screens = card(page);
        button(screens, t().text("nav.router"), new MainClickListener(this, 3));
        button(screens, t().text("calls.dialpad"), new MainClickListener(this, 2));
        button(screens, t().text("keepalive.title"), new MainClickListener(this, 5));
        button(screens, t().text("doc.help"), new MainClickListener(this, 0));
    }

    /** Labels of a settings choice: "settings.<key>.<value>" for each value. */
    public static String[] choiceLabels(MainActivity a, String key, String[] values) {
        // Each label key is "settings." + key + "." + value. Example: key "exit_mode" and value
        // "safe" give "settings.exit_mode.safe".
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) labels[i] = a.t().text("settings." + key + "." + values[i]);
        return labels;
    }

    public static int indexOf(String[] values, String value) {
        // Returns 0, not -1, when the value is missing, so callers always get a usable index that
        // points at the first choice.
        for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i;
        return 0;
    }

    public static int moduleIndex(String key) {
        // -1 for anything outside the four tab keys. `readIntent`, `showMessage` and `showModule`
        // use that to reject or reroute the key.
        for (int i = 0; i < MODULES.length; i++) if (MODULES[i].equals(key)) return i;
        return -1;
    }

    public void showModule(String key) {
        int index = moduleIndex(key);
        // Unknown keys and calls made before the UI exists are ignored.
        if (index < 0 || switcher == null) return;
        Object before = activePage();
        mainModule = key;
        // The call page is closed only when leaving it for another module; reselecting "call"
        // keeps it open.
        if (before == callingPage && callingPage != null && index != 2) callingPage.onClosed();
        // With the BLE source, the profiles tab shows the BLE page (slot 4).
        switcher.setPosition(index == 1 && blePage != null && "ble".equals(profileSource) ? 4 : index);
        tabBar.selectTab(key);
        if (index == 2 && callingPage != null) callingPage.onOpened();
        // The incoming-call banner is hidden on the call module, where the call page itself shows
        // the call.
        if (index == 2 && globalIncomingCard != null) globalIncomingCard.setVisibility(View.GONE);
    }

    /** The page object of the module shown now; the call module has its own page. */
    public Object activePage() {
        // Returns the activity itself for every other case, so callers test identity against
        // `blePage` or `callingPage`.
        if ("call".equals(mainModule)) return callingPage;
        if ("profiles".equals(mainModule) && blePage != null && "ble".equals(profileSource)) return blePage;
        return this;
    }

    // ---------------------------------------------------------------------------------------
    // Receivers and service

    public final void registerReceivers() {
        // Two instances of one receiver class with different kinds: 0 for SMS and 1 for USB
        // events.
        smsReceiver = new SystemEventReceiver(this, 0);
        usbReceiver = new SystemEventReceiver(this, 1);
        IntentFilter sms = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // One receiver handles this app's own permission answer together with the system's attach
        // and detach broadcasts.
        IntentFilter usbFilter = new IntentFilter("org.jm01.euicc.USB_PERMISSION");
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33) {
            // SMS comes from the system, so that receiver is exported; the USB permission answer is
            // sent to this package only.
            registerReceiver(smsReceiver, sms, Context.RECEIVER_EXPORTED);
            registerReceiver(usbReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(smsReceiver, sms);
            registerReceiver(usbReceiver, usbFilter);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Strings

    public LocaleStrings t() {
        // `t`, `strings` and `getUiText` all return the same field; `onLocaleLoaded` replaces it
        // just before the screen is recreated.
        return localeStrings;
    }

    public LocaleStrings strings() {
        return localeStrings;
    }

    public LocaleStrings getUiText() {
        return localeStrings;
    }

    public String passkeyText(String key) {
        // Relies on `text` returning the key itself when no string exists. Example: a missing
        // "passkey.cancelled" shows the "passkey.failed" text instead.
        String text = t().text(key);
        return text.equals(key) ? t().text("passkey.failed") : text;
    }

    // ---------------------------------------------------------------------------------------
    // Event log and status

    public void logEvent(String line) {
        // Null lines are dropped. Posting through `runOnUiThread` lets worker threads log; on the
        // UI thread the line is appended at once.
        if (line == null) return;
        runOnUiThread(new ActivityDispatcher(this, line, 0));
    }

    public static void appendLogLine(MainActivity a, String line) {
        // A new formatter per call, using device-local time; `Locale.ROOT` keeps the digits plain.
        // Example stamp: "09:05:07".
        String stamp = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
        a.logLines.addLast(stamp + "  " + line);
        while (a.logLines.size() > 200) a.logLines.removeFirst();
        // The preference is read on every line, so toggling `keep_log` takes effect from the next
        // line on.
        if (a.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("keep_log", false)) {
            // Lines kept for feedback are redacted before they reach the upload file.
            try {
                DiagnosticsUploader.appendLine(a, DiagnosticsUploader.buildRecord("log", stamp + " " + DiagnosticsUploader.redact(line), ""));
            } catch (java.io.IOException ignored) {
            }
        }
        // The whole view text is rebuilt from the deque after each line.
        updateLog(a);
    }

    public void setStatus(String text, boolean busy) {
        // Calls that arrive before `buildOverview` created the view are ignored.
        if (statusView == null) return;
        statusView.setText(text);
        // `busy` only changes the colour: the waiting colour while an operation runs, and the
        // normal one otherwise.
        statusView.setTextColor(busy ? 0xFF60A5FA : 0xFFCBD5E1);
    }

    public void setConnection(String text, int color) {
        if (connectionView == null) return;
        connectionView.setText(text);
        connectionView.setTextColor(color);
    }

    public void setReaderBrand(String brand) {
        if (readerBrand == null) return;
        readerBrand.setText(brand);
        // A null or empty brand hides the line rather than leaving a blank row.
        readerBrand.setVisibility(brand == null || brand.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void setPasskeyFeedback(String text, int color) {
        if (passkeyFeedback == null) return;
        passkeyFeedback.setText(text);
        passkeyFeedback.setTextColor(color);
        // Shown from the first message on; later messages replace the text and colour.
        passkeyFeedback.setVisibility(View.VISIBLE);
    }

    public String errorText(RuntimeException error) {
        // All error texts shown here go through `ErrorTranslator`, so exceptions reach the user in
        // the current language.
        return ErrorTranslator.translateException(t(), error);
    }

    // ---------------------------------------------------------------------------------------
    // Snapshots: the main card and the reader card are kept as read (a ProfileList).

    public static String eidOf(Object state) {
        // Returns "" for null or any non-`ProfileList` state; the callers read "" as no eUICC or
        // no card.
        if (state instanceof ProfileList) return ((ProfileList) state).eid;
        return "";
    }

    public static List profilesOf(Object state) {
        if (state instanceof ProfileList) return ((ProfileList) state).profiles;
        return Collections.emptyList();
    }

    public static List notificationsOf(Object state) {
        if (state instanceof ProfileList) return ((ProfileList) state).notifications;
        // Also accepts a bare `List`, so a notification list can be rendered directly as well as a
        // whole card.
        if (state instanceof List) return (List) state;
        return Collections.emptyList();
    }

    /** Profile rows of a snapshot as the ProfileInfo records the profile cards and dialogs use. */
    public static ArrayList<ProfileInfo> rowsOf(Object state) {
        // Entries that are not `ProfileEntry` are skipped. State is 1 for an enabled profile and 0
        // otherwise, and each row keeps the card so `displayName` can look the entry up again.
        ArrayList<ProfileInfo> rows = new ArrayList<>();
        ProfileList card = state instanceof ProfileList ? (ProfileList) state : null;
        for (Object item : profilesOf(state)) {
            if (!(item instanceof ProfileEntry)) continue;
            ProfileEntry entry = (ProfileEntry) item;
            rows.add(new ProfileInfo(entry.iccid, entry.aid, entry.nickname, entry.isEnabled() ? 1 : 0, card));
        }
        return rows;
    }

    public static String activeIccidOf(Object state) {
        // The first enabled profile's ICCID, or "" when none is enabled or the state is not a
        // card.
        for (ProfileInfo row : rowsOf(state)) if (row.state == 1) return row.profileId;
        return "";
    }

    public static String displayName(ProfileInfo info) {
        // Falls back in order: the nickname, then the entry's own display name looked up by ICCID
        // on the same card, then the bare ICCID.
        if (!info.nickname.isEmpty()) return info.nickname;
        for (Object item : profilesOf(info.card)) {
            if (item instanceof ProfileEntry && ((ProfileEntry) item).iccid.equals(info.profileId)) return ((ProfileEntry) item).displayName();
        }
        return info.profileId;
    }

    // ---------------------------------------------------------------------------------------
    // Local reads: the survey of all sources and the USB-CCID reader card

    public void requestLocalCardRead() {
        // A read already running absorbs this request as one pending re-read.
        if (reading) {
            pendingLocalRereadAfterPerm = true;
            return;
        }
        reading = true;
        setStatus(t().text("lpa.waiting"), true);
        logEvent("Local read started");
        UsbCcidCardReader reader = null;
        UsbDevice device = usb != null ? CcidReader.findReader(usb) : null;
        // Without USB permission the reader stays null; the survey still runs for OMAPI cards and
        // the dongle, just without a reader row.
        if (device != null && usb.hasPermission(device)) {
            try {
                reader = new UsbCcidCardReader(device, usb, 0);
            } catch (RuntimeException error) {
                logEvent("USB reader open failed: " + error.getMessage());
            }
        }
        // Called on the requesting thread with the generation current now; `connectReader` rejects
        // it if the generation moves on.
        connectReader(this, reader, uiGeneration);
    }

    /** Starts the survey worker with an opened reader (or none) if the generation is still current. */
    public static void connectReader(MainActivity a, UsbCcidCardReader reader, long generation) {
        // A stale request closes the opened reader here, because no worker will own it, and clears
        // `reading` so later requests are not stuck behind it.
        if (a.destroyed || generation != a.uiGeneration) {
            if (reader != null) reader.close();
            a.reading = false;
            return;
        }
        // The handle wraps the same reader and is closed in `runLocalSurvey`'s finally block, so
        // the reader is released on every path.
        new Thread(new BleTask(a, reader, generation, new ReaderSessionHandle(reader)), "local-read").start();
    }

    /** Worker: surveys the sources and reads the reader card; results go to the UI thread. */
    public static void runLocalSurvey(MainActivity a, UsbCcidCardReader reader, long generation, ReaderSessionHandle handle) {
        // Collects `ReaderEntry` rows in discovery order: reader, then each OMAPI card, then the
        // dongle. `finishSurvey` sorts them later.
        ArrayList entries = new ArrayList();
        try {
            if (reader != null) {
                Object state;
                // Profiles are read over a CCID channel of the reader's device; the call path keeps
                // the UsbCcidCardReader itself.
                try (CcidReader channel = new CcidReader(reader.device, reader.usbManager)) {
                    state = new ProfileManager(channel).readCardState(true);
                }
                // The device name becomes the row tag, which later serves as the device key when
                // the row is selected. `position` is the row's discovery index, here 0.
                entries.add(cardEntry("reader", reader.getDescription(), reader.getTransportName(), state, reader.device.getDeviceName(), entries.size()));
            }
            // If listing OMAPI readers is interrupted or times out, it counts as no OMAPI readers
            // and the survey goes on.
            List omapiReaders = Collections.emptyList();
            try {
                omapiReaders = unnamed.OmapiChannel.listReaderNames(a);
            } catch (InterruptedException | java.net.SocketTimeoutException ignored) {
            }
            for (Object name : omapiReaders) {
                // Each OMAPI card is read through ProfileManager over OmapiChannel; its reader name is the tag.
                try (ProfileSession session = ProfileSession.open(a, a.usb, "omapi", (String) name, 0)) {
                    entries.add(cardEntry("omapi", (String) name, ((unnamed.PayloadChannel) session.delegate).getUuid(),
                            ((ProfileManager) session.backend).readCardState(true), name, entries.size()));
                }
            }
            // `findWifiDongle` throwing `IllegalStateException` is treated as no dongle present.
            UsbDevice stick = null;
            if (a.usb != null) {
                try {
                    stick = unnamed.UsbAtSession.findWifiDongle(a.usb);
                } catch (IllegalStateException ignored) {
                }
            }
            if (stick != null) {
                String name = stick.getProductName() != null ? stick.getProductName() : "Modem";
                // The dongle row carries no card data; its card is read only when the row is
                // selected or refreshed, through `requestUnifiedRead`.
                entries.add(new ReaderEntry("stick", name, stick.getDeviceName(), false, name, false, stick.getDeviceName()));
            }
        } catch (RuntimeException error) {
            a.runOnUiThread(new ActivityErrorTask(a, error, 0));
            return;
        } finally {
            // Runs on success and on error, before the generation check, so the reader is released
            // even when the result is dropped.
            handle.close();
        }
        // A survey finished after the generation changed is discarded silently; `reading` stays as
        // the UI last left it.
        if (generation != a.uiGeneration) return;
        a.runOnUiThread(new MainActivityRunnable(a, entries, a.t(), 1));
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        // No adapter gives null; Bluetooth on with the service bound gives "ready"; on without the
        // service gives null; off gives "bluetooth-off". `finishSurvey` logs only a non-null
        // status.
        String bleStatus = adapter == null ? null : adapter.isEnabled() ? (a.bleService != null ? "ready" : null) : "bluetooth-off";
        new BleStatusPoster(a, entries, generation).postStatus(bleStatus);
    }

    /** A survey row of a card as read: EID, active profile and nickname, profile count and the list. */
    public static ReaderEntry cardEntry(String type, String subtitle, String description, Object state, Object tag, int position) {
        // The row's flags come from the card as read: it has an EID when the EID is non-empty, and
        // its active count is 1 or 0.
        String eid = eidOf(state);
        String active = activeIccidOf(state);
        String nickname = "";
        // The last enabled row's nickname wins; it stays "" when no profile is enabled.
        for (ProfileInfo row : rowsOf(state)) if (row.state == 1) nickname = row.nickname;
        return new ReaderEntry(type, subtitle, description, !eid.isEmpty(), eid,
                active, profilesOf(state).size(), active.isEmpty() ? 0 : 1, nickname, 0, "", false,
                state instanceof ProfileList ? (ProfileList) state : null, tag, "", position);
    }

    /** UI success of the local read: the reader card and the status line. */
    public static void showLocalReadResult(MainActivity a, ArrayList entries, LocaleStrings strings) {
        // Cleared first, so a replayed read further down can start.
        a.reading = false;
        Object reader = null;
        String brand = "";
        // Only one reader row is added per survey, so the loop finds at most one.
        for (Object item : entries) {
            if (item instanceof ReaderEntry && "reader".equals(((ReaderEntry) item).readerType)) {
                reader = ((ReaderEntry) item).profile;
                brand = ((ReaderEntry) item).subtitle;
            }
        }
        // Replaced even with null, so a survey without a reader clears the old reader card.
        a.readerSnapshot = reader;
        a.renderReader(reader);
        a.setReaderBrand(brand);
        a.readerStatus.setText(reader != null ? strings.text("common.connected") : strings.text("common.notConnected"));
        // Example: a reader, one OMAPI card and a dongle give a count of 3 in the status text.
        a.setStatus(strings.format("profiles.sourcesFound", entries.size()), false);
        a.logEvent("Local read: " + entries.size() + " source(s)");
        // Replays once; `requestLocalCardRead` sets `reading` again, so any further requests
        // collapse into the next pending flag.
        if (a.pendingLocalRereadAfterPerm) {
            a.pendingLocalRereadAfterPerm = false;
            a.requestLocalCardRead();
        }
    }

    /** UI error of the local read. */
    public static void showLocalReadError(MainActivity a, RuntimeException error) {
        // Cleared so the replayed read or a later tap can start.
        a.reading = false;
        String message = a.errorText(error);
        a.readerStatus.setText(message);
        a.setStatus(message, false);
        a.logEvent("Local read failed: " + message);
        if (a.pendingLocalRereadAfterPerm) {
            a.pendingLocalRereadAfterPerm = false;
            a.requestLocalCardRead();
        }
    }

    public void requestReaderRead() {
        UsbDevice device = usb != null ? CcidReader.findReader(usb) : null;
        // The reader line shows "waiting" when a reader is attached and "not connected" otherwise,
        // posted so it can be called off the UI thread.
        runOnUiThread(new ActivityDispatcher(this, t().text(device != null ? "lpa.waiting" : "common.notConnected"), 1));
        if (device == null) return;
        if (!usb.hasPermission(device)) {
            // The answer comes back to SystemEventReceiver, which reads once it is granted.
            android.app.PendingIntent intent = android.app.PendingIntent.getBroadcast(this, 0,
                    new Intent("org.jm01.euicc.USB_PERMISSION").setPackage(getPackageName()),
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT < 31 ? 0 : android.app.PendingIntent.FLAG_MUTABLE));
            // The pending flag is set only when the helper reports that the request went out.
            if (unnamed.UsbPermissionHelper.requestPermission(usb, device, intent)) {
                pendingReaderPermission = true;
                logEvent("Requested single USB permission for reader");
            }
            return;
        }
        requestLocalCardRead();
    }

    public static void showReaderStatus(MainActivity a, String message) {
        a.readerStatus.setText(message);
    }

    /** Finishes the survey: sorted rows of every source found. */
    public void finishSurvey(List entries, String bleStatus) {
        // Sorts a copy, so the caller's list is left as it was; `ProfileOrderComparator` decides
        // the row order.
        ArrayList sorted = new ArrayList(entries);
        Collections.sort(sorted, new ProfileOrderComparator());
        survey = sorted;
        if (bleStatus != null) logEvent("BLE: " + bleStatus);
        updateReaders(this);
    }

    public void postCurrent(long taskId, Runnable task) {
        // The task is tagged with the id the caller passes, a generation in every call here.
        runOnUiThread(new DeferredAction(this, task, taskId, 2));
    }

    public static void runDeferred(MainActivity a, long generation, Runnable task) {
        // Runs the task only if the activity is alive and the tag still equals `uiGeneration`.
        // Example: a read started at generation 3 and delivered at 4 is dropped.
        if (!a.destroyed && generation == a.uiGeneration) task.run();
    }

    public static void onListLoaded(MainActivity a, ArrayList entries) {
        a.finishSurvey(entries, null);
    }

    /** One profile row read again: its card is replaced in place, or a new card slides in. */
    public static void onProfileEntryLoaded(MainActivity a, ProfileEntry entry) {
        // Builds the row against the main card, so its `displayName` lookup uses `snapshot`'s
        // entries.
        ProfileInfo row = new ProfileInfo(entry.iccid, entry.aid, entry.nickname, entry.isEnabled() ? 1 : 0,
                a.snapshot instanceof ProfileList ? (ProfileList) a.snapshot : null);
        // Cards carry their ICCID as tag, so a re-read profile replaces its own card.
        View existing = a.list.findViewWithTag(entry.iccid);
        if (existing != null) {
            int index = a.list.indexOfChild(existing);
            a.list.removeView(existing);
            // Reinserted at the same index without animation, so the list order does not move.
            a.profileCard(row, index);
            return;
        }
        // The placeholder is removed before the first real card so the two never show together.
        if (a.list.findViewWithTag(EMPTY_TAG) != null) a.list.removeAllViews();
        a.insertCardAnimated(a.profileCard(row, -1));
    }

    public void renderReader(Object state) {
        // A null state clears the body; a missing EID shows the "unknown" text.
        if (readerBody == null) return;
        readerBody.removeAllViews();
        if (state == null) return;
        String eid = eidOf(state);
        readerBody.addView(label("EID " + (eid.isEmpty() ? t().text("common.unknown") : eid), 12, 0xFF94A3B8, false));
        for (ProfileInfo row : rowsOf(state)) {
            // Enabled profiles get a filled marker and the enabled colour, others a hollow marker.
            readerBody.addView(label((row.state == 1 ? "● " : "○ ") + displayName(row) + " · " + row.profileId, 13,
                    row.state == 1 ? 0xFF22C55E : 0xFFCBD5E1, false));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Main card: AT dongle (unified read) and BLE

    public void requestUnifiedRead() {
        // Sets the waiting status here, then lets `beginRead` choose the source.
        setStatus(t().text("lpa.waiting"), true);
        beginRead();
    }

    public void beginRead() {
        // Priority: the USB dongle first, then a card already held by the BLE service, otherwise
        // nothing.
        UsbDevice stick = null;
        if (usb != null) {
            try {
                stick = unnamed.UsbAtSession.findWifiDongle(usb);
            } catch (IllegalStateException ignored) {
            }
        }
        if (stick != null) {
            // Without permission only the status line changes; no permission request is sent from
            // here.
            if (!usb.hasPermission(stick)) {
                runOnUiThread(new ActivityDispatcher(this, t().text("common.unavailable") + " (USB)", 5));
                return;
            }
            runOnUiThread(new ActivityDispatcher(this, t().text("lpa.waiting"), 5));
            // The main source is switched before the worker starts, so operations requested during
            // the read already target the dongle.
            mainSource = "stick";
            mainDevice = stick.getDeviceName();
            // The worker receives the generation current now; `connectUsbDevice` checks it before
            // opening the session.
            new Thread(new DeferredAction(this, stick, uiGeneration, 3), "unified-read").start();
        } else if (bleService != null && bleService.activeCard != null) {
            mainSource = "ble";
            mainDevice = "";
            new Thread(new BleTask(this, bleService, null, uiGeneration, 1), "ble-reread").start();
        } else if (!reading) {
            runOnUiThread(new ActivityDispatcher(this, t().text("common.notConnected"), 5));
        }
    }

    /** Worker: reads the main card through the USB AT dongle if the generation is still current. */
    public static void connectUsbDevice(MainActivity a, UsbDevice device, long generation) {
        // Checked before the session opens, so a stale read never touches the device.
        if (a.destroyed || generation != a.uiGeneration) return;
        try {
            ProfileList state;
            // The session is closed by try-with-resources before the result is posted.
            try (unnamed.UsbAtSession session = new unnamed.UsbAtSession(device, a.usb)) {
                state = new unnamed.ApduChannel(session).runOnSim();
            }
            // The result goes through `postCurrent`, so it is dropped if the generation changes
            // before it runs on the UI thread.
            a.postCurrent(generation, new MainActivityCardTask(a, state, 1));
        } catch (RuntimeException error) {
            a.runOnUiThread(new ActivityErrorTask(a, error, 1));
        }
    }

    public static void showMainReadError(MainActivity a, RuntimeException error) {
        // Both the status and the connection line show the failure; the snapshot is left as it
        // was.
        String message = a.errorText(error);
        a.setStatus(message, false);
        a.setConnection(a.t().text("common.unavailable"), 0xFFEF4444);
        a.logEvent("Read failed: " + message);
    }

    public static void runBeginRead(MainActivity a, ProfileList state) {
        // The snapshot is replaced before the renderers run, because each of them reads it.
        // `onEntrySelected` also calls this with a surveyed card, without any card I/O.
        a.snapshot = state;
        a.setConnection(a.t().text("common.connected"), 0xFF22C55E);
        a.setStatus(a.t().format("profiles.count", profilesOf(state).size()), false);
        updateProfiles(a);
        a.renderHero();
        a.renderNotifications(state);
        a.logEvent("Card read: " + profilesOf(state).size() + " profile(s)");
    }

    /** A BLE scan or link failure code during a read. */
    public static void showBleFailureCode(MainActivity a, int code) {
        // The numeric code is shown inside the localized "unavailable" text.
        String message = a.t().format("ble.unavailable", String.valueOf(code));
        a.setStatus(message, false);
        a.logEvent(message);
    }

    public static void showReadStatus(MainActivity a, String message) {
        // Busy styling applies only when the message is exactly the waiting text.
        a.setStatus(message, a.t().text("lpa.waiting").equals(message));
    }

    public void connectAndReadBle(BleDeviceHandle device) {
        // Without a service yet, the pick waits in `pendingBlePick`. A bind is retried only if the
        // one in `onCreate` failed.
        if (bleService == null) {
            pendingBlePick = device;
            if (!bleBound) bleBound = bindService(new Intent(this, BleCardService.class), bleConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        setStatus(t().text("lpa.waiting"), true);
        mainSource = "ble";
        mainDevice = "";
        new Thread(new BleTask(this, bleService, device, uiGeneration, 0), "ble-read").start();
    }

    public static void runBleRead(MainActivity a, BleCardService service, BleDeviceHandle device, long session) {
        try {
            // Connects, then attaches the link to the service as its card; a failure in either
            // step ends the read with the translated error.
            unnamed.CardConnection link = device.connect(a);
            SimCatUtils.attachCard(service, link, device.type);
        } catch (RuntimeException error) {
            a.runOnUiThread(new ActivityDispatcher(a, a.errorText(error), 3));
            return;
        }
        a.logEvent("BLE connected: " + device.name);
        // After attaching, the same re-read path used by `beginRead` fetches the card state.
        rereadConnectedBle(a, service, device, session);
    }

    public static void rereadConnectedBle(MainActivity a, BleCardService service, BleDeviceHandle device, long session) {
        try {
            // Reads whatever card the service holds now; the result is generation-checked through
            // `postCurrent`.
            ProfileList state = new ProfileManager(service.activeCard).readCardState(true);
            a.postCurrent(session, new MainActivityCardTask(a, state, 1));
        } catch (RuntimeException error) {
            a.runOnUiThread(new ActivityDispatcher(a, a.errorText(error), 3));
        }
    }

    public static void showBleError(MainActivity a, String message) {
        a.setStatus(message, false);
        a.logEvent("BLE: " + message);
    }

    public static void runDisconnectBle(BleCardService service) {
        // Disconnects the service's card link.
        service.card.disconnect();
    }

    public final void pickBleDevice() {
        startActivityForResult(new Intent(this, BleScanActivity.class), REQ_BLE_PICK);
    }

    public void launchBleQrScan() {
        startActivityForResult(new Intent(this, QrScanActivity.class), REQ_QR_SCAN);
    }

    public void launchBleQrGallery() {
        // `CATEGORY_OPENABLE` limits the chooser to images that can be opened as a stream for
        // decoding.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(pick, t().text("lpa.gallery")), REQ_QR_GALLERY);
    }

    // ---------------------------------------------------------------------------------------
    // Overview rendering

    public void renderHero() {
        // Before the overview is built this does nothing; without a snapshot it shows "not
        // connected" and an empty detail.
        if (heroTitle == null) return;
        if (snapshot == null) {
            heroTitle.setText(t().text("common.notConnected"));
            heroDetail.setText("");
            return;
        }
        String eid = eidOf(snapshot);
        // Title priority: the alias, then "eUICC" for a card with an EID, otherwise the plain-SIM
        // text.
        heroTitle.setText(cardAlias.isEmpty() ? (eid.isEmpty() ? t().text("profiles.plainSIM") : "eUICC") : cardAlias);
        String active = "";
        // The last enabled profile's name is shown, and "—" when none is enabled.
        for (ProfileInfo row : rowsOf(snapshot)) if (row.state == 1) active = displayName(row);
        // Example: EID "8904…", with "Work" enabled, gives two lines, "EID 8904…" and "<enabled
        // text>: Work".
        heroDetail.setText((eid.isEmpty() ? "" : "EID " + eid + "\n") + t().text("profiles.enabled") + ": "
                + (active.isEmpty() ? "—" : active));
    }

    public void renderNotifications(Object state) {
        if (notificationsBox == null) return;
        notificationsBox.removeAllViews();
        List notes = notificationsOf(state);
        // Only the count is shown; the notification entries themselves are not listed.
        notificationsBox.addView(label(t().format("profiles.notificationCount", notes.size()), 13, 0xFFCBD5E1, false));
    }

    /**
     * Tag of the empty-list placeholder; ICCID tags on cards never clash with it as long as no
     * ICCID is literally "empty".
     */
    public static final String EMPTY_TAG = "empty";

    public void showEmpty() {
        // Clears every card and leaves one tagged label behind.
        if (list == null) return;
        list.removeAllViews();
        TextView empty = label(t().text("profiles.empty"), 14, 0xFF94A3B8, false);
        empty.setTag(EMPTY_TAG);
        list.addView(empty);
    }

    public void renderFeedbackSessions() {
        // Rebuilt from scratch each time. The child order is fixed: the count label at index 0,
        // the send button at 1, then one line per attached USB device.
        if (feedbackSessions == null) return;
        feedbackSessions.removeAllViews();
        int pending = DiagnosticsUploader.countPending(this);
        // The last upload result is appended on a second line when there is one.
        feedbackSessions.addView(label(t().format("feedback.pending", pending) + (lastFeedbackResult.isEmpty() ? "" : "\n" + lastFeedbackResult), 13, 0xFFCBD5E1, false));
        Button send = new Button(this);
        send.setText(t().text("feedback.send"));
        send.setOnClickListener(new MainClickListener(this, 6));
        feedbackSessions.addView(send);
        if (usb != null) {
            for (UsbDevice device : usb.getDeviceList().values()) {
                String name = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
                feedbackSessions.addView(label("USB · " + name, 12, 0xFF94A3B8, false));
            }
        }
        runRenderFeedbackSessions(send);
    }

    /** Enables the send button only while no upload is running. */
    public static void runRenderFeedbackSessions(Button send) {
        // Reads the uploader's shared flag, so a rebuild during an upload keeps the button greyed
        // out.
        send.setEnabled(!DiagnosticsUploader.uploading);
        send.setAlpha(DiagnosticsUploader.uploading ? 0.5f : 1f);
    }

    public static void updateStatus(MainActivity a) {
        // Busy styling follows `reading`, so the count looks busy while a survey runs.
        a.setStatus(a.snapshot == null ? a.t().text("common.notConnected") : a.t().format("profiles.count", profilesOf(a.snapshot).size()), a.reading);
    }

    public static void updateProfiles(MainActivity a) {
        // A full rebuild without animation. A card with no profiles, or no card at all, shows the
        // placeholder.
        if (a.list == null) return;
        ArrayList<ProfileInfo> rows = rowsOf(a.snapshot);
        if (rows.isEmpty()) {
            a.showEmpty();
            return;
        }
        a.list.removeAllViews();
        for (ProfileInfo row : rows) a.profileCard(row, -1);
    }

    /** A profile card at index (-1 appends), tagged with the ICCID. */
    public final LinearLayout profileCard(ProfileInfo row, int index) {
        // The card is inserted at `index`, where -1 appends, and returned so that
        // `insertCardAnimated` can animate it.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF111827);
        bg.setCornerRadius(dp(18));
        card.setBackground(bg);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.setTag(row.profileId);
        card.addView(label(displayName(row), 16, 0xFFF8FAFC, true));
        TextView iccid = label(t().text("profiles.iccid") + " " + row.profileId, 12, 0xFF94A3B8, false);
        // Tapping the ICCID line hands that ICCID to `ClickHandler` kind 2.
        iccid.setOnClickListener(new ClickHandler(this, row.profileId, t(), 2));
        card.addView(iccid);
        card.addView(label(t().text(row.state == 1 ? "profiles.enabled" : "profiles.disabled"), 12,
                row.state == 1 ? 0xFF22C55E : 0xFF94A3B8, true));
        Button actions = new Button(this);
        actions.setText(t().text("profiles.actions"));
        // The actions button passes the row and itself to `ClickHandler` kind 1;
        // `onProfileButtonClick` shows the menu for it.
        actions.setOnClickListener(new ClickHandler(this, row, actions, 1));
        card.addView(actions);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12);
        // The same layout object is later mutated frame by frame by the enter and remove
        // animations.
        list.addView(card, index, params);
        return card;
    }

    public static void updateReaders(MainActivity a) {
        // An empty survey shows a single "not connected" line instead of rows.
        if (a.surveyList == null) return;
        a.surveyList.removeAllViews();
        if (a.survey.isEmpty()) {
            a.surveyList.addView(a.label(a.t().text("common.notConnected"), 13, 0xFF94A3B8, false));
            return;
        }
        for (Object item : a.survey) {
            if (!(item instanceof ReaderEntry)) continue;
            ReaderEntry entry = (ReaderEntry) item;
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, a.dp(8), 0, a.dp(8));
            row.addView(a.label(entry.readerLabel() + " · " + entry.title(a.getUiText()), 14, 0xFFF8FAFC, true));
            row.addView(a.label(entry.summary(a.getUiText()), 12, 0xFF94A3B8, false));
            // Tapping the row itself goes to `ClipboardCopyListener` with the entry.
            row.setOnClickListener(new ClipboardCopyListener(a, a.getUiText(), entry));
            LinearLayout buttons = new LinearLayout(a);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            // Each button's index (0 to 4, in this key order) goes to `MenuClickListener`, which
            // uses it to pick the action.
            String[] keys = {"common.select", "common.details", "common.refresh", "nav.profiles", "common.more"};
            for (int i = 0; i < keys.length; i++) {
                Button button = new Button(a);
                button.setText(a.t().text(keys[i]));
                button.setAllCaps(false);
                button.setOnClickListener(new MenuClickListener(a, entry, i));
                buttons.addView(button, new LinearLayout.LayoutParams(0, -2, 1f));
            }
            row.addView(buttons);
            a.surveyList.addView(row);
        }
    }

    public static void updateButtons(MainActivity a) {
        boolean connected = a.snapshot != null;
        // Profile cards are disabled while there is no main card or while a survey is running.
        for (int i = 0; a.list != null && i < a.list.getChildCount(); i++) a.list.getChildAt(i).setEnabled(connected && !a.reading);
        if (a.passkeyFeedback != null) a.passkeyFeedback.setEnabled(!a.passkeyBindBusy);
    }

    public static void updateLog(MainActivity a) {
        if (a.logView == null) return;
        StringBuilder text = new StringBuilder();
        for (String line : a.logLines) text.append(line).append('\n');
        // `trim` drops the trailing newline of the last line, so the view ends on text.
        a.logView.setText(text.toString().trim());
    }

    public static void updateHeader(MainActivity a) {
        a.renderHero();
    }

    public static void updateFooter(MainActivity a) {
        a.renderNotifications(a.snapshot);
    }

    /**
     * ActionConsumer kind 3 feeds two sources: the tab bar commits a module key, and
     * ProfileDownloader reports its progress lines (from its worker thread).
     */
    public static void showMessage(MainActivity a, String text) {
        // Any text equal to one of the four module keys is taken as a tab commit; everything else
        // goes to the UI thread with the same dispatcher kind that `runBeginDownload` uses for its
        // progress lines.
        if (moduleIndex(text) >= 0) a.showModule(text);
        else a.runOnUiThread(new ActivityDispatcher(a, text, 2));
    }

    public static void showMessage(MainActivity a, String text, int duration) {
        // Must run on the UI thread, since it shows a Toast directly; the text is also logged.
        Toast.makeText(a, text, duration).show();
        a.logEvent(text);
    }

    public static void showError(MainActivity a, String text, int code) {
        // A non-zero code is appended in brackets. Example: "Timeout" with 6 gives "Timeout (6)".
        // The error colour then overrides the one `setStatus` chose.
        a.setStatus(text + (code != 0 ? " (" + code + ")" : ""), false);
        a.statusView.setTextColor(0xFFEF4444);
        a.logEvent("Error: " + text + (code != 0 ? " (" + code + ")" : ""));
    }

    public static void showNotice(MainActivity a, String text, int color) {
        // The caller's colour replaces the idle colour `setStatus` set.
        a.setStatus(text, false);
        a.statusView.setTextColor(color);
    }

    public static void showProgress(MainActivity a, String text, int percent) {
        // The percentage is clamped to 0–100 and stays busy below 100. Example: 130 shows "100%"
        // and not busy; -5 shows "0%" and busy.
        a.setStatus(text + " " + Math.max(0, Math.min(100, percent)) + "%", percent < 100);
    }

    public static void applyText(MainActivity a, String text) {
        a.setStatus(text, false);
    }

    public static void showText(MainActivity a, String text) {
        Toast.makeText(a, text, Toast.LENGTH_SHORT).show();
    }

    public static void handleText(MainActivity a, String text) {
        a.readerStatus.setText(text);
    }

    public static void processText(MainActivity a, String text) {
        a.setConnection(text, 0xFF94A3B8);
    }

    public static void displayText(MainActivity a, String text) {
        a.passkeyList.setText(text);
    }

    public static void reportText(MainActivity a, String text) {
        a.logEvent(text);
    }

    public static void scrollToView(MainActivity a, ScrollView scroll, View target) {
        // `getTop` is relative to the target's parent, so this lands correctly only when the
        // target sits directly in the scroll's content; negative tops are clamped to 0.
        scroll.smoothScrollTo(0, Math.max(0, target.getTop()));
    }

    /** A vertical scroll position posted from another thread for the overview page. */
    public static void handlePostedValue(MainActivity a, int y) {
        // Negative values are clamped to 0, and nothing happens before the overview is built.
        if (a.overviewScroll != null) a.overviewScroll.smoothScrollTo(0, Math.max(0, y));
    }

    public static void animateIn(MainActivity a, View view) {
        // Starts transparent and 12dp lower, then rises and fades in over 220 ms.
        view.setAlpha(0f);
        view.setTranslationY(a.dp(12));
        view.animate().alpha(1f).translationY(0f).setDuration(220).setListener(new EndActionListener(a, null)).start();
    }

    public static void onProfileCardRemoveFrame(MainActivity a, View view, LinearLayout.LayoutParams params, int from, int to, ValueAnimator animator) {
        // The height moves linearly from `from` to `to`. Example: from 200 to 0 at progress 0.25
        // gives 150 pixels and alpha 0.75.
        float progress = (float) animator.getAnimatedValue();
        params.height = Math.round(from + (to - from) * progress);
        view.setLayoutParams(params);
        view.setAlpha(1f - progress);
        // Removed only at the end, and only if the card is still a child of `list`, so a list
        // rebuilt meanwhile is not disturbed.
        if (progress >= 1f && view.getParent() == a.list) a.list.removeView(view);
    }

    public static void onProfileCardEnterFrame(MainActivity a, View view, LinearLayout.LayoutParams params, int from, int to, ValueAnimator animator) {
        // Grows from 0 to the measured height. Example: 0 to 180 at progress 0.5 gives 90 pixels
        // and alpha 0.5.
        float progress = (float) animator.getAnimatedValue();
        params.height = Math.round(from + (to - from) * progress);
        view.setLayoutParams(params);
        view.setAlpha(progress);
    }

    /** Collapses a profile card and removes it when the animation ends. */
    public final void removeCardAnimated(View view) {
        // Animates the card's own layout params from its current height to 0 over 220 ms;
        // `onProfileCardRemoveFrame` removes it on the last frame.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(220);
        animator.addUpdateListener(new AnimationUpdater(this, view, params, view.getHeight(), 0, 0));
        animator.start();
    }

    /** Expands a newly inserted profile card, then restores its layout and scrolls to it. */
    public final void insertCardAnimated(View view) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        // The top margin is saved so that `ViewRestoreAnimatorListener` can restore it once the
        // card has grown in.
        int margin = params.topMargin;
        // Measures at the list's exact width with unbounded height to learn the card's natural
        // height before layout. The width is floored at 1 so a list not yet laid out still
        // measures.
        view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1, list.getWidth()), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(260);
        animator.addUpdateListener(new AnimationUpdater(this, view, params, 0, view.getMeasuredHeight(), 1));
        animator.addListener(new ViewRestoreAnimatorListener(this, view, params, margin));
        animator.start();
    }

    // ---------------------------------------------------------------------------------------
    // Reader rows (survey)

    public static void onEntryClicked(MainActivity a, LocaleStrings strings, ReaderEntry entry, View view) {
        // A BLE row opens the device picker, a row with an ICCID copies it, and any other row
        // shows its details.
        if (entry.ble) {
            a.pickBleDevice();
        } else if (!entry.iccid.isEmpty()) {
            new ClipboardCopyListener(a, entry.iccid, strings).onClick(view);
        } else {
            onEntryDetails(a, entry, view);
        }
    }

    public static void onEntrySelected(MainActivity a, ReaderEntry entry, View view) {
        // Selecting a row moves the main source, so later profile writes and re-reads go to this
        // device.
        a.mainSource = entry.readerType;
        // Only string tags count as device keys. Reader and dongle rows use the USB device name
        // and OMAPI rows the reader name.
        a.mainDevice = entry.tag instanceof String ? (String) entry.tag : "";
        a.logEvent("Source: " + entry.readerLabel() + " " + entry.subtitle);
        // Routes by source: BLE asks for a device, the dongle is read, a surveyed card is shown
        // from memory, and anything else starts a local read.
        if (entry.ble) a.pickBleDevice();
        else if ("stick".equals(entry.readerType)) a.requestUnifiedRead();
        else if (entry.profile != null) runBeginRead(a, entry.profile);
        else a.requestLocalCardRead();
    }

    public static void onEntryDetails(MainActivity a, ReaderEntry entry, View view) {
        // The dialog adds EID, ICCID and description lines only when each is non-empty.
        StringBuilder text = new StringBuilder();
        text.append(entry.summary(a.getUiText()));
        if (!entry.eid.isEmpty()) text.append("\nEID ").append(entry.eid);
        if (!entry.iccid.isEmpty()) text.append("\nICCID ").append(entry.iccid);
        if (!entry.description.isEmpty()) text.append('\n').append(entry.description);
        new AlertDialog.Builder(a).setTitle(entry.title(a.getUiText())).setMessage(text.toString())
                .setPositiveButton(a.t().text("common.ok"), null).show();
    }

    public static void onEntryRefresh(MainActivity a, ReaderEntry entry, View view) {
        // Re-reads the row's own source; BLE goes through `beginRead`, which prefers a dongle if
        // one is attached.
        if ("stick".equals(entry.readerType)) a.requestUnifiedRead();
        else if (entry.ble) a.beginRead();
        else a.requestLocalCardRead();
    }

    public static void onEntryProfiles(MainActivity a, ReaderEntry entry, View view) {
        // The profiles tab is shown after the selection, so it opens on the newly chosen card.
        onEntrySelected(a, entry, view);
        a.showModule("profiles");
    }

    public static void onEntryMenu(MainActivity a, ReaderEntry entry, View view) {
        // Only the row's type and key go into the listener; the choice looks the row up again in
        // `survey`.
        String[] items = {a.t().text("common.refresh"), a.t().text("nav.profiles"), a.t().text("common.details")};
        new AlertDialog.Builder(a).setTitle(entry.title(a.getUiText()))
                .setItems(items, new DialogButtonListener(a, entry.readerType, entry.tag instanceof String ? (String) entry.tag : "", 3)).show();
    }

    /** Menu of a reader row: 0 re-reads the source, 1 opens its profiles, 2 shows the device. */
    public static void onOtherDialogChoice(MainActivity a, String readerType, String deviceKey, DialogInterface dialog, int which) {
        // Matches on both reader type and device key. A survey rebuilt meanwhile may no longer
        // hold the row, which ends in the "Source gone" log line.
        dialog.dismiss();
        for (Object item : a.survey) {
            if (!(item instanceof ReaderEntry)) continue;
            ReaderEntry entry = (ReaderEntry) item;
            String entryKey = entry.tag instanceof String ? (String) entry.tag : "";
            if (!entry.readerType.equals(readerType) || !entryKey.equals(deviceKey)) continue;
            if (which == 0) onEntryRefresh(a, entry, null);
            else if (which == 1) onEntryProfiles(a, entry, null);
            else onEntryDetails(a, entry, null);
            return;
        }
        a.logEvent("Source gone: " + readerType + " " + deviceKey);
    }

    // ---------------------------------------------------------------------------------------
    // USB device lists

    public static void onUsbDevice(MainActivity a, UsbDevice device, int requestCode) {
        // Without permission, a request goes out and this returns. With permission, the attach
        // handling is posted to the UI thread with the waiting text.
        a.logEvent("USB device " + device.getDeviceName() + " (" + requestCode + ")");
        if (a.usb != null && !a.usb.hasPermission(device)) {
            // The caller's request code doubles as the `PendingIntent` request code, so requests
            // made with different codes keep separate pending intents.
            android.app.PendingIntent intent = android.app.PendingIntent.getBroadcast(a, requestCode,
                    new Intent("org.jm01.euicc.USB_PERMISSION").setPackage(a.getPackageName()),
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT < 31 ? 0 : android.app.PendingIntent.FLAG_MUTABLE));
            a.pendingReaderPermission = CcidReader.isSupported(device);
            unnamed.UsbPermissionHelper.requestPermission(a.usb, device, intent);
            return;
        }
        a.runOnUiThread(new BackgroundTask(a, device, a.t().text("lpa.waiting"), 2));
    }

    public static void attachUsbReader(MainActivity a, UsbDevice device, String message) {
        // Shows the product name, or the device path when there is none, then starts a local read.
        a.readerStatus.setText(message);
        a.setReaderBrand(device.getProductName() != null ? device.getProductName() : device.getDeviceName());
        a.requestLocalCardRead();
    }

    public static void showReaderList(MainActivity a, ArrayList<UsbDevice> devices, LocaleStrings strings) {
        // An empty list only updates the reader line; no dialog opens.
        if (devices.isEmpty()) {
            a.readerStatus.setText(strings.getString2("common.notConnected"));
            return;
        }
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            UsbDevice device = devices.get(i);
            names[i] = (device.getProductName() != null ? device.getProductName() : "USB") + " · " + device.getDeviceName();
        }
        new AlertDialog.Builder(a).setTitle(strings.getString2("profiles.session"))
                .setItems(names, (dialog, which) -> new BackgroundTask2(a, devices.get(which), which, 0).run()).show();
    }

    public static void showListError(MainActivity a, ArrayList<UsbDevice> devices, RuntimeException error) {
        String message = a.errorText(error);
        // Example: an error with 2 devices listed shows "<message> (2 USB)".
        a.readerStatus.setText(message + " (" + devices.size() + " USB)");
        a.logEvent("USB list: " + message);
    }

    /** Lists the attached USB devices (worker) and shows them. */
    public final void listUsbDevices() {
        // Runs on the worker started by `onUsbListClicked`; both the list and any error are posted
        // to the UI thread.
        ArrayList<UsbDevice> devices = new ArrayList<>();
        try {
            if (usb != null) devices.addAll(usb.getDeviceList().values());
            runOnUiThread(new BackgroundTask(this, devices, strings(), 4));
        } catch (RuntimeException error) {
            runOnUiThread(new BackgroundTask(this, devices, error, 3));
        }
    }

    public static void showStatusPair(MainActivity a, String sentAid, String panelText) {
        a.setStatus(panelText, false);
        // The AID that was sent is logged together with the text shown.
        a.logEvent("AID " + sentAid + ": " + panelText);
    }

    // ---------------------------------------------------------------------------------------
    // Profile operations

    public static void onProfileButtonClick(MainActivity a, ProfileInfo info, Button button, View view) {
        // The menu's positions map as 0 to `onFinish`, 1 to `onStart`, 2 to `onResult` and any
        // other to `onDelete`, each given the same row.
        MainActivityHolder callbacks = new MainActivityHolder(a, 0);
        String[] items = {a.t().text("profiles.enable"), a.t().text("profiles.disable"), a.t().text("profiles.rename"), a.t().text("profiles.delete")};
        new AlertDialog.Builder(a).setTitle(displayName(info)).setItems(items, (dialog, which) -> {
            if (which == 0) callbacks.onFinish(info);
            else if (which == 1) callbacks.onStart(info);
            else if (which == 2) callbacks.onResult(info);
            else callbacks.onDelete(info);
        }).show();
    }

    public void previewSwitch(ProfileInfo info) {
        // With no enabled profile, a plain enable confirmation appears. Otherwise the switch
        // dialog captures the card's EID and current active ICCID so that `confirmSecondAction`
        // can detect a change.
        String active = activeIccidOf(snapshot);
        if (active.isEmpty()) {
            new AlertDialog.Builder(this).setTitle(t().text("profiles.enable")).setMessage(displayName(info) + "\n" + info.profileId)
                    .setPositiveButton(t().text("common.ok"), new DialogButtonListener(this, info.profileId, displayName(info), 0))
                    .setNegativeButton(t().text("common.cancel"), null).show();
        } else {
            new AlertDialog.Builder(this).setTitle(t().text("profiles.switch"))
                    .setMessage(active + " → " + info.profileId)
                    .setPositiveButton(t().text("common.ok"), new ConfirmClickListener2(this, eidOf(snapshot), info.profileId, active, 1))
                    .setNegativeButton(t().text("common.cancel"), null).show();
        }
    }

    public void previewDisable(ProfileInfo info) {
        // Single confirmation; the listener starts the disable with the ICCID.
        new AlertDialog.Builder(this).setTitle(t().text("profiles.disable")).setMessage(displayName(info) + "\n" + info.profileId)
                .setPositiveButton(t().text("common.ok"), new DialogButtonListener(this, info.profileId, displayName(info), 1))
                .setNegativeButton(t().text("common.cancel"), null).show();
    }

    public void previewDelete(ProfileInfo info) {
        // First of two confirmations; the second is built by `onThirdDialogChoice`.
        new AlertDialog.Builder(this).setTitle(t().text("profiles.delete")).setMessage(displayName(info) + "\n" + info.profileId)
                .setPositiveButton(t().text("common.ok"), new DialogButtonListener(this, info.profileId, displayName(info), 2))
                .setNegativeButton(t().text("common.cancel"), null).show();
    }

    public static void onFirstDialogChoice(MainActivity a, String iccid, String name, DialogInterface dialog, int which) {
        // An enable with no active profile runs as a "switch" whose current-active argument is ""
        // in `runCardOp`.
        a.beginCardOp("switch", iccid, "");
    }

    public static void onSecondDialogChoice(MainActivity a, String iccid, String name, DialogInterface dialog, int which) {
        a.beginCardOp("disable", iccid, "");
    }

    /** First confirmation of a delete; the second one names the card the profile is removed from. */
    public static void onThirdDialogChoice(MainActivity a, String iccid, String name, DialogInterface dialog, int which) {
        // The EID is captured when this dialog opens, so `confirmFirstAction` can reject a card
        // swapped in while it was open.
        new AlertDialog.Builder(a).setTitle(a.t().text("profiles.deleteConfirm"))
                .setMessage(name + "\nICCID " + iccid + "\nEID " + eidOf(a.snapshot))
                .setPositiveButton(a.t().text("profiles.delete"), new ConfirmClickListener2(a, eidOf(a.snapshot), iccid, name, 0))
                .setNegativeButton(a.t().text("common.cancel"), null).show();
    }

    public static void confirmFirstAction(MainActivity a, String eid, String iccid, String name, DialogInterface dialog, int which) {
        // If the main card was replaced after the dialog opened, the delete is refused with the
        // "card changed" text.
        if (!eid.equals(eidOf(a.snapshot))) {
            a.setStatus(a.t().text("profiles.cardChanged"), false);
            return;
        }
        a.beginCardOp("delete", iccid, "");
    }

    public static void confirmSecondAction(MainActivity a, String eid, String iccid, String activeIccid, DialogInterface dialog, int which) {
        // Both the card and its enabled profile must be unchanged. Example: if another client
        // enabled profile B after the dialog showed A → C, the switch is refused.
        if (!eid.equals(eidOf(a.snapshot)) || !activeIccid.equals(activeIccidOf(a.snapshot))) {
            a.setStatus(a.t().text("profiles.cardChanged"), false);
            return;
        }
        a.beginCardOp("switch", iccid, "");
    }

    public void promptRenameProfile(ProfileInfo info) {
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        // Prefilled with the current nickname, so saving unchanged keeps it.
        edit.setText(info.nickname);
        new AlertDialog.Builder(this).setTitle(t().text("profiles.rename")).setView(edit)
                .setPositiveButton(t().text("common.save"), new ConfirmClickListener(this, edit, t(), displayName(info), info.profileId))
                .setNegativeButton(t().text("common.cancel"), null).show();
    }

    /** Nickname rule: control characters stripped, at most 64 UTF-8 bytes. Null means too long. */
    public static String cleanNickname(String raw) {
        // `\p{Cntrl}` matches ASCII control characters, so "Work\tSIM " becomes "WorkSIM". The
        // limit counts UTF-8 bytes: 22 three-byte characters make 66 bytes and return null. An
        // empty result is allowed.
        String nickname = raw.replaceAll("\\p{Cntrl}", "").trim();
        return nickname.getBytes(StandardCharsets.UTF_8).length > 64 ? null : nickname;
    }

    public static void onRenameConfirmed(MainActivity a, EditText edit, LocaleStrings strings, String profileName, String iccid, DialogInterface dialog, int which) {
        // A null result means the name was too long; the dialog has already closed, so the user
        // sees only the status line.
        String nickname = cleanNickname(edit.getText().toString());
        if (nickname == null) {
            a.setStatus(strings.text("profiles.nicknameTooLong"), false);
            return;
        }
        a.logEvent("Rename " + profileName + " → " + nickname);
        a.beginCardOp("rename", iccid, nickname);
    }

    public static void onEditDialogConfirm(MainActivity a, EditText edit, LocaleStrings strings, String profileName, String iccid, DialogInterface dialog, int which) {
        // Same rule as `onRenameConfirmed`, without the rename log line.
        String nickname = cleanNickname(edit.getText().toString());
        if (nickname == null) {
            a.setStatus(strings.getString2("profiles.nicknameTooLong"), false);
            return;
        }
        a.beginCardOp("rename", iccid, nickname);
    }

    /** Starts a profile write on the source the main card was read from. */
    public final void beginCardOp(String method, String iccid, String nickname) {
        // Writes need a card read into `snapshot`; otherwise the user sees "not connected".
        if (!(snapshot instanceof ProfileList)) {
            setStatus(t().text("common.notConnected"), false);
            return;
        }
        setStatus(t().text("lpa.waiting"), true);
        logEvent("Card op " + method + " " + iccid);
        // The target comes from `mainSource` and `mainDevice`; the BLE flag is set when the source
        // is "ble".
        ReaderEntry source = new ReaderEntry(mainSource, "", mainDevice, !eidOf(snapshot).isEmpty(), "", "ble".equals(mainSource), mainDevice);
        // The snapshot goes along as the expected card, so the worker sends its EID and current
        // active ICCID.
        new Thread(new ActionRunnable(this, source, mainDevice, (ProfileList) snapshot, method,
                new ProfileInfo(iccid, "", nickname, 0, null)), "card-op").start();
    }

    public static void runCardOp(MainActivity a, ReaderEntry source, String deviceKey, ProfileList expected, String method, ProfileInfo target) {
        // The session is opened per operation and closed by try-with-resources, including when an
        // operation throws.
        try (ProfileSession session = ProfileSession.open(a, a.usb, source.readerType, deviceKey, a.mainSlot)) {
            String eid = expected.eid;
            ProfileState result;
            // Any method other than switch, disable or delete is treated as a rename with the
            // target's nickname.
            if ("switch".equals(method)) result = session.switchProfile(eid, activeIccidOf(expected), target.profileId);
            else if ("disable".equals(method)) result = session.disableProfile(eid, target.profileId);
            else if ("delete".equals(method)) result = session.deleteProfile(eid, target.profileId);
            else result = session.setNickname(eid, target.profileId, target.nickname);
            // A result with a full profile list refreshes the card view; one without it reports
            // only the state of the target ICCID.
            if (result.profileList != null) a.runOnUiThread(new unnamed.CpeUiRunnable(a, result.profileList, result.message, method, 0));
            else a.runOnUiThread(new BackgroundTask(a, target.profileId, result, 6));
        } catch (RuntimeException error) {
            a.runOnUiThread(new ErrorTask(a, error, 1));
        }
    }

    public static void showCardOpResult(MainActivity a, ProfileList list, String message, String method) {
        a.snapshot = list;
        // The reader card stays in step only when the main card came from the reader.
        if ("reader".equals(a.mainSource)) {
            a.readerSnapshot = list;
            a.renderReader(list);
        }
        // A delete that leaves no profiles falls through to `updateProfiles`, which shows the
        // placeholder.
        if ("delete".equals(method) && !rowsOf(list).isEmpty()) {
            // A delete leaves the other profiles as they were, so only the removed card collapses.
            HashSet<String> kept = new HashSet<>();
            for (ProfileInfo row : rowsOf(list)) kept.add(row.profileId);
            // Walks backwards so removals do not shift the unvisited indices. Example: cards A, B
            // and C with the new list A, C collapse only B.
            for (int i = a.list.getChildCount() - 1; i >= 0; i--) {
                View card = a.list.getChildAt(i);
                if (card.getTag() instanceof String && !kept.contains(card.getTag())) a.removeCardAnimated(card);
            }
        } else {
            updateProfiles(a);
        }
        a.renderHero();
        a.renderNotifications(list);
        a.setStatus(message, false);
        a.logEvent(method + ": " + message);
    }

    public static void applySwitchResult(MainActivity a, String iccid, ProfileState state) {
        // The snapshot is replaced only when the state carries a list; the status shows the
        // message either way.
        if (state.profileList != null) a.snapshot = state.profileList;
        updateProfiles(a);
        a.renderHero();
        a.setStatus(state.message, false);
        // A result with no enabled profile appends the localized "disabled" text to the log line.
        a.logEvent(iccid + ": " + state.message + (state.hasEnabled ? "" : " (" + a.t().text("profiles.disabled") + ")"));
    }

    public static void runApplyOpOutcome(MainActivity a, ProfileList state) {
        // Same refresh as a card read, without changing the status or connection lines.
        a.snapshot = state;
        updateProfiles(a);
        a.renderHero();
        a.renderNotifications(state);
    }

    public static void showActionError(MainActivity a, RuntimeException error) {
        String message = a.errorText(error);
        a.setStatus(message, false);
        a.logEvent("Operation failed: " + message);
    }

    public static void showReadError(MainActivity a, RuntimeException error) {
        String message = a.errorText(error);
        a.setStatus(message, false);
        a.setConnection(a.t().text("common.unavailable"), 0xFFEF4444);
        a.logEvent("Read failed: " + message);
    }

    public static void onProfileListLoaded(MainActivity a, ProfileList list) {
        // Called from the downloader's worker, so it hops to the UI thread before touching views.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            a.runOnUiThread(new DiscoveryResultTask(a, list, 4));
            return;
        }
        a.snapshot = list;
        updateProfiles(a);
        a.renderHero();
        a.renderNotifications(list);
    }

    // Card alias

    public final void promptRenameCardAlias() {
        // An alias needs an EID to key it by, so a card without one is refused.
        String eid = eidOf(snapshot);
        if (eid.isEmpty()) {
            setStatus(t().text("common.notConnected"), false);
            return;
        }
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setText(cardAlias);
        // Save stores the alias for the main card's EID. The neutral button stores it for the
        // reader card's EID, which may be "", and `onInputDialogClick` ignores that case.
        new AlertDialog.Builder(this).setTitle(t().text("profiles.alias")).setView(edit)
                .setPositiveButton(t().text("common.save"), new DialogClickListener2(this, eid, edit, 1))
                .setNeutralButton(t().text("profiles.aliasReader"), new DialogClickListener4(this, eidOf(readerSnapshot), edit, 1))
                .setNegativeButton(t().text("common.cancel"), null).show();
    }

    public static void runPromptRenameCardAlias(MainActivity a, String eid, EditText edit, DialogInterface dialog, int which) {
        String alias = edit.getText().toString().trim();
        // Stored under the EID first; `BackgroundTask` kind 8 then runs at once on this thread
        // with the card and the alias.
        SimCatUtils.setCardAlias(a, eid, alias);
        new BackgroundTask(a, a.snapshot instanceof ProfileList ? a.snapshot : null, alias, 8).run();
    }

    public static void onInputDialogClick(MainActivity a, String eid, EditText edit, DialogInterface dialog, int which) {
        // An empty EID means no reader card was read, so nothing is stored.
        if (eid.isEmpty()) return;
        String alias = edit.getText().toString().trim();
        SimCatUtils.setCardAlias(a, eid, alias);
        a.setReaderBrand(alias);
        a.logEvent("Reader alias: " + alias);
    }

    public static void renameCard(MainActivity a, ProfileList list, String alias) {
        // The alias is kept in memory for the hero title; an empty alias brings back the default
        // title.
        a.cardAlias = alias;
        a.renderHero();
        a.logEvent("Card alias: " + (alias.isEmpty() ? "—" : alias) + (list != null ? " · " + list.eid : ""));
    }

    // ---------------------------------------------------------------------------------------
    // Activation codes, QR and downloads

    public static void handleScanResult(MainActivity a, QrScanResult result) {
        // Valid only for a non-empty code, as in the camera branch of `onActivityResult`.
        onQrResult(a, result.confirmationRequired, new QrResult(result.code, "camera", result.code != null && !result.code.isEmpty()));
    }

    /** A picked image: decoding runs on a worker (MainTask mode 0). */
    public static void handleUri(MainActivity a, Uri uri) {
        // Sets the waiting status before the worker thread starts decoding.
        a.setStatus(a.t().text("lpa.waiting"), true);
        new Thread(new MainTask(a, uri, false, 0), "qr-image").start();
    }

    public static void onUriResult(MainActivity a, Uri uri, boolean confirmRequired) {
        try {
            // Runs on the worker. A confirmation is required if either the caller or the decoded
            // image asks for one.
            QrScanResult result = SimCatUtils.loadQrImage(a, uri);
            a.runOnUiThread(new MainTask(a, confirmRequired || result.confirmationRequired, new QrResult(result.code, "gallery", result.code != null && !result.code.isEmpty())));
        } catch (RuntimeException error) {
            // An image with no activation code in it shows the invalid-code text; other errors are
            // translated.
            a.runOnUiThread(new ActivityArgTask(a, error instanceof unnamed.NotLpaException ? a.t().text("lpa.invalidCode") : a.errorText(error), 0, 1));
        }
    }

    public static void onQrResult(MainActivity a, boolean confirmRequired, QrResult result) {
        // An invalid result stops here with an error status and is not logged as a code.
        if (!result.valid) {
            showError(a, a.t().text("lpa.invalidCode"), 0);
            return;
        }
        a.logEvent("Activation code from " + result.source);
        if (a.blePage != null && a.activePage() == a.blePage) {
            // The BLE page downloads from its own fields.
            a.blePage.dataField.setText(result.content);
            // When a confirmation code is needed, focus moves to the BLE page's PIN field.
            if (confirmRequired) a.blePage.pinField.requestFocus();
            return;
        }
        onTextResult(a, result.content, confirmRequired);
    }

    public static void onTextResult(MainActivity a, String text, boolean confirmRequired) {
        ActivationCode code;
        try {
            // `ActivationCode.parse` throws `IllegalArgumentException` for text it rejects.
            code = ActivationCode.parse(text);
        } catch (IllegalArgumentException error) {
            // The code's own reason (for example a missing matching ID) follows the general text.
            showError(a, a.t().text("write.errActivation") + ": " + error.getMessage(), 0);
            return;
        }
        a.pendingLpaCode = text;
        // Example: server "smdp.example.com" and matching ID "ABC" give two lines; an empty
        // matching ID gives the server line alone.
        String description = code.serverAddress + (code.matchingId.isEmpty() ? "" : "\n" + code.matchingId);
        // Continue and Edit pass the same arguments with kinds 0 and 1, which reach
        // `onActivationDialogClick` and `onActivationDialogSecondaryClick`.
        new AlertDialog.Builder(a).setTitle(a.t().text("lpa.preview")).setMessage(description)
                .setPositiveButton(a.t().text("common.continue"), new DialogClickListener(a, confirmRequired, text, code, description, 0))
                .setNeutralButton(a.t().text("common.edit"), new DialogClickListener(a, confirmRequired, text, code, description, 1))
                .setNegativeButton(a.t().text("common.cancel"), null).show();
    }

    public static void onActivationDialogClick(MainActivity a, boolean confirmRequired, String text, ActivationCode code, String description, DialogInterface dialog, int which) {
        // A confirmation code is asked only when the caller or the parsed code requires one;
        // otherwise the download preview opens with an empty code.
        if (!confirmRequired && !code.confirmationRequired) {
            a.previewDownloadAuto(code, "", description);
            return;
        }
        EditText edit = new EditText(a);
        edit.setSingleLine(true);
        // Password input type masks the confirmation code while it is typed.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(a).setTitle(a.t().text("lpa.confirmationCode")).setView(edit)
                .setPositiveButton(a.t().text("common.continue"), (d, w) -> a.previewDownloadAuto(code, edit.getText().toString().trim(), description))
                .setNegativeButton(a.t().text("common.cancel"), null).show();
    }

    public static void onActivationDialogSecondaryClick(MainActivity a, boolean confirmRequired, String text, ActivationCode code, String description, DialogInterface dialog, int which) {
        // Edit reopens the entry dialog with the original text and the same confirmation flag.
        a.promptActivationCode(text, confirmRequired);
    }

    public final void promptActivationCode(String text, boolean confirmRequired) {
        EditText edit = new EditText(this);
        edit.setText(text);
        edit.setHint("LPA:1$...");
        new AlertDialog.Builder(this).setTitle(t().text("lpa.enterCode")).setView(edit)
                .setPositiveButton(t().text("common.continue"), (d, w) -> new MainTask(this, edit.getText().toString().trim(), confirmRequired, 2).run())
                .setNegativeButton(t().text("common.cancel"), null).show();
    }

    /** The download target: the BLE card when the service holds one, else a USB reader or dongle. */
    public final void previewDownloadAuto(ActivationCode code, String confirmationCode, String description) {
        // The target row is keyed by the matching ID with no nickname, and the main card goes
        // along if there is one.
        ProfileInfo target = new ProfileInfo(code.matchingId, "", "", 0, snapshot instanceof ProfileList ? (ProfileList) snapshot : null);
        new AlertDialog.Builder(this).setTitle(t().text("lpa.download")).setMessage(description)
                .setPositiveButton(t().text("lpa.download"), new ConfirmClickListener(this, target, confirmationCode, code, description, 0))
                .setNegativeButton(t().text("common.cancel"), null).show();
    }

    public final UsbDevice downloadDevice() {
        if (usb == null) return null;
        // A CCID reader is preferred; the AT dongle is used only when no reader is attached, and a
        // lookup error there counts as none.
        UsbDevice device = CcidReader.findReader(usb);
        if (device == null) {
            try {
                device = unnamed.UsbAtSession.findWifiDongle(usb);
            } catch (IllegalStateException ignored) {
            }
        }
        return device;
    }

    public static void confirmDownloadTarget(MainActivity a, ProfileInfo target, String confirmationCode, ActivationCode code, String description, DialogInterface dialog, int which) {
        // The BLE card wins whenever the service holds one, matching the order in `startDownload`.
        boolean ble = a.bleService != null && a.bleService.activeCard != null;
        UsbDevice device = ble ? null : a.downloadDevice();
        // The EID shown is the main card's for BLE, and otherwise the reader card's, falling back
        // to the main card's.
        String eid = eidOf(ble ? a.snapshot : a.readerSnapshot != null ? a.readerSnapshot : a.snapshot);
        if (!ble && device == null) {
            a.setStatus(a.t().text("common.notConnected"), false);
            return;
        }
        // The destination line names BLE or the USB product, or the device path when the product
        // is unknown.
        String where = ble ? "BLE" : (device.getProductName() != null ? device.getProductName() : device.getDeviceName());
        new AlertDialog.Builder(a).setTitle(a.t().text("lpa.confirmDownload"))
                .setMessage(description + "\n→ " + where + (eid.isEmpty() ? "" : "\nEID " + eid))
                .setPositiveButton(a.t().text("lpa.download"), new ConfirmClickListener(a, target, confirmationCode, code, description, 1))
                .setNegativeButton(a.t().text("common.cancel"), null).show();
    }

    public static void startDownload(MainActivity a, ProfileInfo target, String confirmationCode, ActivationCode code, String description, DialogInterface dialog, int which) {
        // ICCIDs present before the download; only their count is logged afterwards.
        HashSet<String> iccids = new HashSet<>();
        for (ProfileInfo row : rowsOf(a.snapshot)) iccids.add(row.profileId);
        // Verbose logging is on when `keep_log` is set.
        boolean verbose = a.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("keep_log", false);
        a.logEvent("Download started: " + code.serverAddress);
        showDownloadState(a, a.t().text("lpa.waiting"));
        if (a.bleService != null && a.bleService.activeCard != null) {
            // On BLE the worker reads the card again afterwards (`reread` true), so the new
            // profile appears in the list.
            new Thread(new DeviceSetupTask(a, code.confirmationRequired, a.bleService, a.t(), code, eidOf(a.snapshot), confirmationCode,
                    DOWNLOAD_TIMEOUT_MS, true, target, verbose, null, iccids), "download").start();
        } else {
            // The USB device is looked up again here because it may have been unplugged while the
            // dialogs were open.
            UsbDevice device = a.downloadDevice();
            if (device == null) {
                showDownloadState(a, a.t().text("common.notConnected"));
                return;
            }
            new Thread(new DeviceOperationTask(a, true, device, code, confirmationCode,
                    eidOf(a.readerSnapshot != null ? a.readerSnapshot : a.snapshot), DOWNLOAD_TIMEOUT_MS, iccids), "download").start();
        }
    }

    /**
     * Five minutes, in milliseconds; `runBeginDownload` waits at most this long for the downloader
     * thread.
     */
    public static final long DOWNLOAD_TIMEOUT_MS = 300000L;

    /** Worker: the LPA download on the card the service holds; progress goes to the download line. */
    public static void runBeginDownload(MainActivity a, boolean confirmRequired, BleCardService service, LocaleStrings strings, ActivationCode code, String eid, String confirmationCode, long timeoutMs, boolean reread, ProfileInfo target, boolean verbose, UsbDevice device, HashSet iccids) {
        // A code that needs confirmation but got an empty one stops before any network or card
        // traffic and shows the prompt text.
        if (confirmRequired && confirmationCode.isEmpty()) {
            a.runOnUiThread(new ActivityDispatcher(a, strings.text("lpa.confirmationCode"), 2));
            return;
        }
        // Progress and the outcome go to the download line; the card's list read afterwards to the profiles.
        Thread worker = new Thread(new unnamed.ProfileDownloader(a.strings(), code, confirmationCode, eid, service,
                text -> a.runOnUiThread(new ActivityDispatcher(a, (String) text, 2)),
                list -> onProfileListLoaded(a, (ProfileList) list)), "lpa-download");
        worker.start();
        try {
            // This worker waits up to `timeoutMs`. An interrupt ends the wait early and the
            // interrupt flag is set again on this thread.
            worker.join(timeoutMs);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
        // Past the timeout, only a timeout failure is reported; the downloader thread is not
        // stopped and the card is not read again.
        if (worker.isAlive()) {
            a.runOnUiThread(new ActivityDispatcher(a, strings.text("lpa.writeFailed") + " (timeout)", 2));
            return;
        }
        // Example: three profiles before a download through a reader gives "... ended; 3
        // profile(s) before · /dev/bus/usb/...".
        if (verbose) a.logEvent("Download of " + (target != null ? target.profileId : code.matchingId) + " ended; "
                + iccids.size() + " profile(s) before" + (device != null ? " · " + device.getDeviceName() : ""));
        // Without `reread`, the list sent by the downloader's own callback is the only update.
        if (!reread) return;
        // The card is read again so that the new profile shows.
        try {
            Object state = new ProfileManager(service.activeCard).readCardState(true);
            // A state that is not a `ProfileList` is sent to `ActivityActionTask` kind 1 instead
            // of being shown.
            if (state instanceof ProfileList) a.runOnUiThread(new MainActivityCardTask(a, (ProfileList) state, 0));
            else a.runOnUiThread(new ActivityActionTask(a, 1));
        } catch (RuntimeException error) {
            a.runOnUiThread(new ErrorTask(a, error, 0));
        }
    }

    /** Worker: the download through a USB reader, attached to the service as its active card. */
    public static void runDeviceOperation(MainActivity a, boolean write, UsbDevice device, ActivationCode code, String confirmationCode, String eid, long timeoutMs, HashSet<String> iccids) {
        // Uses the running service instance, not the bound `bleService`. It stops early without
        // the service, without a `UsbManager`, or without permission for the device.
        BleCardService service = BleCardService.activeInstance;
        if (service == null || a.usb == null || !a.usb.hasPermission(device)) {
            a.runOnUiThread(new ActivityDispatcher(a, a.t().text("common.unavailable") + " (USB)", 2));
            return;
        }
        try {
            UsbCcidCardReader reader = new UsbCcidCardReader(device, a.usb, 0);
            // The reader's session opens here: the download starts only on a connected card.
            reader.openChannel(0);
            // The reader is attached to the service as its card, so the same downloader and
            // re-read path as BLE serve USB.
            SimCatUtils.attachReader(service, reader, "usb", null);
        } catch (RuntimeException error) {
            a.runOnUiThread(new ActivityDispatcher(a, a.errorText(error), 2));
            return;
        }
        // `write` decides whether the card is read again. Verbose logging and the target row are
        // off on this path.
        runBeginDownload(a, code.confirmationRequired, service, a.t(), code, eid, confirmationCode, timeoutMs, write, null, false, device, iccids);
    }

    public static void showDownloadState(MainActivity a, String text) {
        // Must run on the UI thread, since it sets the view directly, and the line is also logged.
        a.downloadState.setText(text);
        a.logEvent(text);
    }

    // ---------------------------------------------------------------------------------------
    // Settings and language

    public static void handleBuildUiClick(MainActivity a, ReaderSessionHandle handle, String[] values, SharedPreferences prefs, Button button, View view) {
        // The button's tag names the preference, so one handler serves any choice button.
        String key = (String) button.getTag();
        String[] labels = choiceLabels(a, key, values);
        // A missing value reads as the first choice, and an unknown stored value maps to index 0.
        int current = indexOf(values, prefs.getString(key, values[0]));
        new AlertDialog.Builder(a).setTitle(a.t().text("settings." + key))
                .setSingleChoiceItems(labels, current, new DialogActionListener(values, labels, prefs, button, new String[]{key}, 1))
                .setNeutralButton(a.t().text("settings.reset"), new ConfirmClickListener2(prefs, values, button, new String[]{key, labels[0]}, 2))
                .setNegativeButton(a.t().text("common.cancel"), null).show();
    }

    public static void onPreferenceChoice(String[] values, String[] labels, SharedPreferences prefs, Button button, String[] key, DialogInterface dialog, int which) {
        // `apply` writes asynchronously; the button label follows the choice at once.
        prefs.edit().putString(key[0], values[which]).apply();
        button.setText(labels[which]);
        dialog.dismiss();
    }

    /** Resets a choice to its first value; keyAndLabel holds the key and that value's label. */
    public static void confirmPrefsAction(SharedPreferences prefs, String[] values, Button button, String[] keyAndLabel, DialogInterface dialog, int which) {
        // Stores the first value and its label, the same default `handleBuildUiClick` falls back
        // to.
        prefs.edit().putString(keyAndLabel[0], values[0]).apply();
        button.setText(keyAndLabel[1]);
        dialog.dismiss();
    }

    public static void saveSwitchSetting(MainActivity a, CompoundButton button, boolean checked) {
        String key = (String) button.getTag();
        // The switch's tag is the preference key.
        a.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(key, checked).apply();
        a.logEvent("Setting " + key + " = " + checked);
        // Turning `auto_read` on starts a local read at once unless one is already running.
        if ("auto_read".equals(key) && checked && !a.reading) a.requestLocalCardRead();
    }

    public static void onSwitchChanged(MainActivity a, CompoundButton button, boolean checked) {
        String key = (String) button.getTag();
        a.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(key, checked).apply();
        a.logEvent("Setting " + key + " = " + checked);
        // Toggling `keep_log` rebuilds the feedback card.
        if ("keep_log".equals(key)) a.renderFeedbackSessions();
    }

    /** The language button (current code) opens the picker; a picked code is applied. */
    public static void onStringItemClick(MainActivity a, String code, LocaleStrings strings, View view) {
        // `ClickHandler` kind 0 serves both the settings button, which passes the current code,
        // and the picker items. A tap on the current language toggles the picker.
        if (code.equals(strings.localeCode)) {
            if (a.languageDialog != null && a.languageDialog.isShowing()) {
                a.languageDialog.dismiss();
                return;
            }
            LinearLayout column = new LinearLayout(a);
            column.setOrientation(LinearLayout.VERTICAL);
            for (String locale : LocaleStrings.SUPPORTED_LOCALES) {
                Button item = new Button(a);
                item.setAllCaps(false);
                item.setText(LocaleStrings.getLocaleName(a, locale));
                item.setOnClickListener(new ClickHandler(a, locale, strings, 0));
                column.addView(item);
            }
            ScrollView scroll = new ScrollView(a);
            scroll.addView(column);
            a.languageDialog = new AlertDialog.Builder(a).setTitle(strings.text("settings.language")).setView(scroll)
                    .setNegativeButton(strings.text("common.cancel"), null).show();
            return;
        }
        // Order: close the picker, save locally, push to the account in the background, then apply
        // on the UI thread. The local choice does not wait for the account.
        if (a.languageDialog != null) a.languageDialog.dismiss();
        LocaleStrings.saveLocale(a, code);
        new Thread(new StringTaskRunnable(code, 0), "locale-sync").start();
        a.runOnUiThread(new ActivityDispatcher(a, code, 6));
    }

    /** Background: pushes the chosen language to the account. */
    public static void pushLocaleToAccount(String code) {
        try {
            unnamed.UiaClient.updateLocale(code);
        } catch (Exception ignored) {
            // The language applies locally either way; the account keeps its old value.
        }
    }

    public static void applyLanguage(MainActivity a, String code) {
        // An unsupported code is still passed on, with the raw code as its message.
        boolean supported = LocaleStrings.isSupportedLocale(code);
        new unnamed.DispatchTask(a, new LocaleStrings(a), supported, supported ? LocaleStrings.getLocaleName(a, code) : code).run();
    }

    public static void handleResult(MainActivity a, LocaleStrings manager, boolean ok, String message) {
        a.logEvent("Language: " + message);
        // On success `DiscoveryResultTask` kind 5 runs at once with the new strings. On failure
        // the old strings stay and the message shows in the status line.
        if (ok) new DiscoveryResultTask(a, manager, 5).run();
        else a.setStatus(message, false);
    }

    public static void onLocaleLoaded(MainActivity a, LocaleStrings manager) {
        // Stored before `recreate`, which rebuilds every label from the tables.
        a.localeStrings = manager;
        // Every label is built from the tables, so the screen is rebuilt on the new language.
        a.recreate();
    }

    // ---------------------------------------------------------------------------------------
    // Feedback

    public final void sendFeedback() {
        // With keep_log on, every line is already in the upload file; otherwise the screen's log goes along.
        boolean includeLog = !getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("keep_log", false);
        // The on-screen log is gathered on the UI thread before the worker starts.
        StringBuilder log = new StringBuilder();
        for (String line : logLines) log.append(line).append('\n');
        // Child 1 is the send button, per the fixed order in `renderFeedbackSessions`; the rebuild
        // after the result makes a new, enabled button.
        feedbackSessions.getChildAt(1).setEnabled(false);
        new Thread(new TaskRunnable2(this, includeLog, t(), log.toString()), "feedback").start();
    }

    public static void runSendFeedback(MainActivity a, boolean includeLog, LocaleStrings strings, String log) {
        ArrayList<String> results = new ArrayList<>();
        try {
            // The feedback record is appended before counting, so it is included in `before` and
            // sent in this round.
            DiagnosticsUploader.appendLine(a, DiagnosticsUploader.buildRecord("feedback", DiagnosticsUploader.buildInstallInfo(a),
                    includeLog ? DiagnosticsUploader.redact(log) : ""));
            // The sent count is the drop in pending records. Example: 5 before and 2 after reports
            // 3 sent and 2 pending.
            int before = DiagnosticsUploader.countPending(a);
            unnamed.ProcessingOutcome outcome = unnamed.UploadWorker.uploadRound(a);
            int after = DiagnosticsUploader.countPending(a);
            // A null outcome, `SUCCESS`, `SPLIT` and `DROP_INVALID` all report the sent count; any
            // other outcome reports a failure with its name.
            if (outcome == null || outcome == unnamed.ProcessingOutcome.SUCCESS || outcome == unnamed.ProcessingOutcome.SPLIT
                    || outcome == unnamed.ProcessingOutcome.DROP_INVALID) {
                results.add(strings.format("feedback.sent", before - after));
            } else {
                results.add(strings.text("feedback.failed") + ": " + outcome);
            }
            if (after > 0) results.add(strings.format("feedback.pending", after));
            // What stays pending goes with the uploader thread's next round.
            DiagnosticsUploader.startUploader(a);
        } catch (java.io.IOException | RuntimeException error) {
            // Append or upload errors end the attempt with a single failure line.
            results.add(strings.text("feedback.failed") + ": " + error.getMessage());
        }
        a.runOnUiThread(new MainActivityRunnable(a, results, strings, 0));
    }

    public static void showFeedbackResult(MainActivity a, ArrayList results, LocaleStrings strings) {
        StringBuilder text = new StringBuilder();
        // Result lines are joined with " · ". Example: "3 sent · 2 pending".
        for (Object line : results) text.append(text.length() == 0 ? "" : " · ").append(line);
        a.lastFeedbackResult = text.toString();
        a.renderFeedbackSessions();
        a.logEvent(strings.text("feedback.title") + ": " + a.lastFeedbackResult);
    }

    // ---------------------------------------------------------------------------------------
    // Passkeys and account

    public void refreshPasskeys(String status) {
        // A non-empty status shows at once while the list loads.
        if (status != null && !status.isEmpty()) setPasskeyFeedback(status, 0xFFF8FAFC);
        new Thread(() -> {
            String text;
            try {
                // The count comes from the account's passkey list; any failure shows the failure
                // text with the exception message.
                text = t().format("passkey.count", unnamed.UiaClient.listPasskeys().size());
            } catch (Exception error) {
                text = passkeyText("passkey.failed") + " · " + error.getMessage();
            }
            runOnUiThread(new MainActionRunnable(this, text, 4));
        }, "passkey-list").start();
    }

    public static void showPasskeyResult(MainActivity a, String message) {
        // Clears the busy flag before the refresh, so a new bind can start.
        a.passkeyBindBusy = false;
        a.setPasskeyFeedback(message, 0xFFF8FAFC);
        a.refreshPasskeys(message);
    }

    public final void startPasskeyBind() {
        // A second tap while a registration runs does nothing.
        if (passkeyBindBusy) return;
        passkeyBindBusy = true;
        setPasskeyFeedback(passkeyText("passkey.binding"), 0xFFF8FAFC);
        // Registration uses the stored session token, or "" when there is none.
        PasskeyFlow.startRegistration(this, unnamed.UiaClient.loadSessionOrEmpty(), new MainActivityHolder(this, 0));
    }

    public final void signOut() {
        String token = unnamed.UiaClient.loadSessionOrEmpty();
        // The token is revoked on the server in the background, only when a session exists.
        if (!token.isEmpty()) new Thread(new StringTaskRunnable(token, 1), "auth-revoke").start();
        try {
            // The local session is cleared whether or not the revoke succeeds.
            unnamed.UiaClient.saveSession("");
        } catch (Exception error) {
            logEvent("Sign-out: " + error.getMessage());
        }
        // The gate forgets its verified token too, so no screen behind it opens until the next sign-in.
        synchronized (unnamed.PassportGate.DEFAULT) {
            unnamed.PassportGate.DEFAULT.cached = null;
            unnamed.PassportGate.DEFAULT.generation++;
        }
        // `finish` removes this screen, so going back from the sign-in screen does not return
        // here.
        startActivity(new Intent(this, PassportActivity.class));
        finish();
    }

    // ---------------------------------------------------------------------------------------
    // Buttons of this screen (MainClickListener)

    public static void onReadClicked(MainActivity a, View view) {
        // Starts both the local survey and the main-card read; `beginRead` holds back its "not
        // connected" while the survey runs.
        a.requestLocalCardRead();
        a.beginRead();
    }

    public static void onQrScanClicked(MainActivity a, View view) {
        a.launchBleQrScan();
    }

    public static void onPasteCodeClicked(MainActivity a, View view) {
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard != null ? clipboard.getPrimaryClip() : null;
        // Only the clipboard's first item is used, coerced to text; an empty or missing clip shows
        // the invalid-code error.
        CharSequence text = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).coerceToText(a) : null;
        if (text == null || text.toString().trim().isEmpty()) {
            showError(a, a.t().text("lpa.invalidCode"), 0);
            return;
        }
        // The trimmed text goes through the same `MainTask` kind 2 as typed codes.
        new MainTask(a, text.toString().trim(), false, 2).run();
    }

    public static void onEnterCodeClicked(MainActivity a, View view) {
        a.promptActivationCode("", false);
    }

    public static void onCallingDocClicked(MainActivity a, View view) {
        DocViewerActivity.open(a, "calling", null);
    }

    public static void onPickBleClicked(MainActivity a, View view) {
        a.pickBleDevice();
    }

    public static void onQrGalleryClicked(MainActivity a, View view) {
        a.launchBleQrGallery();
    }

    public static void onDialpadClicked(MainActivity a, View view) {
        a.startActivity(new Intent(a, DialpadActivity.class));
    }

    public static void onRenameCardClicked(MainActivity a, View view) {
        a.promptRenameCardAlias();
    }

    public static void onFeedbackClicked(MainActivity a, View view) {
        a.sendFeedback();
    }

    public static void onPasskeyBindClicked(MainActivity a, View view) {
        a.startPasskeyBind();
    }

    public static void onManagementClicked(MainActivity a, View view) {
        a.startActivity(new Intent(a, ManagementActivity.class));
    }

    public static void onCopyLogClicked(MainActivity a, View view) {
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        // Copies the text currently shown, at most 200 lines.
        clipboard.setPrimaryClip(ClipData.newPlainText("log", a.logView.getText()));
        Toast.makeText(a, a.t().text("common.copy"), Toast.LENGTH_SHORT).show();
    }

    public static void onPasskeyRefreshClicked(MainActivity a, View view) {
        a.refreshPasskeys(a.passkeyText("passkey.refresh"));
    }

    public static void onUsbListClicked(MainActivity a, View view) {
        // The device list is built on a worker and shown on the UI thread.
        new Thread(a::listUsbDevices, "usb-list").start();
    }

    public static void onKeepAliveClicked(MainActivity a, View view) {
        a.startActivity(new Intent(a, KeepAliveActivity.class));
    }

    public static void onAnswerCallClicked(MainActivity a, View view) {
        BleCardService service = BleCardService.activeInstance;
        // The answer command goes out only when a service with a call channel exists; the call
        // module opens either way.
        if (service != null && service.ims != null) service.ims.command("call_answer", "");
        a.showModule("call");
    }

    public static void onDeclineCallClicked(MainActivity a, View view) {
        BleCardService service = BleCardService.activeInstance;
        if (service != null && service.ims != null) service.ims.command("call_decline", "");
        // Hides the banner whether or not a decline command could be sent.
        a.globalIncomingCard.setVisibility(View.GONE);
    }

    public static void onSignOutClicked(MainActivity a, View view) {
        a.signOut();
    }
}
