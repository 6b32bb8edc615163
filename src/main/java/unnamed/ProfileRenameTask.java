/*
 * Each method casts the five shared fields to the types its own role expects. An instance built
 * with values meant for the other role therefore fails with ClassCastException once the wrong
 * method runs.
 */
package unnamed;

import java.util.function.Consumer;

import net.typeblog.lpac_jni.ProfileDownloadCallback;
import net.typeblog.lpac_jni.ProfileDownloadState;
import net.typeblog.lpac_jni.RemoteProfileInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves either as a profile download progress callback (ICCID slot, stage slot, progress consumer,
 * locale, card connection) or as a CPE rename action (view, client, profile id, device id, nickname).
 */
public final class ProfileRenameTask implements ProfileDownloadCallback, IoAction {
    public final Object iccidSlotOrView;
    public final Object stageSlotOrClient;
    public final Object progressOrProfileId;
    public final Object localeOrDeviceId;
    public final Object connectionOrName;

    public ProfileRenameTask(Object iccidSlotOrView, Object stageSlotOrClient, Object progressOrProfileId,
                             Object localeOrDeviceId, Object connectionOrName) {
        this.iccidSlotOrView = iccidSlotOrView;
        this.stageSlotOrClient = stageSlotOrClient;
        this.progressOrProfileId = progressOrProfileId;
        this.localeOrDeviceId = localeOrDeviceId;
        this.connectionOrName = connectionOrName;
    }

    @Override
    public boolean onStatusUpdate(ProfileDownloadState profileState) {
        // Only the confirming stage carries metadata. Its ICCID goes into the first element of the
        // caller's array, and null metadata leaves the array untouched.
        if (profileState instanceof ProfileDownloadState.ConfirmingDownload) {
            RemoteProfileInfo remoteProfileInfo = ((ProfileDownloadState.ConfirmingDownload) profileState).metadata;
            if (remoteProfileInfo != null) {
                String iccid = remoteProfileInfo.iccid;
                ((String[]) this.iccidSlotOrView)[0] = iccid;
            }
        }
        // The stage name is the simple class name of the state, such as ConfirmingDownload. It is
        // written to the shared slot and then shown after the localized prefix.
        String stageName = profileState.getClass().getSimpleName();
        String[] stageSlot = (String[]) this.stageSlotOrClient;
        stageSlot[0] = stageName;
        String message = ((LocaleStrings) this.localeOrDeviceId).getString("lpa.stage.default") + ": " + stageSlot[0];
        ((Consumer) this.progressOrProfileId).accept(message);
        // Returns false as soon as the card connection is down or the current thread has been
        // interrupted.
        return ((CardConnection) this.connectionOrName).isConnected() && !Thread.currentThread().isInterrupted();
    }

    @Override
    public void execute() throws JSONException {
        GatewayScreen cpeView = (GatewayScreen) this.iccidSlotOrView;
        String profileId = (String) this.progressOrProfileId;
        String path = "/v2/esim/profiles/" + profileId + "?device_id=" + (String) this.localeOrDeviceId;
        // Sends the new nickname as a PATCH on the profile for that device, then posts
        // UiUpdateTask kind 10 with the profile id.
        String body = new JSONObject().put("name", (String) this.connectionOrName).toString();
        GatewayClient client = (GatewayClient) this.stageSlotOrClient;
        client.request("PATCH", path, body);
        cpeView.runOnUi(new UiUpdateTask(cpeView, client, profileId, 10));
    }
}
