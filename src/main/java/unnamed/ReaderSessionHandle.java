/*
 * The session a local read holds on a USB CCID reader: closing it disconnects the reader, so
 * the next user opens a fresh session.
 */
package unnamed;

public final class ReaderSessionHandle extends ResourceHandle {
    public final UsbCcidCardReader reader;

    public ReaderSessionHandle(UsbCcidCardReader reader) {
        this.reader = reader;
    }

    @Override
    public void close() {
        if (reader != null) reader.disconnect();
    }
}
