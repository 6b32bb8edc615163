/*
 * Test-side plug of the card stand-in into Robolectric's OMAPI service shadow
 * (ShadowSecureElementService): the ISD-R "applet" of a reader whose APDUs the SimulatedEuicc
 * answers. Like Android's secure-element service it keeps a logical channel open on the card with
 * the ISD-R selected and puts that channel's number into the class byte of every APDU.
 * Register with ShadowSecureElementService.addMockApplet(new EuiccApplet("SIM1", card)); the
 * session's ATR comes from the card through ShadowOmapiSession.
 */
package stubs.card;

import org.robolectric.shadows.ShadowSecureElementService;

public class EuiccApplet extends ShadowSecureElementService.MockApplet {
    private static final java.util.Map<String, SimulatedEuicc> CARDS = new java.util.HashMap<>();

    private final SimulatedEuicc card;
    private int channel = -1;

    public EuiccApplet(String readerName, SimulatedEuicc card) {
        super(readerName, SimulatedEuicc.hex(SimulatedEuicc.ISDR_AID));
        this.card = card;
        synchronized (CARDS) {
            CARDS.put(readerName, card);
        }
    }

    /** The ATR of the card in the named reader, or null. */
    public static byte[] atrOf(String readerName) {
        synchronized (CARDS) {
            SimulatedEuicc card = CARDS.get(readerName);
            return card == null ? null : card.atr.clone();
        }
    }

    @Override
    public byte[] processRequestApdu(byte[] apdu) {
        if (channel < 0) {
            byte[] opened = card.process(SimulatedEuicc.hex("0070000001"));
            channel = opened[0] & 0xFF;
            byte[] aid = SimulatedEuicc.hex(SimulatedEuicc.ISDR_AID);
            card.process(SimulatedEuicc.concat(new byte[]{(byte) classFor(0x00), (byte) 0xA4, 0x04, 0x00,
                    (byte) aid.length}, aid));
        }
        byte[] routed = apdu.clone();
        routed[0] = (byte) classFor(apdu[0] & 0xFF);
        return card.process(routed);
    }

    /** The class byte with this channel's number, in the first or the further interindustry form. */
    private int classFor(int cla) {
        if (channel <= 3) return (cla & 0xFC) | channel;
        return (cla & 0x80) | 0x40 | (channel - 4);
    }
}
