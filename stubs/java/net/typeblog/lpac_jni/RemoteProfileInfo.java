/*
 * Stand-in for the lpac native library's RemoteProfileInfo (net.typeblog.lpac_jni): the metadata
 * of the profile being downloaded, read from the SM-DP+'s StoreMetadataRequest.
 */
package net.typeblog.lpac_jni;

public final class RemoteProfileInfo {
    public final String iccid;

    public RemoteProfileInfo(String iccid) {
        this.iccid = iccid;
    }
}
