/*
 * Supplier that reads card state. Kind 0 asks BleCardService for its BLE state. Any other kind
 * queries a card over an ApduChannel and builds a ProfileList from three responses.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.jm01.euicc.BleCardService;

public final class ProfileLoader implements Supplier {
    public final Object source;
    public final int kind;

    public ProfileLoader(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    public final Object get() {
        switch (kind) {
            default: {
                ApduChannel channel = (ApduChannel) source;
                // Three commands are sent in order on one channel. The first two responses are
                // parsed as the EID and the profile list, and any failure in those two propagates
                // to the caller.
                String eid = SimCatUtils.parseEid(channel.sendApdu("81E2910006BF3E035C015A"));
                ArrayList profiles = SimCatUtils.parseProfileList(channel.sendApdu("81E2910003BF2D00"));
                int enabledCount = 0;
                for (ProfileEntry profile : (ArrayList<ProfileEntry>) profiles) {
                    if (profile.isEnabled()) {
                        enabledCount++;
                    }
                }
                // More than one enabled profile aborts the whole read; zero or one passes.
                if (enabledCount > 1) {
                    throw new IllegalStateException("Card reports multiple enabled Profiles; refusing to guess");
                }
                String notificationError;
                List notifications;
                try {
                    notifications = SimCatUtils.parseNotificationList(channel.sendApdu("81E2910003BF2800"));
                    // An empty string records that the notification list was read without error.
                    notificationError = "";
                } catch (RuntimeException error) {
                    // a failed third request is tolerated only when the transport allows a partial read
                    if (!channel.modem.isUsable()) {
                        throw error;
                    }
                    notifications = Collections.emptyList();
                    // When the exception has no message, its simple class name is used instead; a
                    // bare IllegalStateException yields "IllegalStateException".
                    notificationError = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
                }
                // The last three text and object fields of the snapshot are always empty or null
                // on this path.
                return new ProfileList(eid, profiles, notifications, notificationError, "", "", null);
            }
            case 0:
                return BleCardService.readBleCardState((BleCardService) source);
        }
    }
}
