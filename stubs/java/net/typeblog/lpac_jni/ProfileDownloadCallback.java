/*
 * Stand-in for the lpac native library's ProfileDownloadCallback (net.typeblog.lpac_jni): told of
 * each download stage; returning false cancels the download.
 */
package net.typeblog.lpac_jni;

public interface ProfileDownloadCallback {
    boolean onStatusUpdate(ProfileDownloadState state);
}
