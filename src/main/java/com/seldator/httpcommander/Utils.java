/*
 * Static helpers that build a language-code table on first use, load saved settings into
 * Preferences, pick a cache directory and derive file names for downloads. getFileNameFromUrl
 * reads a "file=" query parameter or the last path segment. guessFileName tries the
 * Content-Disposition header, then the URL path, then a fixed name, and then uses MimeTypeMap to
 * make the extension agree with the MIME type.
 */
package com.seldator.httpcommander;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utils {
    /**
     * Each extension has a semicolon on both sides, so wrapping an extension in semicolons matches
     * whole entries only.
     */
    private static final String googleDocSupportedtypes = ";pdf;doc;docx;ppt;pptx;tif;tiff;xls;xlsx;pages;ai;psd;svg;eps;ps;xps;ttf;zip;rar;dxf;";

    /**
     * Binary multiples: bytesInMega is 1,048,576 and bytesInTera is 1024^4 = 1,099,511,627,776,
     * which still fits in a long.
     */
    private static final long bytesInKilo = 1024;
    private static final long bytesInMega = bytesInKilo * bytesInKilo;
    private static final long bytesInGiga = bytesInKilo * bytesInMega;
    private static final long bytesInTera = bytesInKilo * bytesInGiga;

    /**
     * initLanguageCodes runs first, so the returned map is never null.
     */
    public static Map<String, String> getLanguageCodes() {
        initLanguageCodes();

        return languageCodes;
    }

    /**
     * Null until initLanguageCodes runs; after that it is shared, mutable and public.
     */
    public static Map<String, String> languageCodes;

    public static void initLanguageCodes() {
        // The table is built once, and later calls return at once; keys are mostly two-letter
        // codes, plus "zh-CN".
        if (languageCodes == null) {

            languageCodes = new HashMap<String, String>();
            languageCodes.put("af", "Afrikaans");
            languageCodes.put("sq", "Albanian");
            languageCodes.put("ar", "Arabic");
            languageCodes.put("hy", "Armenian");
            languageCodes.put("az", "Azerbaijani");
            languageCodes.put("eu", "Basque");
            languageCodes.put("be", "Belarusian");
            languageCodes.put("bg", "Bulgarian");
            languageCodes.put("ca", "Catalan");
            languageCodes.put("zh-CN", "Chinese (Simplified)");
            languageCodes.put("zh", "Chinese");
            languageCodes.put("hr", "Croatian");
            languageCodes.put("cs", "Czech");
            languageCodes.put("da", "Danish");
            languageCodes.put("nl", "Dutch");
            languageCodes.put("en", "English");
            languageCodes.put("et", "Estonian");
            languageCodes.put("tl", "Filipino");
            languageCodes.put("fi", "Finnish");
            languageCodes.put("fr", "French");
            languageCodes.put("gl", "Galician");
            languageCodes.put("ka", "Georgian");
            languageCodes.put("de", "German");
            languageCodes.put("el", "Greek");
            languageCodes.put("ht", "Haitian Creole");
            languageCodes.put("iw", "Hebrew");
            languageCodes.put("hi", "Hindi");
            languageCodes.put("hu", "Hungarian");
            languageCodes.put("is", "Icelandic");
            languageCodes.put("id", "Indonesian");
            languageCodes.put("ga", "Irish");
            languageCodes.put("it", "Italian");
            languageCodes.put("ja", "Japanese");
            languageCodes.put("ko", "Korean");
            languageCodes.put("lv", "Latvian");
            languageCodes.put("lt", "Lithuanian");
            languageCodes.put("mk", "Macedonian");
            languageCodes.put("ms", "Malay");
            languageCodes.put("mt", "Maltese");
            languageCodes.put("no", "Norwegian");
            languageCodes.put("fa", "Persian");
            languageCodes.put("pl", "Polish");
            languageCodes.put("pt", "Portuguese");
            languageCodes.put("ro", "Romanian");
            languageCodes.put("ru", "Russian");
            languageCodes.put("sr", "Serbian");
            languageCodes.put("sk", "Slovak");
            languageCodes.put("sl", "Slovenian");
            languageCodes.put("es", "Spanish");
            languageCodes.put("sw", "Swahili");
            languageCodes.put("sv", "Swedish");
            languageCodes.put("th", "Thai");
            languageCodes.put("tr", "Turkish");
            languageCodes.put("uk", "Ukrainian");
            languageCodes.put("ur", "Urdu");
            languageCodes.put("vi", "Vietnamese");
            languageCodes.put("cy", "Welsh");
            languageCodes.put("yi", "Yiddish");
        }
    }

    /**
     * Must run before Preferences getters are used, since it is what fills them.
     */
    public static void readPrefernces(ContextWrapper ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getBaseContext());

        String dwnPath = prefs.getString("downloadPath", null);

        // For a missing or empty path, the Downloads folder under external storage is saved, e.g.
        // "/storage/emulated/0/Download/"; commit() writes synchronously, so the read below
        // already sees it.
        if (dwnPath == null || dwnPath != null && dwnPath.isEmpty()) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            prefsEditor.putString("downloadPath", Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/");
            prefsEditor.commit();
        }
        Preferences.setDownloadPath(prefs.getString("downloadPath", Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/"));
        Preferences.setConnectionItemTapAction(prefs.getString("connectionItemTapAction", "1"));
        Preferences.setFilesItemTapAction(prefs.getString("filesItemTapAction", "1"));
        // getInt throws ClassCastException if "cacheLifeTime" was saved as a non-integer.
        Preferences.setCacheLifeTime(prefs.getInt("cacheLifeTime", 24));
    }

    /**
     * Returns a path ending in "/": the app's folder on external storage when it is mounted,
     * otherwise the internal cache directory. The directory itself is not created here.
     */
    public static String getCacheDir(Context ctx) {
        String cacheDir = "";

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = Environment.getExternalStorageDirectory() + "/Android/data/com.seldator.httpcommander/cache/";
        } else {
            cacheDir = ctx.getCacheDir().getAbsolutePath() + "/";
        }

        return cacheDir;
    }

    private static String fileParam = "file=";

    public static String getFileNameFromUrl(String _url) {
        String res = null;

        if (_url.contains(fileParam)) {
            String[] qArray = _url.split("&");
            for (int i = 0; i < qArray.length; i++) {
                if (qArray[i].contains(fileParam)) {

                    try {
                        res = qArray[i].substring(qArray[i].indexOf(fileParam) + fileParam.length());
                        res = URLDecoder.decode(res, "UTF-8");
                        res = res.substring(res.lastIndexOf("/") + 1, res.length());
                    } catch (UnsupportedEncodingException e) {
                        // If decoding is unsupported, the raw value is used, path and escapes
                        // included.
                        res = qArray[i].substring(qArray[i].indexOf(fileParam) + fileParam.length());
                    }
                }
            }
        } else {
            res = _url.substring(_url.lastIndexOf("/") + 1);
        }

        // The "> 0" test leaves a name that starts with "?" untouched.
        if (res.indexOf("?") > 0) {
            res = res.substring(0, res.indexOf("?"));
        }

        return res;
    }

    public final static String guessFileName(String url, String contentDisposition,
                                             String mimeType) {
        String filename = null;

        // filename starts as null, so this branch always runs.
        if (filename == null) {
            if (contentDisposition != null) {
                filename = parseContentDisposition(contentDisposition);
                if (filename != null) {
                    // Keeps only the part after the last slash of the header's name.
                    int pos = filename.lastIndexOf('/') + 1;
                    if (pos > 0) {
                        filename = filename.substring(pos);
                    }
                }
            }
            if (filename == null) {
                String decodedUrl = Uri.decode(url);
                if (decodedUrl != null) {
                    int queryIndex = decodedUrl.indexOf('?');
                    if (queryIndex > 0) {
                        decodedUrl = decodedUrl.substring(0, queryIndex);
                    }
                    // A URL ending in "/" gives no name, so "downloadfile" is used.
                    if (!decodedUrl.endsWith("/")) {
                        int index = decodedUrl.lastIndexOf('/') + 1;
                        if (index > 0) {
                            filename = decodedUrl.substring(index);
                        }
                    }
                }
            }
        }

        if (filename == null) {
            filename = "downloadfile";
        }

        // indexOf finds the first dot, so "archive.tar.gz" splits into "archive" and ".tar.gz"
        // unless the MIME check replaces the extension.
        int dotIndex = filename.indexOf('.');
        String extension = null;
        if (dotIndex < 0) {
            if (mimeType != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (extension != null) {
                    extension = "." + extension;
                }
            }
        } else {
            // Example: "report.txt" with "application/pdf" maps "txt" to "text/plain", which
            // differs, so the result is "report.pdf"; an extension MimeTypeMap does not know gives
            // null and is kept as it is.
            if (mimeType != null) {
                // Compare the last segment of the extension against the mime type.
                // If there's a mismatch, discard the entire extension.
                int lastDotIndex = filename.lastIndexOf('.');
                String typeFromExt = MimeTypeMap.getSingleton().
                        getMimeTypeFromExtension(filename.substring(lastDotIndex + 1));
                if (typeFromExt != null && !typeFromExt.equalsIgnoreCase(mimeType)) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    if (extension != null) {
                        extension = "." + extension;
                    }
                }
            }
            if (extension == null) {
                extension = filename.substring(dotIndex);
            }
            filename = filename.substring(0, dotIndex);
        }

        if (extension == null) {
            if (mimeType != null && mimeType.toLowerCase(Locale.ROOT).startsWith("text/")) {
                if (mimeType.equalsIgnoreCase("text/html")) {
                    extension = ".html";
                } else {
                    extension = ".txt";
                }
            } else {
                extension = ".bin";
            }
        }

        return filename + extension;
    }

    /**
     * Group 1 captures an optional opening quote, and \1 requires the same closing quote; group 2
     * is the bare name. Example: attachment; filename="a b.pdf" yields "a b.pdf", while an
     * "inline" header does not match.
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN =
            Pattern.compile("attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*",
                    Pattern.CASE_INSENSITIVE);

    static String parseContentDisposition(String contentDisposition) {
        try {
            Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
            if (m.find()) {
                return m.group(2);
            }
        } catch (IllegalStateException ex) {
            // This function is defined as returning null when it can't parse the header
        }
        return null;
    }
}
