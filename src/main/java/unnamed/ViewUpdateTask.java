/*
 * Runs one BlePage operation chosen by mode. Mode 0 refreshes recents, 1 starts a read, 2 clears
 * busy, 3 tears down the card session, and any other mode checks inputs before opening the
 * download confirmation dialog. Mode 3 and the default case report their outcome on statusText,
 * and the default case also writes to stateView when it exists.
 */
package unnamed;

import android.content.Intent;

import org.jm01.euicc.BleCardService;

public final class ViewUpdateTask implements Runnable {

    public final int mode;
    public final BlePage screen;

    public ViewUpdateTask(BlePage cardSessionView, int mode) {
        this.mode = mode;
        this.screen = cardSessionView;
    }

    public void run() {
        switch (mode) {
            case 0: {
                screen.refreshRecents();
                break;
            }
            case 1: {
                screen.startRead();
                break;
            }
            case 2: {
                // Only clears the flag; no view is touched.
                screen.busy = false;
                break;
            }
            case 3: {
                BlePage cardSessionView = screen;
                // Refused while busy, with the localized "profiles.deviceOpInProgress" shown
                // instead.
                if (cardSessionView.busy) {
                    cardSessionView.statusText.setText(cardSessionView.strings().get("profiles.deviceOpInProgress"));
                } else {
                    if (cardSessionView.cardService != null) {
                        // Teardown order: stop IMS, close the bridge and disconnect the active
                        // card, then point activeCard back at the service's card with kind
                        // "beesim" before stopping the service.
                        cardSessionView.cardService.ims.stop();
                        cardSessionView.cardService.bridge.close();
                        if (cardSessionView.cardService.activeCard != null) {
                            cardSessionView.cardService.activeCard.disconnect();
                        }

                        cardSessionView.cardService.activeCard = cardSessionView.cardService.card;
                        cardSessionView.cardService.activeCardKind = "beesim";

                        cardSessionView.stopService(new Intent(cardSessionView, BleCardService.class));
                    }
                    // The page reset runs even when there is no card service.
                    cardSessionView.pendingCard = null;
                    cardSessionView.container.removeAllViews();
                    cardSessionView.statusText.setText(cardSessionView.strings().get("common.notConnected"));
                    cardSessionView.applyCard(null, cardSessionView.defaultKind);
                }
                break;
            }

            // Three checks run in order, and each writes its message and stops. No pendingCard
            // gives "write.readFirst", an empty EID gives "common.unavailable", and a null or
            // disconnected activeCard gives "common.notConnected". The last check uses the page's
            // activeCard, not the service's.
            default: {
                BlePage cardSessionView = screen;
                LocaleStrings localizedStrings = cardSessionView.strings();
                ProfileList card = cardSessionView.pendingCard;
                if (card == null) {
                    String string = localizedStrings.get("write.readFirst");
                    cardSessionView.statusText.setText(string);
                    if (cardSessionView.stateView != null) {
                        cardSessionView.stateView.setText(string);
                    }
                    break;
                }
                if (card.eid.isEmpty()) {
                    String string2 = localizedStrings.get("common.unavailable");
                    cardSessionView.statusText.setText(string2);
                    if (cardSessionView.stateView != null) {
                        cardSessionView.stateView.setText(string2);
                    }
                    break;
                }
                CardConnection activeCard = cardSessionView.activeCard;
                if (activeCard == null || !activeCard.isConnected()) {
                    String string3 = localizedStrings.get("common.notConnected");
                    cardSessionView.statusText.setText(string3);
                    if (cardSessionView.stateView != null) {
                        cardSessionView.stateView.setText(string3);
                    }
                    break;
                }
                // A missing field reads as "". The data text is not trimmed, but the PIN is.
                String string4 = cardSessionView.dataField == null ? "" : cardSessionView.dataField.getText().toString();
                String string5 = cardSessionView.pinField == null ? "" : cardSessionView.pinField.getText().toString().trim();
                try {
                    // An IllegalArgumentException from parse or from showConfirmDialog is shown as
                    // "write.errActivation". Other exceptions propagate.
                    ActivationCode parsed = ActivationCode.parse(string4);
                    // The three ActionConsumer kinds 0 to 2 handle the dialog's callbacks.
                    ConfirmDownloadDialog.showConfirmDialog(cardSessionView.activity, parsed, string5, cardSessionView.pendingCard.eid, cardSessionView.cardService, new ActionConsumer(cardSessionView, 0), new ActionConsumer(cardSessionView, 1), new ActionConsumer(cardSessionView, 2));
                    break;
                }
                catch (IllegalArgumentException iae) {
                    String string6 = localizedStrings.get("write.errActivation");
                    cardSessionView.statusText.setText(string6);
                    if (cardSessionView.stateView != null) {
                        cardSessionView.stateView.setText(string6);
                    }
                    break;
                }
            }
        }
    }
}
