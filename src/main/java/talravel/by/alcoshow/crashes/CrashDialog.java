package talravel.by.alcoshow.crashes;

import android.app.Dialog;
import android.os.Bundle;

import g5.b_2;

import app.res.StyleIds;
import app.res.ThemeIds;

import org.acra.dialog.CrashReportDialog;

import kotlin.jvm.internal.Intrinsics;

/**
 * Replaces the UI of ACRA's crash dialog. Sending or discarding the report is left to
 * CrashReportDialog's own click handling.
 */
public final class CrashDialog extends CrashReportDialog {

    @Override
    protected void buildAndShowDialog(Bundle savedInstanceState) {
        b_2 builder = new b_2(this, ThemeIds.dialogTheme);
        builder.q(StyleIds.crashDialogTitle);
        builder.C(StyleIds.crashDialogMessage);
        // Both buttons use this activity as the click listener, so the base class decides the
        // outcome from which button was pressed.
        builder.J(StyleIds.crashDialogConfirm, this);
        builder.E(StyleIds.cancel, this);
        builder.z(false);

        Dialog mDialog = builder.a();
        Intrinsics.checkNotNullExpressionValue(mDialog, "create(...)");

        mDialog.show();
    }
}
