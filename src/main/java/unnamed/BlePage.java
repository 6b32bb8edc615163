/*
 * The BLE page: scans for card readers (BleScanCallback -> DiscoveryResultTask kind 0 lists them,
 * BleDeviceTask connects on a tap), connects the picked reader (a 9eSIM reader with its secret
 * through ConnectClickListener and BackgroundTask kind 1, a BeeSIM reader through the card
 * service's transport and DeferredAction kind 0), reads the card behind it (EID and profiles)
 * and acts on its profiles: enable or switch, disable and delete through ConfirmDialogListener and
 * DispatchTask kind 0, nicknames through DialogActionListener and DispatchTask2 kind 0, the card
 * alias through ProfileActionTask3. Blocking link and card work runs on the page's worker thread;
 * whatever it shows is posted to the main handler.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jm01.euicc.BleCardService;

/**
 * Shared state is touched from two threads. Fields marked volatile are written on the worker and
 * read on the main thread, or the other way round. Views are only changed on the main thread,
 * through handler.
 */
public final class BlePage extends BaseActivityWrapper {
    /** A page scan stops by itself after this long. */
    public static final long SCAN_PERIOD_MS = 15000L;

    /**
     * Every result the worker produces reaches the views through this handler. main is the same
     * instance under another name.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Handler main = handler;
    /**
     * A single thread runs connects, card reads, profile operations and disconnects one after
     * another in the order they were queued, so two commands never overlap on a link.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final LocaleStrings strings;
    /**
     * Cleared at each scan start together with the device list, so every scan begins with nothing
     * remembered.
     */
    public final Set<String> seenDevices = new HashSet<>();
    /**
     * Guarded by locking the list itself: connectDevice adds to it on the worker while clearState
     * removes from it on the main thread.
     */
    public final List<CardConnection> cardList = new ArrayList<>();
    /**
     * The session name shown while no card is attached; clearState restores it.
     */
    public final String defaultKind = "beesim";

    public volatile boolean destroyed;
    /**
     * Set by submit before the work is queued. While it is true, startRead and handleProfileAction
     * refuse new work with the operation-in-progress message.
     */
    public volatile boolean busy;
    /**
     * scanPending and actionPending record what was asked before the service was bound.
     * refreshState consumes each one once.
     */
    public boolean scanPending;
    public boolean actionPending;
    public boolean pendingReady;
    public boolean pendingRegistration;
    /**
     * Starts true and is false only between startScan and stopScanning.
     */
    public volatile boolean scanStopped = true;
    public boolean scrollLocked;

    /**
     * Non-null once a bind has been requested, so connect() binds at most once until onDestroyPage
     * unbinds and resets it.
     */
    public BoundServiceConnection connection;
    /**
     * Null until the service is bound. connectDevice defers on null, and submit picks its path by
     * it.
     */
    public volatile BleCardService cardService;
    /**
     * activeCard, activeCardName, transport and peerName are set together by attachCard and reset
     * by clearState. refreshCard reads through transport.
     */
    public volatile CardConnection activeCard;
    public volatile String activeCardName;
    public volatile CardChannel transport;
    public volatile String peerName;
    public BleDeviceHandle pendingDevice;
    /**
     * profileList is the state last shown, redrawn by refreshRecents. selectedProfile is the state
     * last read on the worker.
     */
    public volatile ProfileList profileList;
    public volatile ProfileList selectedProfile;
    public volatile ProfileList pendingCard;

    /**
     * Non-null only while a scan runs; startScan returns early on it, so a second scan request
     * during a scan is ignored.
     */
    public BluetoothLeScanner scanner;
    public BleScanCallback scanCallback;
    /**
     * Kept as one instance so removeCallbacks in stopScanning cancels exactly the delayed stop
     * that startScan posted.
     */
    private final Runnable scanTimeout = this::stopScanning;

    public final ScrollView scrollView;
    public final TextView statusView;
    public final TextView statusText;
    public final TextView detailView;
    public final TextView stateView;
    public TextView primaryView;
    public TextView secondaryView;
    public final LinearLayout deviceList;
    public final LinearLayout container;
    public final EditText dataField;
    public final EditText pinField;

    public BlePage(Activity activity) {
        super(activity);
        strings = new LocaleStrings(activity);
        activeCardName = defaultKind;
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(14), dp(16), dp(120));
        SimCatUtils.addSectionHeader(activity, column, "BLE");
        statusView = SimCatUtils.addTextRow(activity, column, strings.get("common.notConnected"), 13, 0xFFCBD5E1);
        statusText = statusView;
        detailView = SimCatUtils.addTextRow(activity, column, "", 12, 0xFF94A3B8);
        LinearLayout actions = SimCatUtils.addCardPanel(activity, column);
        // The four buttons share BleActionListener and differ only by kind, 0 to 3 in the order
        // scan, refresh, scan QR code, gallery.
        actions.addView(SimCatUtils.createActionButton(activity, strings.get("ble.scan"), true, new BleActionListener(this, 0)));
        actions.addView(SimCatUtils.createActionButton(activity, strings.get("common.refresh"), false, new BleActionListener(this, 1)));
        actions.addView(SimCatUtils.createActionButton(activity, strings.get("lpa.scanQr"), false, new BleActionListener(this, 2)));
        actions.addView(SimCatUtils.createActionButton(activity, strings.get("lpa.gallery"), false, new BleActionListener(this, 3)));
        deviceList = new LinearLayout(activity);
        deviceList.setOrientation(LinearLayout.VERTICAL);
        column.addView(deviceList, new LinearLayout.LayoutParams(-1, -2));
        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        column.addView(container, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout download = SimCatUtils.addCardPanel(activity, column);
        dataField = new EditText(activity);
        dataField.setSingleLine(true);
        dataField.setHint(strings.get("lpa.enterCode"));
        download.addView(dataField);
        pinField = new EditText(activity);
        pinField.setSingleLine(true);
        pinField.setHint(strings.get("lpa.confirmationCode"));
        download.addView(pinField);
        Button downloadButton = SimCatUtils.createActionButton(activity, strings.get("lpa.download"), true, null);
        // The download runs as ViewUpdateTask kind 4 posted to the main thread; what it does with
        // the two fields is up to that task.
        downloadButton.setOnClickListener(v -> runTask(new ViewUpdateTask(this, 4)));
        download.addView(downloadButton);
        stateView = SimCatUtils.addTextRow(activity, download, "", 12, 0xFF94A3B8);
        scrollView = new ScrollView(activity);
        // Lets the column stretch to the full height when its content is shorter than the screen.
        scrollView.setFillViewport(true);
        scrollView.addView(column);
        contentView = scrollView;
    }

    // ---- strings, sizes, threads ----

    public LocaleStrings strings() { return strings; }

    public LocaleStrings localeManager() { return strings; }

    public LocaleStrings getLocalizer() { return strings; }

    /**
     * Converts through the activity's density; dpToPx and the three string getters above are plain
     * aliases.
     */
    public int dp(int value) { return SimCatUtils.activityDpToPx(this, value); }

    public int dpToPx(int value) { return dp(value); }

    /** Runs blocking link or card work on the worker; a failure is shown on the status line. */
    public void post(Runnable work) {
        // Each piece of work is wrapped so a RuntimeException becomes a status message instead of
        // escaping the executor.
        worker.execute(() -> runGuarded(work));
    }

    /**
     * Hands the work to the worker thread, exactly as post does.
     */
    public void postToUi(Runnable work) { post(work); }

    public void dispatch(Runnable work) { post(work); }

    /**
     * A card operation: under the card service's lease when the page is bound to the service
     * (BackgroundTask kind 0), otherwise guarded here; busy is cleared afterwards either way.
     */
    public void submit(Runnable operation) {
        // Set on the calling (main) thread before queuing, so a second tap straight after sees it
        // at once.
        busy = true;
        // Read once, so the branch taken and the task created use the same service even if the
        // field changes meanwhile.
        BleCardService service = cardService;
        if (service != null) {
            worker.execute(new BackgroundTask(this, service, operation, 0));
        } else {
            worker.execute(() -> {
                try {
                    runGuarded(operation);
                } finally {
                    // Runs after success or failure; posting it keeps the clearing step on the
                    // main thread.
                    handler.post(new ViewUpdateTask(this, 2));
                }
            });
        }
    }

    /** Runs a page task on the main thread. */
    public void runTask(Runnable task) {
        handler.post(task);
    }

    /**
     * Only RuntimeException is caught; an Error still propagates out of the work.
     */
    public void runGuarded(Runnable work) {
        try {
            work.run();
        } catch (RuntimeException error) {
            setStatus(SimCatUtils.errorMessage(error));
        }
    }

    public void setStatus(String text) {
        // Goes through the handler so worker code can report status without touching views itself.
        handler.post(new TextUpdater(this, text, 0));
    }

    public void setStatusText(String text) { setStatus(text); }

    public void showMessage(String text) { setStatus(text); }

    // ---- service and scan ----

    /** Binds the card service; what was asked for meanwhile runs once it is bound. */
    public void connect() {
        if (connection != null) {
            return;
        }
        // Snapshot taken at bind time of whether a scan or a read was waiting.
        pendingReady = scanPending || actionPending;
        connection = new BoundServiceConnection(this, 0);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(new Intent(this, BleCardService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void refreshState() {
        if (scanPending) {
            // Each flag is cleared before its action runs, so a re-entrant refreshState does not
            // start the same scan or read twice. A pending scan starts before a pending read.
            scanPending = false;
            startScan();
        }
        if (actionPending) {
            actionPending = false;
            startRead();
        }
    }

    public void onPermissionResult(int requestCode) {
        // Only request code 99 is handled, and only while a scan is waiting. The service is bound
        // first if it is not yet bound, otherwise the waiting work runs at once.
        if (requestCode == 99 && scanPending) {
            if (connection == null) {
                connect();
            } else {
                refreshState();
            }
        }
    }

    public void startScan() {
        if (destroyed || scanner != null) {
            return;
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // A missing or disabled adapter yields no scanner, reported as unavailable with
        // "bluetooth-off".
        BluetoothLeScanner leScanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            statusView.setText(strings.format("ble.unavailable", "bluetooth-off"));
            return;
        }
        seenDevices.clear();
        deviceList.removeAllViews();
        scanStopped = false;
        scanCallback = new BleScanCallback(this);
        scanner = leScanner;
        // Null filters report every advertiser; the low-latency mode favours quick discovery
        // during the 15-second window.
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        // After SCAN_PERIOD_MS (15000 ms) the posted scanTimeout calls stopScanning.
        handler.postDelayed(scanTimeout, SCAN_PERIOD_MS);
        statusView.setText(strings.get("ble.scan") + " \u2026");
    }

    public void stopScanning() {
        // Without this, an earlier scan's timeout could fire later and cut short a scan started
        // after an early stop.
        handler.removeCallbacks(scanTimeout);
        scanStopped = true;
        BluetoothLeScanner current = scanner;
        // Cleared before stopScan, so startScan can begin again even if stopScan throws.
        scanner = null;
        if (current != null) {
            try {
                current.stopScan(scanCallback);
            } catch (RuntimeException ignored) {
                // Bluetooth went off meanwhile; the scan has ended anyway.
            }
        }
    }

    // ---- connecting ----

    /**
     * A tapped 9eSIM reader asks for its secret (ConnectClickListener connects with it); an ESTKme
     * reader is connected as a picked reader (connectDevice); other reader types than BeeSIM (which
     * BleDeviceTask connects through the service) are not read here.
     */
    public void connect(BluetoothDevice device, String name, long seenAt) {
        // The scan is stopped before any link is opened.
        stopScanning();
        // The reader type comes from the advertised name alone; an empty result shows the name in
        // the unavailable message.
        String type = SimCatUtils.detectCardType(null, name);
        if (type.startsWith("estk_red")) {
            connectDevice(new BleDeviceHandle(device, name, type, ""));
            return;
        }
        if (!"9esim".equals(type)) {
            statusView.setText(strings.format("ble.unavailable", type.isEmpty() ? name : type));
            return;
        }
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(strings.get("ble.secret"));
        // Pre-filled with the secret stored for this address and name, if any.
        input.setText(SimCatUtils.loadSecret(this, device.getAddress(), name));
        new AlertDialog.Builder(activity)
                .setTitle(name)
                .setMessage(strings.get("ble.pair"))
                .setView(input)
                .setNegativeButton(strings.get("common.cancel"), null)
                .setPositiveButton(strings.get("common.connect"), new ConnectClickListener(this, seenAt, input, name, device))
                .show();
    }

    /** Connects a reader picked on the scan screen, once the card service is bound. */
    public void connectDevice(BleDeviceHandle device) {
        if (cardService == null) {
            // Kept for after the bind; connect() is a no-op if a bind is already under way.
            pendingDevice = device;
            connect();
            return;
        }
        // Clears the old card on the main thread before the new link opens on the worker.
        clearState();
        post(() -> {
            // Blocks on the worker. If it throws, runGuarded shows the error and nothing is
            // attached or listed.
            CardConnection link = device.connect(this);
            synchronized (cardList) {
                SimCatUtils.addCardToList(cardList, link, device.type);
            }
            attachCard(link, device.type);
            refreshCard();
        });
    }

    /** Drops the current card and closes a link the page opened itself. */
    public void clearState() {
        CardConnection previous = activeCard;
        BleCardService service = cardService;
        activeCard = null;
        transport = null;
        activeCardName = defaultKind;
        profileList = null;
        selectedProfile = null;
        peerName = null;
        statusView.setText(strings.get("lpa.waiting"));
        // A link owned by the service, its card, stays open; only a link this page opened is
        // removed from the list and closed.
        if (previous != null && (service == null || previous != service.card)) {
            synchronized (cardList) {
                cardList.remove(previous);
            }
            // Closing may block, so it is queued on the worker behind any running card work.
            worker.execute(() -> runGuarded(previous::disconnect));
        }
    }

    public void attachCard(CardConnection card, String kind) {
        activeCard = card;
        activeCardName = kind;
        transport = card;
        peerName = kind;
    }

    public void bindActiveCard(CardConnection card, String kind) {
        attachCard(card, kind);
        // Unlike attachCard, also queues a read of the new card on the worker.
        post(this::refreshCard);
    }

    /**
     * Leaves peerName untouched; a null card also drops both profile states.
     */
    public void applyCard(CardConnection card, String kind) {
        activeCard = card;
        activeCardName = kind;
        transport = card;
        if (card == null) {
            profileList = null;
            selectedProfile = null;
        }
    }

    public void showCard(BleApduTransport card, String kind) {
        attachCard(card, kind);
    }

    // ---- reading ----

    /** Reads the attached card on the calling (worker) thread and shows it. */
    public void refreshCard() {
        // Read once so the check and the read use the same channel.
        CardChannel link = transport;
        if (link == null || activeCard == null || !activeCard.isConnected()) {
            // Carries the localized not-connected text, which runGuarded or the submitting task
            // shows as status.
            throw new IllegalStateException(strings.get("common.notConnected"));
        }
        ProfileList state = new ProfileManager(link).readCardState(true);
        selectedProfile = state;
        // Built on the worker, drawn on the main thread.
        handler.post(() -> showProfiles(state));
    }

    public void startSession() { refreshCard(); }

    public void refresh() { refreshCard(); }

    public void reload() { refreshCard(); }

    public void startRead() {
        if (busy) {
            statusView.setText(strings.get("profiles.deviceOpInProgress"));
            return;
        }
        statusView.setText(strings.get("lpa.waiting"));
        submit(this::refreshCard);
    }

    public void refreshRecents() {
        // Redraws the last shown state without talking to the card.
        if (profileList != null) {
            showProfiles(profileList);
        }
    }

    // ---- showing the card ----

    public void selectCard(ProfileList state) {
        showProfiles(state);
    }

    public void onAliasChanged(ProfileList state) {
        showProfiles(state);
    }

    /** Shows the card: EID (with its alias), then one row per profile with its actions. */
    public void showProfiles(ProfileList state) {
        // A read posted from the worker can arrive after the page is destroyed; it is dropped
        // here.
        if (destroyed || state == null) {
            return;
        }
        profileList = state;
        pendingCard = state;
        statusView.setText(strings.get("profiles.session") + ": " + activeCardName);
        // The whole card view is rebuilt on every call, so old rows and listeners are discarded.
        container.removeAllViews();
        LinearLayout card = SimCatUtils.addCardPanel(activity, container);
        // Looked up by EID; with no alias stored, the row shows the session name.
        String alias = SimCatUtils.getCardAlias(this, state.eid);
        primaryView = SimCatUtils.addTextRow(activity, card, alias.isEmpty() ? activeCardName : alias, 16, 0xFFF8FAFC);
        secondaryView = SimCatUtils.addTextRow(activity, card, "EID " + state.eid, 12, 0xFF94A3B8);
        Button rename = SimCatUtils.createActionButton(activity, strings.get("profiles.alias"), false, null);
        // Runs ProfileActionTask3 kind 1 directly on the main thread.
        rename.setOnClickListener(v -> new ProfileActionTask3(this, state, 1).run());
        card.addView(rename);
        if (state.profiles.isEmpty()) {
            SimCatUtils.addTextRow(activity, card, strings.get("profiles.empty"), 13, 0xFFCBD5E1);
        }
        for (ProfileEntry profile : state.profiles) {
            LinearLayout row = SimCatUtils.addCardPanel(activity, container);
            SimCatUtils.addTextRow(activity, row, profile.displayName(), 15, 0xFFF8FAFC);
            SimCatUtils.addTextRow(activity, row, strings.get("profiles.iccid") + ": " + profile.iccid + " \u00b7 "
                    + strings.get(profile.isEnabled() ? "profiles.enabled" : "profiles.disabled"), 12, 0xFF94A3B8);
            // One handler per row, holding the shown state and this page. Its onStart, onResult
            // and onFailure serve the toggle, nickname and delete buttons.
            ProfileActionHandler actions = new ProfileActionHandler();
            actions.first = state;
            actions.second = this;
            Button toggle = SimCatUtils.createActionButton(activity,
                    strings.get(profile.isEnabled() ? "profiles.disable" : "profiles.enable"), true, null);
            toggle.setOnClickListener(v -> actions.onStart(profile));
            row.addView(toggle);
            Button nickname = SimCatUtils.createActionButton(activity, strings.get("profiles.rename"), false, null);
            nickname.setOnClickListener(v -> actions.onResult(profile));
            row.addView(nickname);
            Button delete = SimCatUtils.createActionButton(activity, strings.get("profiles.delete"), false, null);
            delete.setOnClickListener(v -> actions.onFailure(profile));
            row.addView(delete);
        }
    }

    /**
     * Asks before a profile operation; the confirmation submits DispatchTask kind 0, which deletes
     * (delete true), disables an enabled profile or switches to a disabled one.
     */
    public static void handleProfileAction(ProfileEntry profile, BlePage page, ProfileList state, boolean delete) {
        if (page.busy) {
            page.statusView.setText(page.strings.get("profiles.deviceOpInProgress"));
            return;
        }
        // The same key titles the button and, unless deleting, prefixes the message. For example,
        // an enabled profile gives "profiles.disable", a disabled one "profiles.switch".
        String action = delete ? "profiles.delete" : profile.isEnabled() ? "profiles.disable" : "profiles.switch";
        new AlertDialog.Builder(page.activity)
                .setTitle(profile.displayName())
                .setMessage(delete ? page.strings.get("profiles.deleteConfirm") : page.strings.get(action) + " \u00b7 " + profile.iccid)
                .setNegativeButton(page.strings.get("common.cancel"), null)
                .setPositiveButton(page.strings.get(action), new ConfirmDialogListener(profile, page, state, delete))
                .show();
    }

    @Override
    public void onDestroyPage() {
        // Set first, so results still arriving from the worker are dropped by showProfiles.
        destroyed = true;
        stopScanning();
        // Closes a link the page opened itself, queued on the worker before shutdown.
        clearState();
        if (connection != null) {
            try {
                // Throws if the service is already unbound; that case is ignored.
                unbindService(connection);
            } catch (RuntimeException ignored) {
                // Already unbound.
            }
            connection = null;
        }
        // Queued work, including the disconnect queued just above, still runs; work submitted
        // after this is rejected by the executor.
        worker.shutdown();
    }
}
