/*
 * Supplier of card state. It either asks a BleCardService for its active card, or queries a card
 * channel for the EID, the profile list and the notifications and packs them into a ProfileList.
 * In the card path the three commands run in a fixed order, and only the notification step may
 * fail without aborting the result.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.jm01.euicc.BleCardService;

// Kind 0 reads from a BleCardService; any other kind loads EID, profiles and notifications from a card channel.
public final class ProfileSupplier implements Supplier {
    public final int kind;
    public final Object source;

    public ProfileSupplier(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0:
                // Returns whatever activeCardOf yields for this service, unchanged.
                return BleCardService.activeCardOf((BleCardService) source);
            default:
                ApduChannel card = (ApduChannel) source;
                // Each response goes straight to its parser, and a failure in this step or the
                // next reaches the caller.
                String eid = SimCatUtils.parseEid(card.sendApdu("81E2910006BF3E035C015A"));
                ArrayList profiles = SimCatUtils.parseProfileList(card.sendApdu("81E2910003BF2D00"));
                int enabledCount = 0;
                for (ProfileEntry profile : (ArrayList<ProfileEntry>) profiles) {
                    if (profile.isEnabled()) {
                        ++enabledCount;
                    }
                }
                // Zero or one enabled profile is accepted; for example, states enabled, disabled,
                // enabled give a count of 2 and throw instead of picking one.
                if (enabledCount > 1) {
                    throw new IllegalStateException("Card reports multiple enabled Profiles; refusing to guess");
                }
                List notifications;
                String notificationError = "";
                try {
                    notifications = SimCatUtils.parseNotificationList(card.sendApdu("81E2910003BF2800"));
                } catch (RuntimeException error) {
                    // If the modem is no longer usable the error is rethrown. Otherwise the list
                    // stays empty and the message is kept, falling back to the exception's simple
                    // class name when the message is null.
                    if (!card.modem.isUsable()) throw error;
                    notifications = Collections.emptyList();
                    notificationError = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
                }
                // An empty notificationError means the notification list loaded.
                return new ProfileList(eid, profiles, notifications, notificationError, "");
        }
    }
}
