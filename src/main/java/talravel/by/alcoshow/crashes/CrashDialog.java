/*
 * Replaces ACRA's crash report dialog with a Material dialog built from the app's theme and
 * strings. Both buttons report back to this activity as its DialogInterface.OnClickListener, so
 * ACRA's base class decides whether to send or discard the report. setCancelable(false) means the
 * user must choose a button; back press and outside touches do not close it.
 */
package talravel.by.alcoshow.crashes;

import android.app.Dialog;
import android.os.Bundle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.res.StyleIds;
import app.res.ThemeIds;

import org.acra.dialog.CrashReportDialog;

import kotlin.jvm.internal.Intrinsics;

public final class CrashDialog extends CrashReportDialog {

    @Override
    protected void buildAndShowDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeIds.dialogTheme);
        builder.setTitle(StyleIds.crashDialogTitle);
        builder.setMessage(StyleIds.crashDialogMessage);
        builder.setPositiveButton(StyleIds.crashDialogConfirm, this);
        builder.setNegativeButton(StyleIds.cancel, this);
        builder.setCancelable(false);

        Dialog mDialog = builder.create();
        Intrinsics.checkNotNullExpressionValue(mDialog, "create(...)");

        mDialog.show();
    }
}
