/*
 * ACRA ReportSender that restarts the app at SplashActivity after a crash, unless the stack trace
 * marks the report as requested by the developer. It then writes every report field to a text
 * file, with the time in its name, under Documents/AlcoPost on public external storage. The folder
 * and file prefix depend on the log code that CrashLogCodeStore resolves. After that the code is
 * reset to 0, so a later report with no code goes to the crash folder.
 */
package app.crash;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import talravel.by.alcoshow.activities.SplashActivity;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import org.acra.data.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class CrashReportSender implements ReportSender {
    private final Context context;

    public CrashReportSender(Context context) {
        this.context = context;
    }

    @Override
    public void send(Context context, CrashReportData errorContent) throws ReportSenderException {
        ReportSender.super.send(context, errorContent);
        // String.valueOf turns a missing STACK_TRACE into the text "null", so the contains checks
        // below never receive null.
        String stackTrace = String.valueOf(errorContent.toMap().get("STACK_TRACE"));
        if (StringsKt.contains(stackTrace, "println needs a message", false)) {
            Log.i("DDD1", "Default error!!!!");
        }

        if (!StringsKt.contains(stackTrace, "Report requested by developer", false)) {
            Intent intent = new Intent(context, SplashActivity.class);
            // NEW_TASK allows the start from a non-activity context, and CLEAR_TASK removes the
            // existing task so the splash screen becomes its root.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }

        Log.e("DDD1", "Entered to send");
        // This check only logs, and the method goes on to the write in either case.
        if (!Intrinsics.areEqual(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
            Log.e("DDD1", "Environment not permited");
        }

        File logDirectory = null;
        // The day-stamped subfolder gives each calendar day its own directory within a log
        // category.
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        CrashLogCodeStore logCodeStore = CrashLogCodeStore.INSTANCE;
        int logCode = logCodeStore.resolveLogCode(context, errorContent);
        String fileNamePattern = null;
        String path;
        // The log code picks the target folder and file name; anything unknown is a crash
        switch(logCode) {
            // Code 2 leads to Documents/AlcoPost/UsbDebug/<day>/usb_log_<time>.txt. Code 0 and any
            // code other than 1 to 3 share the Crashes folder and the crash_log_ prefix.
            case 0:
                path = Environment.DIRECTORY_DOCUMENTS + "/AlcoPost/Crashes/" + dayFormat.format(new Date());
                logDirectory = Environment.getExternalStoragePublicDirectory(path);
                fileNamePattern = "crash_log_%s.txt";
                break;
            case 1:
                path = Environment.DIRECTORY_DOCUMENTS + "/AlcoPost/AlcoDebug/" + dayFormat.format(new Date());
                logDirectory = Environment.getExternalStoragePublicDirectory(path);
                fileNamePattern = "alco_log_%s.txt";
                break;
            case 2:
                path = Environment.DIRECTORY_DOCUMENTS + "/AlcoPost/UsbDebug/" + dayFormat.format(new Date());
                logDirectory = Environment.getExternalStoragePublicDirectory(path);
                fileNamePattern = "usb_log_%s.txt";
                break;
            case 3:
                path = Environment.DIRECTORY_DOCUMENTS + "/AlcoPost/SavedLogs/" + dayFormat.format(new Date());
                logDirectory = Environment.getExternalStoragePublicDirectory(path);
                fileNamePattern = "saved_log_%s.txt";
                break;
            default:
                path = Environment.DIRECTORY_DOCUMENTS + "/AlcoPost/Crashes/" + dayFormat.format(new Date());
                logDirectory = Environment.getExternalStoragePublicDirectory(path);
                fileNamePattern = "crash_log_%s.txt";
        }

        // The code is reset before the file is written, so a later report falls back to the crash
        // folder even if this write throws.
        logCodeStore.saveLogCode(context, 0);
        if (logDirectory == null || !logDirectory.exists()) {
            if (logDirectory != null) {
                // mkdirs also creates any missing parent folders above the dated folder.
                logDirectory.mkdirs();
            }
            Log.e("DDD1", "Folder created");
        }

        // Hyphens in place of colons keep the timestamp usable in a file name, and the seconds
        // make names distinct between reports.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH-mm-ss_dd-MM-yyyy", Locale.getDefault());
        Object[] formatArgs = new Object[]{timeFormat.format(new Date())};
        // copyOf just passes the single timestamp as the varargs argument that fills the %s in the
        // pattern.
        String fileName = String.format(fileNamePattern, Arrays.copyOf(formatArgs, formatArgs.length));
        File logFile = new File(logDirectory, fileName);
        Map<String, Object> reportMap = errorContent.toMap();
        String report = "";

        for(Map.Entry<String, Object> entry : reportMap.entrySet()) {
            // Each field is written as "KEY: value" followed by a blank line, in the order the map
            // iterates.
            report = report + entry.getKey() + ": " + entry.getValue() + "\n\n";
        }

        // writeText replaces any existing file with the same name.
        FilesKt.writeText(logFile, report, Charsets.UTF_8);
        Log.e("DDD1", "Log saved");
    }
}
