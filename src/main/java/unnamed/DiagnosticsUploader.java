/*
 * Collects diagnostic records as JSON lines in a private pending file and posts them in batches to
 * a remote endpoint. readEntries parses records back with regex field extraction, buildPayload
 * wraps them with the app version and a short token hash, and upload sends them and maps the reply
 * to a ProcessingOutcome. Lines that were sent or rejected are then removed from the head of the
 * file, and a 413 reply makes uploadWithSplit halve the batch recursively. The upload thread, the
 * uploading flag and file rewrites are coordinated through the LOCK monitor, and redact and
 * truncate clean text before it is stored.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Diagnostic event uploader.
 *
 * Events are appended to a local pending file and sent to the diagnostics endpoint by a background thread.
 */

public abstract class DiagnosticsUploader {
    /**
     * truncate keeps the result at exactly this length: a 9000-char text becomes 7988 chars plus
     * the 12-char marker.
     */
    private static final int MAX_TEXT_LENGTH = 8000;
    /**
     * readEntries counts only records that parsed, so unparseable lines read along the way don't
     * count toward this cap.
     */
    private static final int MAX_ENTRIES_PER_UPLOAD = 100; // up to 100 logs per req


    /**
     * redact applies these patterns in the order listed, each to the previous step's output. This
     * one matches a word starting with lg_ followed by at least 20 hex digits.
     */
    public static final Pattern tokenPattern = Pattern.compile("(?i)\\blg_[0-9a-f]{20,}\\b");
    /**
     * Multiline mode makes each header line match on its own; the header name is kept and the rest
     * of the line is replaced.
     */
    public static final Pattern authHeaderPattern = Pattern.compile("(?im)^(authorization|proxy-authorization)\\s*:\\s*\\S.*$");
    /**
     * Digest-style quoted parameters keep their name, and only the quoted value is replaced.
     */
    public static final Pattern digestParamPattern = Pattern.compile(  "(?i)\\b(username|nonce|cnonce|response|opaque|uri)\\s*=\\s*\"[^\"]*\"");
    /**
     * Matches a key followed by ':' or '=' and one non-space value; redact rewrites the key in
     * upper case.
     */
    public static final Pattern identifierPattern = Pattern.compile("(?i)\\b(imsi|msisdn|iccid|imei|eID)\\s*[:=]\\s*\\S+");
    public static final Pattern activationPattern = Pattern.compile("(?i)\\blpa\\s*:\\s*\\S+");
    /**
     * The lookahead requires 6 to 45 hex digits and colons before the closing bracket; the body
     * then needs at least three groups.
     */
    public static final Pattern ipv6Pattern = Pattern.compile("\\[(?=[0-9A-Fa-f:]{6,45}\\])\\h*[0-9A-Fa-f]{1,4}(?::\\h*[0-9A-Fa-f]{0,4}){2,}\\]");
    public static final Pattern ipv4Pattern = Pattern.compile("(?<!\\d)(?:\\d{1,3}\\.){3}\\d{1,3}(?!\\d)");
    public static final Pattern digitsPattern = Pattern.compile("[0-9]{12,}");
    /**
     * The lookarounds require a whole run of 24 or more hex digits, not a slice of a longer one.
     */
    public static final Pattern hexPattern = Pattern.compile("(?i)(?<![0-9a-f])[0-9a-f]{24,}(?![0-9a-f])");


    /**
     * Matches only "key":"value" pairs with no spaces around the colon; an escaped quote inside
     * the value doesn't end it, and numeric values never match.
     */
    public static final Pattern jsonFieldPattern = Pattern.compile("\"([A-Za-z0-9_]+)\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    /**
     * Monitor that guards uploading, uploadThread and pending-file rewrites; startUploader and
     * finishUpload notify its waiters.
     */
    public static final Class LOCK = DiagnosticsUploader.class;

    /**
     * The settings that point the uploader at a diagnostics server and give its key (the loopback
     * stand-in stubs.diagnostics.DiagnosticsServer sets both); with no URL nothing is sent.
     */
    public static final String URL_SETTING = "simcat.diag.url";
    public static final String TOKEN_SETTING = "simcat.diag.token";

    /**
     * Set once by startUploader; upload and buildInstallInfo read package info through it and fall
     * back to defaults while it is null.
     */
    public static volatile Context appContext;
    public static volatile boolean started;
    /**
     * Written under LOCK; finishUpload clears it and wakes any waiters.
     */
    public static boolean uploading;
    public static Thread uploadThread;
    /**
     * dropSent resets it after each rewrite, appendLine marks it unknown and countPending fills it
     * lazily.
     */
    public static int pendingCount = -1; // cached line count of the pending file, -1 means unknown

    /**
     * Hashes the trimmed value of a still-valid cached token with SHA-256 and keeps the first 8
     * bytes as 16 lowercase hex chars, which upload sends as user_id. A missing, expired or empty
     * token, or any exception, yields "".
     */
    public static String tokenHash() {
        try {
            ExpiringToken token = PassportGate.DEFAULT.cached;
            if (token != null && token.isValidAt(Instant.now()) && token.token != null && !token.token.isEmpty()) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.token.trim().getBytes(StandardCharsets.UTF_8)); // trim and compute sha256
                StringBuilder hex = new StringBuilder(); // hex of the first 8 bytes
                // %02x on a byte prints it unsigned, so a byte of -1 becomes "ff".
                for (int i = 0; i < 8; i++) hex.append(String.format(Locale.US, "%02x", digest[i]));
                return hex.toString();
            }
        } catch (Exception ignored) {} // token hash extraction failed
        return "";
    }

    /**
     * null becomes "", and texts of 8000 chars or fewer are returned unchanged.
     */
    public static String truncate(String text) { // truncate text for log record
        if (text == null) return "";
        if (text.length() <= MAX_TEXT_LENGTH) return text;
        return text.substring(0, MAX_TEXT_LENGTH - 12) + "…[truncated]";
    }

    public static String redact(String text) {
        // Auth headers are replaced before the digest parameters, so any parameters on an
        // Authorization line disappear along with that line.
        if (text == null) return ""; text = tokenPattern.matcher(text).replaceAll("[redacted-token]");
        text = authHeaderPattern.matcher(text).replaceAll("$1: [auth]");
        text = digestParamPattern.matcher(text).replaceAll("$1=\"[auth]\"");
        Matcher matcher = identifierPattern.matcher(text);
        // The first find only checks that there is something to rewrite. After reset, each match
        // becomes its upper-cased key, so "imei: 123" turns into "IMEI=[REDACTED]".
        if (matcher.find()) {
            StringBuilder redacted = new StringBuilder();
            matcher.reset();
            while (matcher.find())
                matcher.appendReplacement(redacted, Matcher.quoteReplacement(matcher.group(1).toUpperCase(Locale.US) + "=[REDACTED]"));
            matcher.appendTail(redacted); text = redacted.toString();
        }

        text = activationPattern.matcher(text).replaceAll("[redacted-activation]");
        text = ipv6Pattern.matcher(text).replaceAll("[UE-IP]");
        text = ipv4Pattern.matcher(text).replaceAll("[UE-IP]");
        // The digit and hex patterns run last and catch remaining long runs, such as a 15-digit
        // number.
        text = digitsPattern.matcher(text).replaceAll("[redacted-digits]");
        text = hexPattern.matcher(text).replaceAll("[redacted-hex]");
        return text;
    }

    /**
     * Rebuilds a TextRecord from one pending line. It returns null for an empty line, a missing ts
     * or any parse error, and readEntries then skips the line.
     */
    public static TextRecord parseEntry(String line) {
        if (line.isEmpty()) return null; // skip empty lines
        try {
            // ts must be an unquoted digit run; a quoted or negative value doesn't match, so the
            // line is dropped.
            Matcher matcher = Pattern.compile("\"ts\":([0-9]+)").matcher(line); // the "ts" timestamp field is required
            if (!matcher.find()) return null;
            // A ts too long for a long makes parseLong throw, which gives null; missing string
            // fields become "".
            return new TextRecord(Long.parseLong(matcher.group(1)),
                    extractJsonField(line, "event_id"),
                    extractJsonField(line, "content1"),
                    extractJsonField(line, "content2"));
        } catch (Exception e) { return null; }
    }

    /**
     * Decodes the first string pair whose key equals field, in line order; the key can match
     * anywhere in the line, even in a nested object. Returns "" when nothing matches.
     */
    public static String extractJsonField(String json, String field) {
        Matcher matcher = jsonFieldPattern.matcher(json);
        while (matcher.find()) {
            if (matcher.group(1).equals(field)) {
                String raw = matcher.group(2); StringBuilder decoded = new StringBuilder(raw.length()); // unescape the matched value
                for (int i = 0; i < raw.length(); i++) {
                    char c = raw.charAt(i);
                    // A lone trailing backslash has no following char, so it is kept as-is.
                    if (c == '\\' && i + 1 < raw.length()) {

                        switch (raw.charAt(i + 1)) {
                            case '"': decoded.append('"'); i++; break;
                            case '\\': decoded.append('\\'); i++; break;
                            case 'n': decoded.append('\n'); i++; break;
                            case 'r': decoded.append('\r'); i++; break;
                            case 't': decoded.append('\t'); i++; break;
                            case 'u': if (i + 5 < raw.length()) { decoded.append((char) Integer.parseInt(raw.substring(i + 2, i + 6), 16)); i += 5; break; }
                            default: decoded.append('\\').append(raw.charAt(i + 1)); i++; // keep unknown escapes as-is
                        }

                    } else decoded.append(c);

                }
                return decoded.toString();
            }
        }
        return "";
    }

    /**
     * Entries must be TextRecord objects, or the cast throws. Each record maps confirmCode to
     * content1, masked to content2 and code to other.event_id; null version or userId becomes "",
     * and an empty list yields "logs":[].
     */
    public static String buildPayload(List entries, String version, String userId) {
        StringBuilder json = new StringBuilder();

        json.append("{\"app\":\"simcat-android\",\"type\":\"diagnostics\",\"level\":\"info\",\"version\":\"").
                append(escapeJson(version == null ? "" : version)).
                append("\",\"platform\":\"android\",\"user_id\":\"").append(escapeJson(userId == null ? "" : userId)).
                append("\",\"logs\":[");
        for (int i = 0; i < entries.size(); i++) { // append one json per each log record
            // A comma goes before every element except the first, which keeps the array valid.
            if (i > 0) json.append(',');
            TextRecord row = (TextRecord) entries.get(i);
            json.append("{\"content1\":\"").append(escapeJson(row.confirmCode)).
                    append("\",\"content2\":\"").append(escapeJson(row.masked)).
                    append("\",\"other\":{\"event_id\":\"").append(escapeJson(row.code)).
                    append("\"}}");
        }
        return json.append("]}").toString();
    }

    // response classification
    // 201 with "ok": true and a "count" equal to the number of sent entries -> SUCCESS
    // 401 -> UNAUTHORIZED
    // 429 -> RATE_LIMITED
    // 413 -> too large payload. try again with less records
    // 400, 403, 404 -> invalid. remove entries
    // other -> RETRY_BACKOFF
    public static ProcessingOutcome classifyResponse(int code, String body, int entry) {
        // 201 is a success only when the body holds "ok": true and a count equal to the number
        // sent. Sending 50 and getting back count 49 gives RETRY_BACKOFF, so the lines stay
        // pending. Other 2xx codes fall through to RETRY_BACKOFF.
        if (code == 201) {
            if (body == null || !Pattern.compile("\"ok\"\\s*:\\s*true").matcher(body).find()) return ProcessingOutcome.RETRY_BACKOFF;
            Matcher matcher = Pattern.compile("\"count\"\\s*:\\s*([0-9]+)").matcher(body);
            if (!matcher.find()) return ProcessingOutcome.RETRY_BACKOFF;
            // A count too large for int throws NumberFormatException, which is treated as a retry.
            try { return Integer.parseInt(matcher.group(1)) == entry ? ProcessingOutcome.SUCCESS : ProcessingOutcome.RETRY_BACKOFF; }
            catch (NumberFormatException e) { return ProcessingOutcome.RETRY_BACKOFF; }
        }
        if (code == 401) return ProcessingOutcome.UNAUTHORIZED;
        if (code == 429) return ProcessingOutcome.RATE_LIMITED;
        if (code == 413) return ProcessingOutcome.SPLIT;
        if (code == 400 || code == 403 || code == 404) return ProcessingOutcome.DROP_INVALID;
        return ProcessingOutcome.RETRY_BACKOFF;
    }

    public static String escapeJson(String text) {
        StringBuilder escaped = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            switch (c) {
                case '"': escaped.append("\\\""); break;
                case '\\': escaped.append("\\\\"); break;
                case '\n': escaped.append("\\n"); break;
                case '\r': escaped.append("\\r"); break;
                case '\t': escaped.append("\\t"); break;
                default:
                    if (c < 0x20) escaped.append(String.format(Locale.US, "\\u%04x", (int) c));
                    else escaped.append(c);
            }

        }
        return escaped.toString();
    }

    public static void startUploader(Context context) {
        // Only the first context is stored; later calls keep the original one.
        if (appContext == null) appContext = context.getApplicationContext();
        synchronized (LOCK) {
            // Only one worker thread is ever created. The daemon flag keeps it from holding the
            // process open, and notifyAll wakes an existing worker so it checks for work again.
            if (uploadThread == null) {
                Thread uploader = new Thread(new UploadWorker(), "diag-upload");
                uploader.setDaemon(true);
                uploadThread = uploader;
                uploader.start();
            }
            LOCK.notifyAll();
        }
    }

    /**
     * Builds "install=<ID> app=<versionName>(<versionCode>) os=Android <release>". Until
     * startUploader has set appContext, this gives app=unknown(0).
     */
    public static String buildInstallInfo(Context context) {
        StringBuilder info = new StringBuilder("install=");
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("simcat_diag", Context.MODE_PRIVATE);
        String id = prefs.getString("install_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().toUpperCase(Locale.US);
            // commit writes synchronously, so later calls read back the same ID.
            prefs.edit().putString("install_id", id).commit();
        }
        info.append(id).append(" app=");

        PackageInfo packageInfo = null; // app info
        Context appContext = DiagnosticsUploader.appContext;
        if (appContext != null) {
            try {
                packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            } catch (Exception ignored) {}
        }

        String versionName = packageInfo != null && packageInfo.versionName != null ? packageInfo.versionName : "unknown";
        info.append(versionName);
        info.append("(");
        // Package info is looked up a second time here for the version code; a failed lookup gives
        // 0.
        Context versionContext = DiagnosticsUploader.appContext;
        if (versionContext != null) {
            try {
                packageInfo = versionContext.getPackageManager().getPackageInfo(versionContext.getPackageName(), 0);
            } catch (Exception ignored) { packageInfo = null; }

        } else packageInfo = null;

        info.append(packageInfo != null ? packageInfo.versionCode : 0).
                append(") os=Android ").append(Build.VERSION.RELEASE);
        return info.toString();
    }

    /**
     * Clears the flag under LOCK and notifies, so threads waiting on the monitor see the round has
     * ended.
     */
    public static void finishUpload() {
        synchronized (LOCK) {
            uploading = false;
            LOCK.notifyAll();
        }
    }

    /**
     * JSON Lines file in app-private storage, holding one record per line.
     */
    public static File pendingFile(Context context) {
        return new File(context.getFilesDir(), "diag-pending.jsonl");
    }

    /**
     * Returns the cached count when it is known; otherwise counts every line and caches the
     * result. A missing or unreadable file counts as 0, and that 0 is cached too.
     */
    public static int countPending(Context context) {
        int cached = pendingCount;
        if (cached >= 0) return cached;

        int size = 0; // number of lines in the pending file
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(pendingFile(context)), StandardCharsets.UTF_8));
            int lines = 0;
            // On a read failure the reader is closed, any close error is attached as suppressed,
            // and the error is rethrown; the outer catch turns it into 0.
            try { while (reader.readLine() != null) ++lines; }
            catch (Throwable ignored) {
                try { reader.close(); }
                catch (Throwable closeException) { ignored.addSuppressed(closeException); }
                throw ignored;
            }
            reader.close();
            size = lines;
        } catch (Exception ignored) {}

        pendingCount = size;
        return size;
    }

    /**
     * One pending-file record in the form parseEntry reads back: the time, an event id and two
     * texts, each cut to the record limit.
     */
    public static String buildRecord(String eventId, String content1, String content2) {
        return "{\"ts\":" + System.currentTimeMillis() + ",\"event_id\":\"" + escapeJson(eventId == null ? "" : eventId)
                + "\",\"content1\":\"" + escapeJson(truncate(content1)) + "\",\"content2\":\"" + escapeJson(truncate(content2)) + "\"}";
    }

    /**
     * Opens in append mode and adds a line terminator, so each call adds one line; an entry
     * holding a newline would become two separately parsed lines.
     */
    public static void appendLine(Context context, String entry) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pendingFile(context), true), StandardCharsets.UTF_8))) {
            writer.write(entry); writer.newLine();
        }
        pendingCount = -1;
    }

    /**
     * Reads from the head of the file until it has 100 parsed records or reaches EOF; the returned
     * list can hold fewer records than the lines read. Any error returns whatever was collected so
     * far.
     */
    public static ArrayList readEntries(File file) {
        ArrayList entries = new ArrayList(); // reads up to 100 entries
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                while (entries.size() < MAX_ENTRIES_PER_UPLOAD) {
                    String line = reader.readLine();
                    if (line == null) break;

                    TextRecord row = parseEntry(line);
                    if (row != null) entries.add(row);

                }
            }
        } catch (Exception ignored) { }

        return entries;
    }

    /**
     * Reads the whole file into memory, then writes back only the lines after the first amount
     * parsed records; unparseable lines before that point are dropped with them.
     * An amount above the line count empties the file. Callers in this class hold LOCK.
     */
    public static void dropSent(Context context, int amount) { // drop the first $amount records of the pending file
        try {
            File file = pendingFile(context);
            ArrayList<String> entries = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line; while ((line = reader.readLine()) != null) entries.add(line);
            }

            int start = 0;
            for (int parsed = 0; start < entries.size() && parsed < amount; ++start) if (parseEntry(entries.get(start)) != null) ++parsed;
            // Non-append mode truncates the file before the kept lines are written back.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8));
            try {
                for (int i = start; i < entries.size(); ++i) {
                    writer.write(entries.get(i));
                    writer.newLine();
                }
            } catch (Throwable ignored) {
                try { writer.close(); }
                catch (Throwable closeException) { ignored.addSuppressed(closeException); }
                throw ignored;
            }

            writer.close();
            // For example, 130 lines with amount 100 keeps 30 lines and caches 30. On failure the
            // cache is set to 0.
            pendingCount = Math.max(0, entries.size() - start);
        } catch (Exception ignored) { pendingCount = 0; }
    }

    /**
     * Builds the payload, POSTs it and classifies the reply. Any exception, such as a timeout or
     * failed connect, maps to RETRY_BACKOFF, and the connection is always disconnected.
     */
    public static ProcessingOutcome upload(List entries) {
        HttpURLConnection connection = null;
        try {
            PackageInfo packageInfo = null; // version name for meta
            Context context = appContext;
            if (context != null) {
                try { packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0); }
                catch (Exception ignored) {}
            }

            String version = packageInfo != null && packageInfo.versionName != null ? packageInfo.versionName : "unknown";
            String payload = buildPayload(entries, version, tokenHash()); // create json

            connection = (HttpURLConnection) new URL(System.getProperty(URL_SETTING, "")).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + System.getProperty(TOKEN_SETTING, ""));
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // Redirects are not followed, so a 3xx reply is classified as RETRY_BACKOFF.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            byte[] body = payload.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the char count, and it must match exactly
            // what is written next.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int code = connection.getResponseCode();
            String responseBody = readBody(connection, code); // process response
            return classifyResponse(code, responseBody, entries.size());
        } catch (Exception e) {
            return ProcessingOutcome.RETRY_BACKOFF;
        } finally { if (connection != null) connection.disconnect(); }

    }

    /**
     * Handles a 413 reply by halving the batch. A batch of one entry is dropped without being
     * sent. For example, 100 entries become 50+50, and a 413 on the first half splits it into
     * 25+25.
     */
    public static void uploadWithSplit(Context context, List entries) {
        if (entries.size() <= 1) {
            synchronized (LOCK) { dropSent(context, 1); }
            return;
        }

        int half = entries.size() / 2;

        // Halves go in file order, so each dropSent removes the lines that were just sent from the
        // head of the file.
        for (List entry : Arrays.asList(entries.subList(0, half), entries.subList(half, entries.size()))) {
            ProcessingOutcome result = upload(entry);

            // SUCCESS and DROP_INVALID both remove the half's lines; SPLIT sends that half in smaller
            // parts and then stops, and any other outcome stops processing and leaves the rest pending.
            if (result == ProcessingOutcome.SUCCESS || result == ProcessingOutcome.DROP_INVALID) synchronized (LOCK) {
                dropSent(context, entry.size());

            } else {
                if (result == ProcessingOutcome.SPLIT) { uploadWithSplit(context, entry); return; }

                else return;

            }
        }
    }

    /**
     * Reads the reply as trimmed UTF-8, using the error stream for codes of 400 and above. A
     * missing stream or any failure yields "".
     */
    public static String readBody(HttpURLConnection connection, int code) {
        try {
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) {
                if (stream != null) stream.close();

                return "";
            }

            String text;
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int read;
                byte[] buffer = new byte[2048];
                while ((read = stream.read(buffer)) > 0 && output.size() < 32768) output.write(buffer, 0, read);
                text = output.toString("UTF-8").trim();
            } catch (Throwable ignored) {
                try { stream.close(); }
                catch (Throwable closeException) { ignored.addSuppressed(closeException); }
                throw ignored;
            }
            stream.close();
            return text;
        } catch (Exception ignored) {
            return "";
        }
    }
}
