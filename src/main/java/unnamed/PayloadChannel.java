/*
 * The card channel as CcidReader, OmapiChannel and the BLE transports implement it. Its own
 * method names are those the transports declare; the CardChannel names that ProfileManager calls
 * map onto them one to one.
 */
package unnamed;

public interface PayloadChannel extends CardChannel {
    /** Connects the given slot. */
    void setMode(int slot);

    /** Exchanges one APDU. */
    byte[] transform(byte[] apdu);

    void close();

    /** Number of slots. */
    int getState();

    /** Slot in use. */
    int getPort();

    /** Card identity bytes (ATR) or null. */
    byte[] readPayload();

    /** ATR as hex. */
    String getServerName();

    /** Reader name. */
    String getUuid();

    /** Reader setup notes. */
    String getLabel();

    @Override
    default void openSlot(int slot) { setMode(slot); }

    @Override
    default byte[] transmit(byte[] apdu) { return transform(apdu); }

    @Override
    default int getSlotCount() { return getState(); }

    @Override
    default int getSlot() { return getPort(); }

    @Override
    default byte[] getCardIdBytes() { return readPayload(); }

    @Override
    default String getAtr() { return getServerName(); }

    @Override
    default String getReaderName() { return getUuid(); }

    @Override
    default String getParameter() { return getLabel(); }
}
