/*
 * A card slot reached through a reader (USB CCID reader session, OMAPI secure element, BLE
 * reader): openChannel connects the slot, transmitApdu exchanges one raw APDU, close releases
 * it. The getters describe the card and the reader.
 */
package unnamed;

public interface SimChannel {
    void openChannel(int slot);

    void close();

    byte[] transmitApdu(byte[] apdu);

    int getSlotCount();

    int getSlotIndex();

    /** The card's ATR, or null before it was powered. */
    byte[] getAtr();

    /** Card identity as text (the ATR in hex where no ICCID is known). */
    String getIccid();

    /** Reader name, e.g. "Android OMAPI ISD-R". */
    String getDescription();

    /** How the card is reached (setup notes of the transport). */
    String getTransportName();
}
