/*
 * A card reached through a reader, as ProfileManager drives it: openSlot connects one slot,
 * transmit exchanges one raw APDU, close releases the connection. The getters describe the reader
 * and the card for type detection and error messages.
 */
package unnamed;

public interface CardChannel {
    void openSlot(int slot);

    byte[] transmit(byte[] apdu);

    void close();

    int getSlotCount();

    int getSlot();

    /** Card identity bytes when the transport has them (ATR or ICCID), otherwise null. */
    byte[] getCardIdBytes();

    /** ATR as hex, or "" before the card was powered. */
    String getAtr();

    String getReaderName();

    /** Reader setup notes; "" when there are none. */
    String getParameter();
}
