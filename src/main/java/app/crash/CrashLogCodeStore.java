/*
 * Keeps an integer log code that tells the crash sender what kind of log a report is. The code
 * lives in two places: a file in the app's files directory and ACRA custom data. saveLogCode
 * writes both. resolveLogCode first looks in the report itself, in a top-level "logCode" entry and
 * then in CUSTOM_DATA. If it finds a code there it deletes the pending file. Otherwise it reads
 * the file and deletes it. A result of 0 means no code was found.
 */
package app.crash;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.Map;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import org.acra.ACRA;
import org.acra.data.CrashReportData;
import org.json.JSONObject;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class CrashLogCodeStore {
    public static final CrashLogCodeStore INSTANCE = new CrashLogCodeStore();

    private CrashLogCodeStore() { }

    private final File pendingLogFile(Context context) {
        // The file name is fixed and resolved through the application context, so every caller's
        // Context maps to the same file.
        return new File(context.getApplicationContext().getFilesDir(), "pending_log_code");
    }

    /**
     * Returns 0 when the file is missing or its trimmed text is not an integer, for example "
     * 2\n" gives 2 but "x" gives 0. The file is deleted on success and on a parse failure, so a
     * stored code is used at most once.
     */
    private final int readAndClearLogCode(Context context) {
        File f = pendingLogFile(context);
        if (!f.exists()) return 0;
        int code = 0;
        try {
            String raw = StringsKt.trim(FilesKt.readText(f, Charsets.UTF_8)).toString();
            int parsed = Integer.parseInt(raw);
            f.delete();
            code = parsed;
        } catch (Exception e) {
            f.delete();
        }

        return code;
    }

    /**
     * Returns null only when no source yields an integer, which lets the caller fall back to the
     * pending file.
     */
    private final Integer extractLogCode(CrashReportData errorContent) {
        Map<String, Object> reportMap = errorContent.toMap();
        Object logCodeValue = reportMap.get("logCode");
        if (logCodeValue != null) {
            String logCodeText = logCodeValue.toString();
            if (logCodeText != null) {
                Integer parsed = StringsKt.toIntOrNull(logCodeText);
                if (parsed != null) {
                    return parsed;
                }
            }
        }

        Object customData = reportMap.get("CUSTOM_DATA");
        Integer result = null;
        if (customData == null) {
            return null;
        }
        if (customData instanceof JSONObject) {
            // optString returns an empty string for a missing key, and toIntOrNull turns that into
            // null.
            String logCode = ((JSONObject) customData).optString("logCode");
            result = StringsKt.toIntOrNull(logCode);
        } else {
            String customText = customData.toString();
            try {
                String logCode = (new JSONObject(customText)).optString("logCode");
                result = StringsKt.toIntOrNull(logCode);
            } catch (Exception e) {
                // Not valid JSON: pull the code out of the raw text instead
                MatchResult match = new Regex("logCode[\"\\s]*[=:][\"\\s]*(\\d+)").find(customText, 0);
                // Group 1 holds the digits, so raw text such as logCode="3" or logCode: 12 gives 3
                // or 12.
                if (match != null) {
                    List groupValues = match.getGroupValues();
                    if (groupValues != null) {
                        String group = (String) groupValues.get(1);
                        if (group != null) {
                            result = StringsKt.toIntOrNull(group);
                        }
                    }
                }
            }
        }

        return result;
    }

    public final int resolveLogCode(Context context, CrashReportData errorContent) {
        int code = 0;

        // A code found in the report wins and makes the pending file obsolete
        Integer extracted = extractLogCode(errorContent);
        if (extracted != null) {
            int reportCode = extracted.intValue();
            // INSTANCE is this same singleton, so this deletes the same pending file that
            // readAndClearLogCode uses.
            INSTANCE.pendingLogFile(context).delete();
            code = reportCode;
        } else {
            code = readAndClearLogCode(context);
        }

        return code;
    }

    public final void saveLogCode(Context context, int code) {
        File path = pendingLogFile(context);
        // The file lets a later resolveLogCode find the code when the report has none. The custom
        // data puts the code inside reports built after this call.
        FilesKt.writeText(path, String.valueOf(code), Charsets.UTF_8);
        ACRA.getErrorReporter().putCustomData("logCode", String.valueOf(code));
    }
}
