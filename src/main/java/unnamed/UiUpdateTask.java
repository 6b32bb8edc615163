/*
 * Runnable, chosen by kind, that either shows a result on a GatewayScreen or starts the next
 * network step through refreshReaders. Result cases first check presenter.canRun(session) and do
 * nothing when it returns false. The device field holds different things per kind: a device id,
 * response text shown in the hint, or a mode value. NetworkRequestTask posts these tasks after its
 * requests and receives them back in the chaining cases, so the two classes hand control back and
 * forth.
 */
package unnamed;

public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final GatewayScreen presenter;
    public final GatewayClient session;
    public final String device;
    /**
     * This constructor always sets kind 4, the download-confirmation path.
     */
    public UiUpdateTask(GatewayScreen presenter, String device, GatewayClient session) { this.kind = 4; this.presenter = presenter; this.device = device; this.session = session; }
    public UiUpdateTask(GatewayScreen presenter, GatewayClient session, String device, int kind) { this.kind = kind; this.presenter = presenter; this.session = session; this.device = device; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: { GatewayScreen presenter = this.presenter;if (presenter.canRun(session)) presenter.hint.setText("Refresh queued for " + device); break; }
            // Kind 1 chains to NetworkRequestTask kind 2, the chip-info request; kinds 2 and 3
            // below map to 1 (notifications) and 3 (connectivity test).
            case 1: { GatewayScreen presenter = this.presenter;GatewayScreen r = presenter;GatewayClient s = session;String d = device;r.refreshReaders(s, new NetworkRequestTask(r, s, d, 2)); break; }
            case 2: { GatewayScreen presenter = this.presenter;GatewayScreen r = presenter;GatewayClient s = session;String d = device;r.refreshReaders(s, new NetworkRequestTask(r, s, d, 1)); break; }
            case 3: { GatewayScreen presenter = this.presenter;GatewayScreen r = presenter;GatewayClient s = session;String d = device;r.refreshReaders(s, new NetworkRequestTask(r, s, d, 3)); break; }
            case 4: {
                // Reads the activation code from nameField; an empty entry after trimming shows a
                // hint instead of a dialog.
                GatewayScreen presenter = this.presenter;String code = presenter.nameField.getText().toString().trim();
                if (code.isEmpty()) presenter.hint.setText("Enter LPA:1$... code above first.");
                else presenter.showConfirmDialog("Download CPE eSIM", "Install eSIM profile onto CPE " + device + "?", new CpeEsimActionRunnable(presenter, session, code, device, 5));
                break; }
            case 5: { GatewayScreen presenter = this.presenter;if (presenter.canRun(session)) presenter.hint.setText("Quota rotation reconciled for " + device); break; }
            case 6: { GatewayScreen presenter = this.presenter;if (presenter.canRun(session)) presenter.setStatus("Profile action: " + device, "UPDATED", 0xFF10B981); break; }
            // Here device holds a response body, which is cut to 220 characters before it goes
            // into the hint; kinds 17 and 18 use 280.
            case 7: { GatewayScreen presenter = this.presenter;if (presenter.canRun(session)) presenter.hint.setText("Notifs: " + GatewayScreen.ellipsize(220, device)); break; }
            case 8: { GatewayScreen presenter = this.presenter;if (presenter.canRun(session)) presenter.hint.setText("Chip: " + GatewayScreen.ellipsize(220, device)); break; }
            case 9: { GatewayScreen presenter = this.presenter;if (presenter.canRun(session)) presenter.hint.setText("Uplink: " + GatewayScreen.ellipsize(220, device)); break; }
            case 10: { GatewayScreen presenter = this.presenter;if (presenter.canRun(session)) presenter.hint.setText("Renamed CPE eSIM " + GatewayScreen.maskEid(device)); break; }
            // The code field is cleared only after the download request has returned.
            case 11: { GatewayScreen presenter = this.presenter;if (presenter.canRun(session)) { presenter.nameField.setText(""); presenter.hint.setText("CPE eSIM download queued on " + device); } break; }
            case 12: { GatewayScreen presenter = this.presenter;if (presenter.canRun(session)) presenter.hint.setText("Activated CPE eSIM " + GatewayScreen.maskEid(device)); break; }
            case 13: { GatewayScreen presenter = this.presenter;if (presenter.canRun(session)) presenter.hint.setText("Disabled CPE eSIM " + GatewayScreen.maskEid(device)); break; }
            case 14: { GatewayScreen presenter = this.presenter;if (presenter.canRun(session)) presenter.hint.setText("Deleted CPE eSIM " + GatewayScreen.maskEid(device)); break; }
            // The passphrase field is cleared before the download request is queued; device
            // carries the activation code that is sent as activationCode.
            case 15: { GatewayScreen presenter = this.presenter;presenter.passphraseField.setText("");GatewayScreen r = presenter;GatewayClient s = session;String d = device;r.refreshReaders(s, new NetworkRequestTask(r, s, d, 5)); break; }
            case 16: { GatewayScreen presenter = this.presenter;if (presenter.canRun(session)) presenter.hint.setText("Anti-Proxy Guard mode -> " + device); break; }
            case 17: { GatewayScreen presenter = this.presenter;if (presenter.canRun(session)) presenter.hint.setText("Plans: " + GatewayScreen.ellipsize(280, device)); break; }
            case 18: { GatewayScreen presenter = this.presenter;if (presenter.canRun(session)) presenter.hint.setText("CPE SMS: " + GatewayScreen.ellipsize(280, device)); break; }
            // Kinds 19, 20 and 21 chain to NetworkRequestTask kinds 7 (device refresh), 6 (profile
            // list) and 0 (plan reconcile).
            case 19: { GatewayScreen presenter = this.presenter;GatewayScreen r = presenter;GatewayClient s = session;String d = device;r.refreshReaders(s, new NetworkRequestTask(r, s, d, 7)); break; }
            case 20: { GatewayScreen presenter = this.presenter;GatewayScreen r = presenter;GatewayClient s = session;String d = device;r.refreshReaders(s, new NetworkRequestTask(r, s, d, 6)); break; }
            case 21: { GatewayScreen presenter = this.presenter;GatewayScreen r = presenter;GatewayClient s = session;String d = device;r.refreshReaders(s, new NetworkRequestTask(r, s, d, 0)); break; }
            // Kind 22 and every kind from 23 up reuse the same ProfileOperation shape and differ
            // only in the delete or switch path and the listener's kind.
            case 22: { GatewayScreen presenter = this.presenter;GatewayScreen r = presenter;String target = device;r.refreshReaders(session, new ProfileOperation(r, session, "/v1/manage/delete", new PassportCheckTask(0, target), 4)); break; }
            default: { GatewayScreen presenter = this.presenter;GatewayScreen r = presenter;String target = device;r.refreshReaders(session, new ProfileOperation(r, session, "/v1/manage/switch", new PassportCheckTask(1, target), 4)); break; }
        }
    }
}
