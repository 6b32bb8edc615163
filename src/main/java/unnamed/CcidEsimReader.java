/*
 * ES10 profile management on a card behind a SimChannel (a USB CCID reader session or an OMAPI
 * secure element). The operations are ProfileManager's: this class presents the SimChannel to it
 * as the card channel it drives, and to BleCardService as a CardConnection when such a card is
 * attached as the active card. slot restricts reads to one slot when set (>= 0); selectedSlot is
 * the slot the last operation read from, where an LPA session goes.
 */
package unnamed;

public final class CcidEsimReader implements CardConnection {
    public final SimChannel channel;
    public final ProfileManager manager;
    public int slot = -1;
    public int selectedSlot;

    public CcidEsimReader(SimChannel channel) {
        this.channel = channel;
        this.manager = new ProfileManager(this);
    }

    public final ProfileList readCardState(boolean detectType) {
        manager.preferredSlot = slot;
        ProfileList state = manager.readCardState(detectType);
        selectedSlot = manager.readSlot;
        return state;
    }

    public final ProfileState switchProfile(String expectedEid, String activeIccid, String targetIccid) {
        manager.preferredSlot = slot;
        ProfileState result = manager.switchProfile(expectedEid, activeIccid, targetIccid);
        selectedSlot = manager.readSlot;
        return result;
    }

    public final ProfileState disableProfile(String expectedEid, String iccid) {
        manager.preferredSlot = slot;
        ProfileState result = manager.disableProfile(expectedEid, iccid);
        selectedSlot = manager.readSlot;
        return result;
    }

    public final ProfileState deleteProfile(String expectedEid, String iccid) {
        manager.preferredSlot = slot;
        ProfileState result = manager.deleteProfile(expectedEid, iccid);
        selectedSlot = manager.readSlot;
        return result;
    }

    public final ProfileState renameProfile(String expectedEid, String iccid, String nickname) {
        manager.preferredSlot = slot;
        ProfileState result = manager.renameProfile(expectedEid, iccid, nickname);
        selectedSlot = manager.readSlot;
        return result;
    }

    /** Opens a channel with the ISD-R selected on the connected slot: 1 to 19, or 0 (basic). */
    public final int openIsdrChannel() {
        return manager.openLogicalChannel();
    }

    @Override
    public void setMode(int slotIndex) {
        channel.openChannel(slotIndex);
    }

    @Override
    public byte[] transform(byte[] apdu) {
        return channel.transmitApdu(apdu);
    }

    @Override
    public void close() {
        channel.close();
    }

    @Override
    public int getState() {
        return channel.getSlotCount();
    }

    @Override
    public int getPort() {
        return channel.getSlotIndex();
    }

    @Override
    public byte[] readPayload() {
        return channel.getAtr();
    }

    @Override
    public String getServerName() {
        byte[] atr = channel.getAtr();
        return atr == null ? "" : SimCatUtils.bytesToHex(atr, 0, atr.length);
    }

    @Override
    public String getUuid() {
        return channel.getDescription();
    }

    @Override
    public String getLabel() {
        String name = channel.getTransportName();
        return name == null ? "" : name;
    }

    @Override
    public boolean isConnected() {
        return !(channel instanceof DeviceConnection) || ((DeviceConnection) channel).isConnected();
    }

    @Override
    public void disconnect() {
        if (channel instanceof DeviceConnection) ((DeviceConnection) channel).disconnect();
        else channel.close();
    }
}
