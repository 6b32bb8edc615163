/*
 * Queries an update server over HTTP and turns its JSON reply into an UpdateInfo, which is handed
 * to the activity's UI thread through a DiscoveryResultTask. run blocks on the network, with an
 * 8-second connect timeout and an 8-second read timeout, and posts afterwards. A bad status, a
 * false ok flag and any caught Exception all produce the same empty result whose first flag is
 * false.
 */
package unnamed;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateChecker implements Runnable {
    private static final String DEFAULT_ENDPOINT = "https://updates.example/update";
    /**
     * The setting that points the check at an update server (the loopback stand-in
     * stubs.update.UpdateServer sets it). DEFAULT_ENDPOINT is a placeholder, so with the setting
     * unset nothing is asked and the check fails.
     */
    public static final String URL_SETTING = "simcat.update.url";
    private static final String ANDROID_TOKEN =
        "YOUR_UPDATE_API_TOKEN";

    public final String channel;
    public final String version;
    public final int build;
    public final Activity activity;
    public final UpdateCallback listener;

    @Override
    public void run() {
        UpdateInfo info;
        HttpURLConnection connection = null;
        try {
            // The labeled block lets each early exit set info and jump past the parsing while
            // still reaching the finally disconnect and the single UI post.
            request: {
                // Query time in whole seconds since the epoch.
                long timestamp = System.currentTimeMillis() / 1000L;
                // Channel and version are URL-encoded. The build parameter is left out when build
                // is zero or negative; build 27, for example, adds "&build=27".
                String url = System.getProperty(URL_SETTING, "") + "?platform=android&channel=" +
                    URLEncoder.encode(channel, "UTF-8") + "&version=" +
                    URLEncoder.encode(version, "UTF-8") +
                    (build > 0 ? "&build=" + build : "") +
                    "&time=" + timestamp;
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("Authorization", "Bearer " + ANDROID_TOKEN);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 SimCat/" + version);
                if (build > 0) {
                    connection.setRequestProperty("X-Build-Number", String.valueOf(build));
                }
                int status = connection.getResponseCode();
                // The error stream is opened but never read, so any status outside 200 to 299
                // yields the failed result.
                InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
                if (stream == null || status < 200 || status >= 300) {
                    info = new UpdateInfo(false, false, "", "", new ArrayList<String>());
                    break request;
                }
                StringBuilder body = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    // readLine drops line breaks, so the body is joined into one string, which
                    // does not affect JSON parsing.
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                }
                JSONObject data = new JSONObject(body.toString());
                // A missing or false ok marks the check as failed. A reply with ok true but
                // channel_exists false counts as answered, with no update.
                if (!data.optBoolean("ok", false)) {
                    data.optString("message", "");
                    info = new UpdateInfo(false, false, "", "", new ArrayList<String>());
                    break request;
                }
                if (!data.optBoolean("channel_exists", true)) {
                    data.optString("message", "");
                    info = new UpdateInfo(true, false, "", "", new ArrayList<String>());
                    break request;
                }
                String remote = SimCatUtils.stripBuildMetadata(
                    SimCatUtils.stripVersionPrefix(data.optString("latest_version", version)));
                // The build number comes from build_number, falls back to latest_build, and is -1
                // when neither is present and non-null; a non-numeric value also gives -1.
                int remoteBuild = data.has("build_number") && !data.isNull("build_number")
                    ? data.optInt("build_number", -1)
                    : (data.has("latest_build") && !data.isNull("latest_build")
                        ? data.optInt("latest_build", -1) : -1);
                // An update is reported only when the server's has_update flag and the local
                // version comparison both agree.
                boolean available = data.optBoolean("has_update", false) &&
                    SimCatUtils.isUpdateAvailable(remote, remoteBuild, version, build);
                // For example, remote "1.4.0" with build 27 gives "1.4.0(27)", while a build that
                // is not positive gives only "1.4.0".
                String latest = remoteBuild > 0 ? remote + "(" + remoteBuild + ")" : remote;
                ArrayList<String> notes = new ArrayList<String>();
                JSONArray array = data.optJSONArray("changelog");
                if (array != null) {
                    for (int index = 0; index < array.length(); index++) {
                        // Entries are trimmed and blank ones are dropped, so notes can be empty
                        // even when a changelog array is present.
                        String note = array.optString(index, "").trim();
                        if (!note.isEmpty()) {
                            notes.add(note);
                        }
                    }
                }
                info = new UpdateInfo(true, available, latest,
                    data.optString("download_url", ""), notes);
            }
        } catch (Exception ignored) {
            // Exceptions become the same failure result as a bad status, so the callback cannot
            // tell the two apart.
            info = new UpdateInfo(false, false, "", "", new ArrayList<String>());
        } finally {
            // connection is still null if building the URL or opening it failed, hence the check.
            if (connection != null) {
                connection.disconnect();
            }
        }
        activity.runOnUiThread(new DiscoveryResultTask(listener, info, 16));
    }

    public UpdateChecker(String channel, String version, int build, Activity activity, UpdateCallback listener) {
        this.channel = channel;
        this.version = version;
        this.build = build;
        this.activity = activity;
        this.listener = listener;
    }

}
