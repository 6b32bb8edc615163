/*
 * Loads UI strings from per-locale JSON assets and answers lookups from the chosen locale, falling
 * back to English. The constructor always loads English, then resolves the locale from the
 * simcat_ui preferences (an explicit code, "system", or nothing) and loads that file unless it is
 * English. Parsed files live in a static cache shared by all instances, guarded by the
 * synchronized loader. text falls back from locale to English to the key itself, and format fills
 * {n} and then printf placeholders.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public final class LocaleStrings {
    /**
     * Canonical codes that normalizeLocale returns and isSupportedLocale matches exactly
     * (case-sensitive); zh-Hant is also the fallback when nothing usable is saved.
     */
    public static final String[] SUPPORTED_LOCALES = new String[]{"zh-Hant", "en", "ja", "de", "fr", "es", "it", "pt", "ru", "id", "zh-Hans", "tr", "vi", "ar"};
    /**
     * Keyed by locale code and never evicted. Failed loads are not stored, so a missing file is
     * retried on every call.
     */
    public static final HashMap LOCALE_CACHE = new HashMap();
    public final JSONObject defaultStrings;
    public final JSONObject localeStrings;
    public final String localeCode;

    public LocaleStrings(Context context) {
        JSONObject loadLocaleJson = loadLocaleJson(context, "en");
        this.defaultStrings = loadLocaleJson;
        String resolveLocale = resolveLocale(context);
        this.localeCode = resolveLocale;
        // Reuses the English object when the resolved locale is en instead of looking it up again.
        this.localeStrings = "en".equals(resolveLocale) ? loadLocaleJson : loadLocaleJson(context, resolveLocale);
    }

    public static String getSavedLocale(Context context) {
        if (context == null) {
            return "";
        }
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences sharedPreferences = context.getSharedPreferences("simcat_ui", 0);
        String string = sharedPreferences.getString("locale", "");
        if ("system".equals(string)) {
            return "system";
        }
        // A stored value that is not an exact supported code, such as "en-US", reads back as
        // empty.
        return isSupportedLocale(string) ? string : "";
    }

    public static void saveLocale(Context context, String str) {
        String normalizeLocale;
        // A null context, or a value that normalizes to nothing, leaves the preference unchanged.
        // "system" is stored as it is.
        if (context == null || (normalizeLocale = normalizeLocale(str)).isEmpty()) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("simcat_ui", 0);
        // apply writes asynchronously; the in-memory preferences update immediately.
        sharedPreferences.edit().putString("locale", normalizeLocale).apply();
    }

    public static String normalizeLocale(String str) {
        if (str == null) {
            return "";
        }
        // For example, " pt_BR " becomes "pt-BR".
        String replace = str.trim().replace('_', '-');
        if (replace.isEmpty()) {
            return "";
        }
        if ("system".equalsIgnoreCase(replace)) {
            return "system";
        }
        // First pass is an exact case-insensitive match, so "ZH-HANT" returns "zh-Hant".
        for (String str2 : SUPPORTED_LOCALES) {
            if (str2.equalsIgnoreCase(replace)) {
                return str2;
            }
        }
        String lowerCase = replace.toLowerCase(Locale.US);
        // Other Chinese tags are split by script or region. For example, "zh-TW" or "zh-Hant-HK"
        // gives zh-Hant, while "zh-CN" or plain "zh" gives zh-Hans.
        if (lowerCase.startsWith("zh")) {
            return (lowerCase.contains("hant") || lowerCase.contains("tw") || lowerCase.contains("hk") || lowerCase.contains("mo")) ? "zh-Hant" : "zh-Hans";
        }
        // 45 is '-'. Cutting at the first hyphen keeps only the language, so "pt-br" becomes "pt",
        // and a leading hyphen leaves the string whole.
        int indexOf = lowerCase.indexOf(45);
        if (indexOf > 0) {
            lowerCase = lowerCase.substring(0, indexOf);
        }
        // Maps the legacy Java code "in" to "id".
        if ("in".equals(lowerCase)) {
            lowerCase = "id";
        }
        for (String str3 : SUPPORTED_LOCALES) {
            if (str3.equalsIgnoreCase(lowerCase)) {
                return str3;
            }
        }
        // Unsupported languages such as "ko-KR" yield "", and callers treat that as no choice.
        return "";
    }

    public static String resolveLocale(Context context) {
        String savedLocale = getSavedLocale(context);
        // Under "system", Chinese becomes zh-Hans when the script is Hans or the country is CN or
        // SG, and zh-Hant otherwise. Other supported languages pass through, and anything else
        // falls back to zh-Hant.
        if ("system".equals(savedLocale)) {
            Locale defaultLocale = Locale.getDefault();
            String lang = "zh-Hant";
            if (defaultLocale == null) {
                return lang;
            }
            String language = defaultLocale.getLanguage();
            if ("in".equals(language)) {
                language = "id";
            }
            if ("zh".equals(language)) {
                if (!"Hans".equals(defaultLocale.getScript()) && !"CN".equals(defaultLocale.getCountry())) {
                    if (!"SG".equals(defaultLocale.getCountry())) {
                        return lang;
                    }
                }
                return "zh-Hans";
            }
            return isSupportedLocale(language) ? language : "zh-Hant";
        } else if (savedLocale.isEmpty() || !isSupportedLocale(savedLocale)) {
            return "zh-Hant";
        } else {
            return savedLocale;
        }
    }

    public static void forceLtr(View view) {
        if (view == null) {
            return;
        }
        // 0 is View.LAYOUT_DIRECTION_LTR, keeping the view left-to-right even under the RTL locale
        // ar.
        view.setLayoutDirection(0);
    }

    public static String getLocaleName(Context context, String str) {
        // Loads and caches the whole file just to read its "__name" entry. If the file or the
        // entry is missing, the code itself is returned.
        return (str == null || str.isEmpty()) ? "" : loadLocaleJson(context, str).optString("__name", str);
    }

    public static boolean isSupportedLocale(String str) {
        if (str != null && !str.isEmpty()) {
            for (String str2 : SUPPORTED_LOCALES) {
                if (str2.equals(str)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final String text(String str) {
        JSONObject strings = localeStrings;
        // A key present but empty in the locale file counts as untranslated and falls through to
        // English. A key missing from both returns the key itself, so text("x.y") gives "x.y".
        if (strings.has(str)) {
            String value = strings.optString(str, "");
            if (!value.isEmpty()) {
                return value;
            }
        }
        return defaultStrings.optString(str, str);
    }

    /** The other names the screens look texts up by; all answer as text. */
    public final String get(String key) { return text(key); }
    public final String getString(String key) { return text(key); }
    public final String getString2(String key) { return text(key); }
    public final String translate(String key) { return text(key); }
    public final String localize(String key) { return text(key); }
    public final String getFormattedString(String key, Object... args) { return format(key, args); }

    public final String format(String str, Object... args) {
        String result = text(str);
        if (args.length == 0) {
            return result;
        }
        // {0}, {1} and so on take the argument at that index through String.valueOf, so null
        // prints "null". For example, "{0} of {1}" with 3 and 5 gives "3 of 5".
        for (int i = 0; i < args.length; i++) {
            String placeholder = "{" + i + "}";
            if (result.contains(placeholder)) {
                result = result.replace(placeholder, String.valueOf(args[i]));
            }
        }
        // Strings may still carry printf-style placeholders
        if (result.contains("%d") || result.contains("%s")) {
            // If the specifiers don't fit the arguments, for example "%d" with a String, the
            // exception is swallowed and the brace-substituted string is kept.
            try {
                // Locale.US keeps formatted digits ASCII whatever the UI locale is.
                result = String.format(Locale.US, result, args);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Class-level synchronization keeps concurrent first loads from both reading the asset and
     * racing on the unsynchronized HashMap.
     */
    public static synchronized JSONObject loadLocaleJson(Context context, String str) {
        if (context == null) {
            // With no context there is nothing to read, and the empty result is not cached.
            return new JSONObject();
        }
        HashMap hashMap = LOCALE_CACHE;
        JSONObject jSONObject = (JSONObject) hashMap.get(str);
        if (jSONObject != null) {
            return jSONObject;
        }
        try {
            AssetManager assets = context.getAssets();
            InputStream inputStream = assets.open("locales/" + str + ".json");
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] bArr = new byte[4096];
                while (true) {
                    // Reads in 4 KB chunks until read returns -1.
                    int read = inputStream.read(bArr);
                    if (read == -1) {
                        break;
                    }
                    byteArrayOutputStream.write(bArr, 0, read);
                }
                // Decoded explicitly as UTF-8, and cached only after parsing succeeds.
                JSONObject jSONObject2 = new JSONObject(byteArrayOutputStream.toString(StandardCharsets.UTF_8.name()));
                hashMap.put(str, jSONObject2);
                inputStream.close();
                return jSONObject2;
            } catch (Throwable th) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                // Closes the stream while keeping the original error, then rethrows it to the
                // outer handler.
                throw th;
            }
        } catch (Exception unused) {
            // A missing asset, an I/O error or a JSON error all give an empty object, so lookups
            // fall back to English or to the key.
            return new JSONObject();
        }
    }
}
