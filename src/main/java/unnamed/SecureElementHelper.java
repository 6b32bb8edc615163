/*
 * Static one-call wrappers around OMAPI Session and SEService creation, plus two notification and
 * ringtone setters. The channel helpers always pass P2 0x00, and the service factories take a
 * ServiceReadyListener, which must be an SEService.OnConnectedListener for these constructors to
 * compile.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;
import android.media.Ringtone;
import android.se.omapi.Channel;
import android.se.omapi.SEService;
import android.se.omapi.Session;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

// SEService 相關 API 的薄封裝。
public abstract class SecureElementHelper {

    // 以 null AID、P2=0 開啟基本通道。
    public static Channel openBasicChannel(Session s) throws IOException {
        // Passing null as the AID asks OMAPI for the basic channel to the default selected applet.
        return s.openBasicChannel(null, (byte) 0x00);
    }

    // 以指定 AID、P2=0 開啟基本通道。
    public static Channel openBasicChannel(Session s, byte[] aid) throws IOException {
        return s.openBasicChannel(aid, (byte) 0x00);
    }

    // 以指定 AID、P2=0 開啟邏輯通道。
    public static Channel openLogicalChannel(Session s, byte[] aid) throws IOException {
        return s.openLogicalChannel(aid, (byte) 0x00);
    }

    // SEService(Context, Executor, Listener)。
    public static SEService createSeService(Context ctx, Executor ex, ServiceReadyListener listener) {
        // The listener is called on the given executor once the service binds; sessions should be
        // opened only after that.
        return new SEService(ctx, ex, listener);
    }

    // 以 ExecutorService 建立 SEService。
    public static SEService createSeServiceWithPool(Context ctx, ExecutorService pool, ServiceReadyListener listener) {
        // An ExecutorService is an Executor, so this uses the same constructor as createSeService.
        return new SEService(ctx, pool, listener);
    }

    // 0 即 SEMANTIC_ACTION_NONE。
    public static void setSemanticAction(Notification.Action.Builder b) {
        b.setSemanticAction(0);
    }

    public static void enableLooping(Ringtone r) {
        // Ringtone.setLooping exists only from API level 28, so callers must check the level.
        r.setLooping(true);
    }
}
