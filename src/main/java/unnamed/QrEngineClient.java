/*
 * Runs a native QR decoder as a child process and exchanges one JSON line per request over its
 * stdin and stdout. The constructor starts the executable in stream mode from the app's native
 * library directory and wraps its pipes in a UTF-8 writer and reader. decode sends a base64 image
 * and blocks until one reply line arrives, which parseQrResult turns into a QrScanResult. close
 * releases the pipes and ends the process.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class QrEngineClient implements Closeable {
    public final Process process;
    public final BufferedWriter writer;
    public final BufferedReader reader;

    public QrEngineClient(Context context) {
        try {
            File engine = new File(context.getApplicationInfo().nativeLibraryDir, "libsimcat-engine.so");
            if (!engine.exists()) throw new IOException("Core QR engine missing");
            process = new ProcessBuilder(engine.getAbsolutePath(), "--lpa-qr-stream")
                    .redirectErrorStream(false)
                    .start();
            writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        } catch (Throwable error) {
            // Any failure, checked or unchecked, propagates unchanged through sneakyThrow.
            throw sneakyThrow(error);
        }
    }

    /**
     * synchronized keeps each request paired with its reply when several threads decode: exactly
     * one write and one readLine happen per call.
     */
    public final synchronized QrScanResult decode(byte[] frame) {
        try {
            if (frame == null || frame.length == 0) throw new IOException("Empty frame");
            JSONObject request = new JSONObject();
            request.put("image_base64", Base64.encodeToString(frame, Base64.NO_WRAP));
            request.put("fast", true);
            writer.write(request.toString());
            writer.newLine();
            writer.flush();
            String line = reader.readLine();
            // A null line means the process closed its output, for example after exiting.
            if (line == null) throw new IOException("QR stream closed");
            return SimCatUtils.parseQrResult(line.trim(), "");
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @Override public final synchronized void close() {
        // Each step is guarded separately, so a failing close still lets the later steps and
        // process.destroy run.
        try { writer.close(); } catch (Throwable ignored) {}
        try { reader.close(); } catch (Throwable ignored) {}
        try { process.destroy(); } catch (Throwable ignored) {}
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
