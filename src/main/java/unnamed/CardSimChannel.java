/*
 * The active card (a CardConnection, such as the BLE reader's transport) seen as the SimChannel
 * that an LPA session through LpacApdu runs on: each SimChannel method is the PayloadChannel
 * method that CcidEsimReader maps the other way.
 */
package unnamed;

public final class CardSimChannel implements SimChannel {
    public final CardConnection card;

    public CardSimChannel(CardConnection card) {
        this.card = card;
    }

    @Override public void openChannel(int slot) { card.setMode(slot); }

    @Override public void close() { card.close(); }

    @Override public byte[] transmitApdu(byte[] apdu) { return card.transform(apdu); }

    @Override public int getSlotCount() { return card.getState(); }

    @Override public int getSlotIndex() { return card.getPort(); }

    @Override public byte[] getAtr() { return card.readPayload(); }

    @Override public String getIccid() { return card.getServerName(); }

    @Override public String getDescription() { return card.getUuid(); }

    @Override public String getTransportName() { return card.getLabel(); }
}
