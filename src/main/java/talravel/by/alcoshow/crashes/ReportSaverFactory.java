/*
 * ACRA sender factory that checks both arguments are non-null and returns a new CrashReportSender
 * bound to the given context. The configuration is not passed on, and each call yields a fresh
 * sender.
 */
package talravel.by.alcoshow.crashes;

import android.content.Context;

import app.crash.CrashReportSender;

import org.acra.config.CoreConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

import kotlin.jvm.internal.Intrinsics;

public final class ReportSaverFactory implements ReportSenderFactory {

    @Override
    public ReportSender create(Context context, CoreConfiguration config) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(config, "config");
        return new CrashReportSender(context);
    }
}
