/*
 * Stand-in for the lpac native library's ApduInterface (net.typeblog.lpac_jni): the card side
 * that LpacJni drives. The project's LpacApdu implements it.
 */
package net.typeblog.lpac_jni;

public interface ApduInterface {
    void connect();

    void disconnect();

    int logicalChannelOpen(byte[] aid);

    void logicalChannelClose(int channel);

    byte[] transmit(int channel, byte[] tx);

    boolean isValid();
}
