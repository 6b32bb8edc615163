/*
 * Tracks the latest APDU exchange: each update counts it, clears pending, stamps the time and
 * derives two flags from the command and status bytes.
 */
package unnamed;

public final class ResponseStatusTracker
{
    public long timestamp;
    public boolean pending;
    public int count;
    public boolean moreDataAvailable;
    public boolean refreshRequired;

    public final void update(byte[] apduBytes, byte[] responseBytes, long now)
    {
        count++;
        pending = false;
        timestamp = now;
        // sw1 is the second-to-last byte; a response ending 61 10 gives 0x61, so moreDataAvailable
        // is true, and under two bytes gives -1.
        int sw1 = responseBytes != null && responseBytes.length >= 2 ? responseBytes[responseBytes.length - 2] & 0xFF : -1;
        moreDataAvailable = sw1 == 0x61 || sw1 == 0x9F;
        int ins = apduBytes != null && apduBytes.length > 1 ? apduBytes[1] & 0xFF : -1;
        int p1 = apduBytes != null && apduBytes.length > 2 ? apduBytes[2] & 0xFF : 0;
        if (ins == 0xE2)
        {
            // True only if P1's top bit is clear and sw1 is 0x90, 0x61 or 0x9F; P1 0x80 gives
            // false.
            refreshRequired = (p1 & 0x80) == 0 && (sw1 == 0x90 || sw1 == 0x61 || sw1 == 0x9F);
        }
        else if (ins == 0xC0)
        {
            // GET RESPONSE leaves the flag unchanged
        }
        else
        {
            // Any other instruction clears the flag.
            refreshRequired = false;
        }
    }
}
