/*
 * Keeps an insertion-ordered, size-capped list of SMS entries and a version counter that goes up
 * on every change, so readers can spot updates by comparing versions. addSent adds an entry
 * directly, while recordMessage merges reports by message id. An incoming id is added only once.
 * An outgoing id either updates the status of an existing entry or creates a new one. When the
 * list grows past the cap, the oldest entries are dropped first.
 */
package unnamed;

import java.util.ArrayList;

public final class MessageLog {
    public final ArrayList<SmsEntry> entries = new ArrayList<>();
    /**
     * The cap is 200, so adding a 201st entry removes index 0.
     */
    public final int maxSize = Math.max(1, 200);
    public int version;

    public final synchronized void addSent(String messageId, String phone, String content) {
        long now = System.currentTimeMillis();
        append(new SmsEntry(messageId, phone, content, true, "sending"));
    }

    /**
     * Direction must be exactly "in" or "out"; any other value, or a null or empty id, leaves the
     * log unchanged.
     */
    public final synchronized void recordMessage(String direction, String messageId, String phone,
                                          String content, String status) {
        if (messageId == null || messageId.isEmpty()) {
            return;
        }
        if ("in".equals(direction)) {
            for (SmsEntry e : entries) {
                if (e.id.equals(messageId)) {
                    return;
                }
            }
            long now = System.currentTimeMillis();
            append(new SmsEntry(messageId, phone, content, false, "received"));
            return;
        }
        if (!"out".equals(direction)) {
            return;
        }
        for (SmsEntry e : entries) {
            if (e.id.equals(messageId)) {
                // A null, empty or unchanged status leaves the entry and the version as they are,
                // so repeated identical reports don't bump the version.
                if (status != null && !status.isEmpty() && !status.equals(e.status)) {
                    e.status = status;
                    version++;
                }
                return;
            }
        }
        String effectiveStatus = (status == null || status.isEmpty()) ? "sending" : status;
        long now = System.currentTimeMillis();
        append(new SmsEntry(messageId, phone, content, true, effectiveStatus));
    }

    /**
     * The synchronized methods here call this while holding the instance lock; trimming from the
     * front keeps the newest entries.
     */
    public final void append(SmsEntry entry) {
        entries.add(entry);
        while (entries.size() > maxSize) {
            entries.remove(0);
        }
        version++;
    }

}
