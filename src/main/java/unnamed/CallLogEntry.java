/*
 * Immutable record of one call. A null name, number or note becomes an empty string, while iccid
 * is kept as given and may be null.
 */
package unnamed;

public final class CallLogEntry {
    public final String name;
    public final String number;
    public final long timestamp;
    public final String note;
    public final String iccid;

    public CallLogEntry(String name, String number, String iccid, long timestamp, String note) {
        this.name = name == null ? "" : name;
        this.number = number == null ? "" : number;
        this.iccid = iccid;
        this.timestamp = timestamp;
        this.note = note == null ? "" : note;
    }
}
