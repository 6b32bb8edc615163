/*
 * Stand-in for the package installer's part in shipping the native engine: writes the engine
 * stand-in (stubs.engine.Engine) as an executable script named libsimcat-engine.so into a folder
 * and points the Context's ApplicationInfo.nativeLibraryDir at that folder, where NativeIMS,
 * QrEngineClient and GatewayClient look for the engine. The script runs this JVM's java on the
 * current class path. Its IMS mode reads network-side events (incoming calls and SMS) from the
 * "inbox" folder beside the script (see ImsMode). Used by the tests and by the start.
 */
package stubs.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class EngineInstaller {
    public static final String ENGINE_NAME = "libsimcat-engine.so";
    public static final String INBOX = "inbox";

    private EngineInstaller() {
    }

    /** Installs into a "native-lib" folder under the app's data folder. */
    public static File install(Context context) throws IOException {
        return install(context, new File(context.getFilesDir().getParentFile(), "native-lib"));
    }

    /** Writes the engine script into folder, sets nativeLibraryDir to it and returns the script. */
    public static File install(Context context, File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        File engine = new File(folder, ENGINE_NAME);
        File inbox = new File(folder, INBOX);
        if (!inbox.isDirectory() && !inbox.mkdirs()) {
            throw new IOException("cannot create " + inbox);
        }
        String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getAbsolutePath();
        String script = "#!/bin/sh\nexec " + quote(java) + " " + quote("-Dsimcat.engine.inbox=" + inbox.getAbsolutePath())
                + " -cp " + quote(System.getProperty("java.class.path"))
                + " stubs.engine.Engine \"$@\"\n";
        try (OutputStream out = new FileOutputStream(engine)) {
            out.write(script.getBytes(StandardCharsets.UTF_8));
        }
        if (!engine.setExecutable(true, false)) {
            throw new IOException("cannot make " + engine + " executable");
        }
        String dir = folder.getAbsolutePath();
        context.getApplicationInfo().nativeLibraryDir = dir;
        Context app = context.getApplicationContext();
        if (app != null) {
            ApplicationInfo info = app.getApplicationInfo();
            info.nativeLibraryDir = dir;
        }
        return engine;
    }

    private static String quote(String text) {
        return "'" + text.replace("'", "'\\''") + "'";
    }
}
