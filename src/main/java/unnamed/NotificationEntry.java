/*
 * One pending notification of an eUICC as ES10b ListNotification reports it: sequence number,
 * operation (install, enable, disable, delete), the SM-DP+ address it goes to and the ICCID.
 */
package unnamed;

public final class NotificationEntry {
    public final int sequenceNumber;
    /** "install", "enable", "disable", "delete" or "" when the bit string is unknown. */
    public final String operation;
    public final String address;
    public final String iccid;

    public NotificationEntry(int sequenceNumber, String operation, String address, String iccid) {
        this.sequenceNumber = sequenceNumber;
        this.operation = operation == null ? "" : operation;
        this.address = address == null ? "" : address;
        this.iccid = iccid == null ? "" : iccid;
    }
}
