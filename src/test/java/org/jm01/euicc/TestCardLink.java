/*
 * Test helper: a connected card link to the card stand-in (stubs.card.SimulatedEuicc), put into
 * BleCardService.activeCard the way a reader attach does, so calls and SMS tests can begin with a
 * card in place. Its APDUs go straight to the simulated eUICC.
 */
package org.jm01.euicc;

import stubs.card.SimulatedEuicc;
import unnamed.CardConnection;

final class TestCardLink implements CardConnection {
    final SimulatedEuicc card;
    private boolean connected = true;

    TestCardLink(SimulatedEuicc card) {
        this.card = card;
    }

    @Override public boolean isConnected() { return connected; }
    @Override public void disconnect() { connected = false; }
    @Override public void setMode(int slot) { }
    @Override public byte[] transform(byte[] apdu) {
        if (!connected) throw new IllegalStateException("card link closed");
        return card.process(apdu);
    }
    @Override public void close() { }
    @Override public int getState() { return 1; }
    @Override public int getPort() { return 0; }
    @Override public byte[] readPayload() { return card.atr; }
    @Override public String getServerName() { return SimulatedEuicc.toHex(card.atr); }
    @Override public String getUuid() { return "test card link"; }
    @Override public String getLabel() { return ""; }
}
