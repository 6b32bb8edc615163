/*
 * Sign-in screen that gates access to MainActivity. It builds its whole layout in code and offers
 * e-mail code, passkey and retry actions. A stored session is instead re-verified in the
 * background. Every network action goes through run(), which sets busy, disables the controls and
 * queues one task on a single-thread worker. The task's outcome is posted back to the main Handler
 * and lands in applyRunResult. There the activity either opens MainActivity once
 * PassportGate.DEFAULT reports valid, or shows the form again with a coloured status. The busy
 * and destroyed flags are shared between the click handlers, onResume and the posted results, so a
 * stale result never touches a destroyed screen.
 */
package org.jm01.euicc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import unnamed.PassportCallback;
import unnamed.LocaleStrings;
import unnamed.PasskeyTask;
import unnamed.SparkleBackgroundView;
import unnamed.AuthCallback;
import unnamed.PasskeyFlow;
import unnamed.PassportCheckTask;
import unnamed.DeferredActionTask;
import unnamed.PassportClickListener;
import unnamed.UiaClient;
import unnamed.UpdateChecker2;
import unnamed.ThrowingCheck;
import unnamed.BackCallbackCompat;
import unnamed.CpeUiRunnable;
import unnamed.BackCallbackAdapter;
import unnamed.PassportGate;
import unnamed.StringDecryptor;
import unnamed.PassportGateProvider;
import unnamed.SimCatUtils;
import unnamed.UiTaskRunnable;
import unnamed.TaskRunnable3;

public final class PassportActivity extends Activity {
    /**
     * Single thread, so queued account tasks run strictly one after another and never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Reposted after every finished run so the send button's countdown label keeps being
     * refreshed.
     */
    private final Runnable cooldown = new TaskRunnable3(8, this);
    private final AuthCallback passkeyCallback = new PassportCallback(this, 2);
    private EditText email;
    private EditText code;
    private Button send;
    private Button login;
    private Button passkey;
    private Button retry;
    public TextView status;
    private ProgressBar restoringSpinner;
    private LinearLayout loginCard;
    /**
     * Re-entry guard: while true, run() ignores new requests and updateButtons disables every
     * control.
     */
    public boolean busy;
    /**
     * Set first thing in onDestroy so results that arrive late are dropped instead of updating
     * views.
     */
    public boolean destroyed;
    /**
     * Kept only to unregister the same object in onDestroy; stays null below API 33.
     */
    private Object backInvokedCallback;
    public LocaleStrings text;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        SimCatUtils.applyFullscreenWindow(this);
        // The global context and verifier provider are published under the UiaClient class lock
        // so the static account code sees both set together.
        synchronized (UiaClient.class) {
            UiaClient.appContext = getApplicationContext();
            PassportGate.defaultProvider = new PassportGateProvider(4);
        }
        text = new LocaleStrings(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(22), dp(48), dp(22), dp(36));
        ImageView logo = SimCatUtils.createAppIconView(this);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(64), dp(64));
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(logo, logoParams);
        TextView title = new TextView(this);
        title.setText(text.text("passport.title"));
        title.setTextSize(24f);
        title.setTextColor(0xfff8fafc);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dp(14);
        root.addView(title, titleParams);
        // A stored session is checked in the background instead of showing the login form
        boolean hadSession;
        // A load failure counts as no session, so the user sees the login form rather than a
        // crash. With a session, the spinner shows instead of the card and a verification run
        // starts at the end of onCreate.
        synchronized (UiaClient.lock) {
            try {
                hadSession = !UiaClient.loadSession().isEmpty();
            } catch (Exception e) {
                hadSession = false;
            }
        }
        status = new TextView(this);
        status.setText(text.text(hadSession ? "passport.checking" : "passport.required"));
        status.setTextSize(13.5f);
        status.setTextColor(0xff9fb0c9);
        status.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
        statusParams.topMargin = dp(6);
        statusParams.bottomMargin = dp(16);
        root.addView(status, statusParams);
        restoringSpinner = new ProgressBar(this);
        restoringSpinner.setIndeterminate(true);
        restoringSpinner.setVisibility(hadSession ? ProgressBar.VISIBLE : ProgressBar.GONE);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dp(28), dp(28));
        spinnerParams.gravity = Gravity.CENTER_HORIZONTAL;
        spinnerParams.bottomMargin = dp(18);
        root.addView(restoringSpinner, spinnerParams);
        LinearLayout card = new LinearLayout(this);
        loginCard = card;
        card.setVisibility(hadSession ? LinearLayout.GONE : LinearLayout.VISIBLE);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(SimCatUtils.createCardBackground(this, 20, false));
        card.setPadding(dp(20), dp(22), dp(20), dp(22));
        email = new EditText(this);
        email.setSingleLine(true);
        // Saved state is disabled, so neither the e-mail nor the code is restored when the
        // activity is recreated.
        email.setSaveEnabled(false);
        email.setHint(text.text("passport.email"));
        email.setTextColor(0xfff8fafc);
        email.setHintTextColor(0xff71839e);
        email.setTextSize(15f);
        email.setBackground(SimCatUtils.createFocusSelector(this));
        email.setPadding(dp(14), dp(12), dp(14), dp(12));
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        card.addView(email, new LinearLayout.LayoutParams(-1, dp(50)));
        LinearLayout codeRow = new LinearLayout(this);
        codeRow.setOrientation(LinearLayout.HORIZONTAL);
        codeRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams codeRowParams = new LinearLayout.LayoutParams(-1, -2);
        codeRowParams.topMargin = dp(10);
        code = new EditText(this);
        code.setSingleLine(true);
        code.setSaveEnabled(false);
        code.setHint(text.text("passport.code"));
        code.setTextColor(0xfff8fafc);
        code.setHintTextColor(0xff71839e);
        code.setTextSize(15f);
        code.setBackground(SimCatUtils.createFocusSelector(this));
        code.setPadding(dp(14), dp(12), dp(14), dp(12));
        code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The six-character cap matches the exact-six-digit check in signInWithCodeRequest.
        code.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(0, dp(50), 1f);
        codeParams.rightMargin = dp(8);
        // Both margins are set because rightMargin alone ignores layout direction.
        codeParams.setMarginEnd(dp(8));
        codeRow.addView(code, codeParams);
        send = styledButton(text.text("passport.sendCode"), false);
        codeRow.addView(send, new LinearLayout.LayoutParams(-2, dp(50)));
        card.addView(codeRow, codeRowParams);
        login = styledButton(text.text("passport.signIn"), true);
        LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(-1, dp(50));
        loginParams.topMargin = dp(14);
        card.addView(login, loginParams);
        View divider = new View(this);
        divider.setBackground(SimCatUtils.createDivider());
        // Max keeps the divider at least one pixel high on low-density screens where dp(1) could
        // round to 0.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, Math.max(1, dp(1)));
        dividerParams.topMargin = dp(16);
        dividerParams.bottomMargin = dp(14);
        card.addView(divider, dividerParams);
        passkey = styledButton(text.text("passkey.loginButton"), false);
        card.addView(passkey, new LinearLayout.LayoutParams(-1, dp(48)));
        retry = new Button(this);
        retry.setText(text.text("passport.retry"));
        retry.setAllCaps(false);
        retry.setTextSize(13f);
        retry.setTextColor(0xff9fb0c9);
        retry.setBackground(null);
        retry.setStateListAnimator(null);
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(-1, dp(40));
        retryParams.topMargin = dp(6);
        card.addView(retry, retryParams);
        root.addView(card, new LinearLayout.LayoutParams(-1, -2));
        scroll.addView(root);
        setContentView(SparkleBackgroundView.wrapWithBackground(this, scroll));
        passkey.setOnClickListener(new PassportClickListener(this, 0));
        send.setOnClickListener(new PassportClickListener(this, 1));
        login.setOnClickListener(new PassportClickListener(this, 2));
        retry.setOnClickListener(new PassportClickListener(this, 3));
        // Forces left-to-right order so the code field and send button keep their places in
        // right-to-left locales.
        root.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
        // From API 33 back gestures go through the OnBackInvokedDispatcher. The adapter is stored
        // so onDestroy can unregister exactly this instance.
        if (Build.VERSION.SDK_INT >= 33) {
            UiTaskRunnable callback = new UiTaskRunnable(9, this);
            BackCallbackAdapter adapter = new BackCallbackAdapter(callback);
            BackCallbackCompat.registerCallback(
                getOnBackInvokedDispatcher(),
                adapter);
            backInvokedCallback = adapter;
        }
        // Runs only after all views and listeners exist, because run() touches status and the
        // buttons through updateButtons.
        if (hadSession) {
            run(new PassportGateProvider(2), "passport.required", "passport.unavailable");
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the gate can't be
        // dismissed to reveal an earlier screen.
        moveTaskToBack(true);
    }

    private void handleSendCodeClick(View v) {
        String value = email.getText().toString();
        run(new PassportCheckTask(2, value), "passport.codeSent", "passport.sendFailed");
    }

    private void handleSignInClick(View v) {
        String value = email.getText().toString();
        String authCode = code.getText().toString();
        // The code field is cleared before the request, so a denied code has to be typed again.
        code.setText("");
        run(new UpdateChecker2(value, authCode), "passport.denied", "passport.denied");
    }

    private void handlePasskeyClick(View v) {
        // Busy is set by hand rather than through run(). It is cleared later, in onActivityResult
        // for request codes 5101/5102, in onResume or in statusText.
        if (busy) {
            return;
        }
        busy = true;
        updateButtons();
        String value = email.getText().toString();
        // These static fields hand the callback and e-mail to PasskeyFlow and clear any
        // earlier pending result before a new passkey flow starts.
        PasskeyFlow.pendingCallback = passkeyCallback;
        PasskeyFlow.registerMode = false;
        PasskeyFlow.pendingToken = null;
        PasskeyFlow.pendingEmail = value;
        // A null value becomes an empty string, so the passkey task always gets a non-null,
        // trimmed e-mail.
        String cleanEmail = value == null ? "" : value.trim();
        new Thread(new PasskeyTask(cleanEmail, this, 2), "passkey-login-options").start();
    }

    private void handleRetryClick(View v) {
        run(new PassportGateProvider(1), "passport.required", "passport.unavailable");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only indexes 0, 1 and 3 of the returned array are read here; a null array means no
        // passkey result is waiting.
        String[] result = PasskeyFlow.takePendingResult(this);
        if (result == null) {
            return;
        }
        String kind = result[0];
        String token = result[1];
        String detail = result[3];
        if ("ok".equals(kind) && token != null && !token.isEmpty()) {
            // Busy must be cleared before calling run(), or run() would return early and the token
            // would never be checked.
            busy = false;
            if (loginCard != null) {
                loginCard.setVisibility(LinearLayout.GONE);
            }
            if (restoringSpinner != null) {
                restoringSpinner.setVisibility(ProgressBar.VISIBLE);
            }
            status.setText(text.text("passport.checking"));
            status.setTextColor(0xff9fb0c9);
            run(new PassportCheckTask(3, token), "passport.required", "passkey.failed");
        } else if ("bound".equals(kind)) {
            statusText(text.text("passkey.bound"));
        } else {
            if (loginCard != null) {
                loginCard.setVisibility(LinearLayout.VISIBLE);
            }
            if (restoringSpinner != null) {
                restoringSpinner.setVisibility(ProgressBar.GONE);
            }
            // Picks a message from the failure detail: credential_not_found gives
            // passkey.notBoundDesc and challenge_expired gives passkey.sessionExpired. Anything
            // else gives passkey.failed. For a detail of challenge_expired the status reads the
            // expired text followed by " · challenge_expired".
            String key = detail != null && detail.contains("credential_not_found")
                ? "passkey.notBoundDesc"
                : detail != null && detail.contains("challenge_expired") ? "passkey.sessionExpired" : "passkey.failed";
            String message = text.text(key);
            String suffix = detail == null || detail.isEmpty() ? "" : " · " + detail;
            statusText(message + suffix);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes of the passkey flow
        if (requestCode == 5101 || requestCode == 5102) {
            busy = false;
            updateButtons();
            PasskeyFlow.onFidoResult(this, data, requestCode);
        }
    }

    @Override
    public void onDestroy() {
        // The flag is raised before the queue is cleared, so a DeferredActionTask already running
        // still sees destroyed and returns.
        destroyed = true;
        if (Build.VERSION.SDK_INT >= 33) {
            SimCatUtils.unregisterBackCallback(this, backInvokedCallback);
            backInvokedCallback = null;
        }
        // Drops the pending cooldown refresh and any posted results. shutdownNow then interrupts
        // the running task and discards queued ones.
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Silently ignores the call while another task runs or after destroy. doneKey becomes the
     * status key when the task ends without throwing, and failedKey is used when it throws.
     */
    public final void run(ThrowingCheck task, String doneKey, String failedKey) {
        if (busy || destroyed) {
            return;
        }
        busy = true;
        updateButtons();
        status.setText(text.text("passport.checking"));
        status.setTextColor(0xff9fb0c9);
        worker.execute(new CpeUiRunnable(this, task, doneKey, failedKey));
    }

    public final void updateButtons() {
        // Remaining cooldown is clamped at 0, and the send button stays disabled while it is
        // positive.
        long waitMs = Math.max(0L, UiaClient.cooldownUntil - SystemClock.elapsedRealtime());
        send.setEnabled(!busy && waitMs == 0);
        if (waitMs > 0) {
            // Seconds round up, so 1500 ms left shows "(2s)" and 1 ms shows "(1s)"; the label
            // never reads 0 while still disabled.
            send.setText(text.text("passport.sendCode") + " (" + ((waitMs + 999) / 1000) + "s)");
        } else {
            send.setText(text.text("passport.sendCode"));
        }
        login.setEnabled(!busy);
        passkey.setEnabled(!busy);
        retry.setEnabled(!busy);
        email.setEnabled(!busy);
        code.setEnabled(!busy);
    }

    private void applyRunResult(boolean ok, String keyOrMessage) {
        if (destroyed || isFinishing() || isDestroyed()) {
            return;
        }
        busy = false;
        // Success needs both ok and a valid shared verifier. An ok result whose verifier is
        // invalid falls through and shows the form again.
        if (ok && PassportGate.DEFAULT.isValid()) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a
            // second one. The gate then finishes with no transition.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return;
        }
        if (restoringSpinner != null) {
            restoringSpinner.setVisibility(ProgressBar.GONE);
        }
        if (loginCard != null) {
            loginCard.setVisibility(LinearLayout.VISIBLE);
        }
        status.setText(text.text(keyOrMessage));
        // Green only for passport.codeSent and neutral for passport.required; every other key is
        // shown in red.
        status.setTextColor(keyOrMessage.equals("passport.codeSent")
            ? 0xff10b981
            : keyOrMessage.equals("passport.required") ? 0xff9fb0c9 : 0xffef4444);
        updateButtons();
        // Removing first keeps at most one cooldown refresh queued, however many runs finish.
        main.removeCallbacks(cooldown);
        main.post(cooldown);
    }

    private void runTaskInBackground(String keyOrMessage, ThrowingCheck task, String failedKey) {
        // ok stays false when the task throws, and the key is swapped for failedKey. Otherwise the
        // done key is kept even if the task returned false, so a code request that returns false
        // still reports passport.codeSent.
        boolean ok = false;
        try {
            ok = task.check();
        } catch (Exception ignored) {
            keyOrMessage = failedKey;
        }
        // The outcome is posted to the main looper because views may only be touched on the UI
        // thread.
        main.post(new DeferredActionTask(this, ok, keyOrMessage));
    }

    private void moveTaskBack() {
        moveTaskToBack(true);
    }

    private static boolean checkSessionValid() {
        return PassportGate.DEFAULT.refresh();
    }

    public static void finishRun(PassportActivity activity, boolean ok, String message) {
        activity.applyRunResult(ok, message);
    }

    public static void runInBackground(
        PassportActivity activity,
        ThrowingCheck task,
        String message,
        String failedKey
    ) {
        activity.runTaskInBackground(message, task, failedKey);
    }

    public static boolean isSessionValid() {
        return checkSessionValid();
    }

    public static void moveToBack(PassportActivity activity) {
        activity.moveTaskBack();
    }

    public static void onPasskeyClick(PassportActivity activity, View v) {
        activity.handlePasskeyClick(v);
    }

    public static void onRetryClick(PassportActivity activity, View v) {
        activity.handleRetryClick(v);
    }

    private static boolean checkSessionReady() {
        return PassportGate.DEFAULT.refresh();
    }

    private static boolean establishSessionFromResult(String token) throws Exception {
        UiaClient.completeSignIn(token);
        return PassportGate.DEFAULT.refresh();
    }

    /**
     * Static gate for other activities: with no valid session it opens this screen, finishes the
     * caller and returns false, so the caller should stop its own setup.
     */
    public static boolean require(Activity activity) {
        if (PassportGate.DEFAULT.isValid()) {
            return true;
        }
        activity.startActivity(new Intent(activity, PassportActivity.class));
        activity.overridePendingTransition(0, 0);
        activity.finish();
        return false;
    }

    public static boolean isSessionReady() {
        return checkSessionReady();
    }

    public static void onSendCodeClick(PassportActivity activity, View v) {
        activity.handleSendCodeClick(v);
    }

    /**
     * Returns false even on success, so the run shows the form again with the done key instead of
     * opening MainActivity.
     */
    private static boolean sendLoginCodeRequest(String email) throws Exception {
        String cleanEmail = UiaClient.validateEmail(email);
        JSONObject payload = new JSONObject()
            .put("email", cleanEmail)
            .put("client_id", "simcat-app")
            .put("purpose", "login");
        // The cooldown is checked only after the address passes validation, so a bad address fails
        // before the cooldown check.
        if (Math.max(0L, UiaClient.cooldownUntil - SystemClock.elapsedRealtime()) > 0) {
            throw new Exception("cooldown");
        }
        JSONObject result = UiaClient.sendRequest(StringDecryptor.sendCodeEndpoint, payload, null);
        // A non-empty ticket from the reply is cached under the cleaned e-mail for the following
        // sign-in request.
        String ticket = result.optString("ticket", "").trim();
        if (!ticket.isEmpty()) {
            UiaClient.cacheTicket(cleanEmail, ticket);
        }
        // The server cooldown is clamped to 60..86400 seconds and defaults to 60 when absent. A
        // reply of 30 gives 60, and 100000 gives 86400.
        int cooldownSeconds = Math.min(24 * 60 * 60, Math.max(60, result.optInt("cooldown", 60)));
        UiaClient.cooldownUntil = cooldownSeconds * 1000L + SystemClock.elapsedRealtime();
        return false;
    }

    private static boolean signInWithCodeRequest(String email, String code) throws Exception {
        long generation;
        // The session generation is captured before any network call and compared again before
        // saving.
        synchronized (UiaClient.lock) {
            generation = UiaClient.sessionGeneration;
        }
        // Exactly six ASCII digits are required; anything else throws invalid_input without
        // contacting the server.
        if (!code.matches("[0-9]{6}")) {
            throw new Exception("invalid_input");
        }
        String cleanEmail = UiaClient.validateEmail(email);
        JSONObject payload = new JSONObject()
            .put("email", cleanEmail)
            .put("code", code)
            .put("client_id", "simcat-app")
            .put("nonce", UiaClient.generateNonce());
        String ticket;
        synchronized (UiaClient.ticketCache) {
            // Remove makes the cached ticket single-use. The key is the trimmed, lower-cased
            // e-mail, so case differences still find it.
            ticket = (String) UiaClient.ticketCache.remove(cleanEmail.trim().toLowerCase(Locale.ROOT));
            if (ticket == null) {
                ticket = "";
            }
        }
        if (!ticket.isEmpty()) {
            payload.put("ticket", ticket);
        }
        JSONObject loginResult = UiaClient.sendRequest(StringDecryptor.verifyCodeEndpoint, payload, null);
        String sessionToken = loginResult.optString("token", "");
        SimCatUtils.validateSessionToken(sessionToken);
        UiaClient.handleResponse(loginResult);
        UiaClient.handleResponse(UiaClient.sendRequest(StringDecryptor.accountEndpoint, null, sessionToken));
        synchronized (UiaClient.lock) {
            // If the generation changed while the requests were in flight, the new token is
            // discarded instead of overwriting that newer state.
            if (generation != UiaClient.sessionGeneration) {
                throw new Exception("session_cancelled");
            }
            UiaClient.saveSession(sessionToken);
        }
        return PassportGate.DEFAULT.refresh();
    }

    public static void onSignInClick(PassportActivity activity, View v) {
        activity.handleSignInClick(v);
    }

    public static boolean signInWithCode(String email, String code) throws Exception {
        return signInWithCodeRequest(email, code);
    }

    public static boolean requestLoginCode(String email) throws Exception {
        return sendLoginCodeRequest(email);
    }

    public static boolean handleTicket(String token) throws Exception {
        return establishSessionFromResult(token);
    }

    private int dp(int value) {
        // Scales by screen density and rounds, so at density 2.75 dp(22) is 60.5 and becomes 61
        // pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Primary buttons get bold white text and the primary card background; others get normal
     * weight.
     */
    private Button styledButton(String label, boolean primary) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(14.5f);
        b.setTypeface(Typeface.DEFAULT, primary ? Typeface.BOLD : Typeface.NORMAL);
        b.setTextColor(primary ? 0xffffffff : 0xfff8fafc);
        b.setBackground(SimCatUtils.createCardBackground(this, 14, primary));
        b.setPadding(dp(14), 0, dp(14), 0);
        b.setStateListAnimator(null);
        b.setElevation(0);
        return b;
    }

    /**
     * Unlike applyRunResult, it never moves on to MainActivity and leaves the status colour
     * unchanged.
     */
    private void statusText(String message) {
        if (destroyed || isFinishing() || isDestroyed()) {
            return;
        }
        busy = false;
        if (loginCard != null) {
            loginCard.setVisibility(LinearLayout.VISIBLE);
        }
        if (restoringSpinner != null) {
            restoringSpinner.setVisibility(ProgressBar.GONE);
        }
        status.setText(message);
        updateButtons();
    }
}
