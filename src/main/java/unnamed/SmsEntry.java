package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One message of the SMS transcript kept by MessageLog: the engine or app request id, the peer
 * number, the text, its direction, the local time it was logged ("HH:mm") and its status, which
 * the engine's later reports for an outgoing message update in place.
 */
public final class SmsEntry {
    public final String id;
    public final String number;
    public final String body;
    public final boolean outgoing;
    public final String time;
    public String status;

    public SmsEntry(String id, String number, String body, boolean outgoing, String status) {
        this.id = id;
        this.number = number == null ? "" : number;
        this.body = body == null ? "" : body;
        this.outgoing = outgoing;
        this.status = status;
        this.time = new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date());
    }
}
