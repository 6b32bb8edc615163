/*
 * Stand-in for the lpac native library's ProfileDownloadState (net.typeblog.lpac_jni): the stage
 * a download has reached, one class per stage; ConfirmingDownload carries the profile metadata.
 */
package net.typeblog.lpac_jni;

public abstract class ProfileDownloadState {
    ProfileDownloadState() {
    }

    public static final class Preparing extends ProfileDownloadState {
    }

    public static final class Connecting extends ProfileDownloadState {
    }

    public static final class Authenticating extends ProfileDownloadState {
    }

    public static final class ConfirmingDownload extends ProfileDownloadState {
        public final RemoteProfileInfo metadata;

        public ConfirmingDownload(RemoteProfileInfo metadata) {
            this.metadata = metadata;
        }
    }

    public static final class Downloading extends ProfileDownloadState {
    }

    public static final class Finalizing extends ProfileDownloadState {
    }
}
