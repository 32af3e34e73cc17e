/*
 * Decides once in onCreate what the screen shows, based on the SplashActivity terminal-mode flag.
 * Outside terminal mode, the action button is made visible. A click on it opens a Material
 * confirmation dialog, and the dialog's positive button hands a fixed download link to
 * ACTION_VIEW. In terminal mode, the text comes from the controller held by the SplashActivity
 * companion. Click and dialog callbacks are static methods that receive the activity explicitly as
 * caller.
 */
package talravel.by.alcoshow.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.res.StyleIds;
import app.res.ThemeIds;

import app.ui.binding.ActionMessageBinding;

import device.control.DeviceController;

import kotlin.jvm.internal.Intrinsics;

/**
 * Message screen. If SplashActivity.isTerminalMode is not set, it offers a download button and dialog.
 * Otherwise it shows the splash controller's status text.
 */
public final class SNActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate before any other use. Each read checks for null and throws Kotlin's
     * uninitialized-property exception if it is unset.
     */
    private ActionMessageBinding binding;

    /**
     * The click lambda captures only the activity and routes here. This method checks the activity
     * is non-null, then opens the confirmation dialog.
     */
    private static final void onDownloadClick(SNActivity caller, View view) {
        Intrinsics.checkNotNullParameter(caller, "this$0");
        caller.showDownloadDialog();
    }

    /**
     * Hands the fixed link to whichever installed app handles ACTION_VIEW for it, usually a
     * browser.
     */
    private final void openDownloadLink() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://downloads.example/terminal/terminal-app.apk"));
        startActivity(browserIntent);
    }

    private final void showDownloadDialog() {
        // Any exception while building or showing the dialog is caught and ignored, so a failure
        // here simply shows no dialog.
        try {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, ThemeIds.dialogTheme);
            builder.setTitle(StyleIds.downloadDialogTitle);
            builder.setMessage(StyleIds.downloadDialogMessage);

            final SNActivity caller = this;

            // The positive button leads to openDownloadLink through the captured activity. The
            // negative button only dismisses the dialog.
            builder.setPositiveButton(StyleIds.downloadButton, (dialog, which) -> {onDownloadConfirmed(caller, dialog, which);});

            builder.setNegativeButton(StyleIds.cancel, (dialog, which) -> {onDownloadCancelled(dialog, which);});

            Dialog infoDialog = builder.create();
            Intrinsics.checkNotNullExpressionValue(infoDialog, "create(...)");

            infoDialog.show();
        } catch (Exception e) {}
    }

    private static final void onDownloadConfirmed(SNActivity caller, DialogInterface dialog, int which) {
        caller.openDownloadLink();
    }

    private static final void onDownloadCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionMessageBinding inflatedBinding = ActionMessageBinding.inflateDetached(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(inflatedBinding, "inflate(...)");
        this.binding = inflatedBinding;
        if (inflatedBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            inflatedBinding = null;
        }
        setContentView(inflatedBinding.getRoot());

        SplashActivity.Companion splash = SplashActivity.Companion;
        // The flag is read once, so the choice between the download prompt and the status text is
        // fixed for this activity instance.
        if (!splash.isTerminalMode()) {

            ActionMessageBinding buttonBinding = this.binding;
            if (buttonBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                buttonBinding = null;
            }

            // The button is made visible only in this branch; in terminal mode it keeps the
            // visibility set in the layout.
            buttonBinding.actionButton.setVisibility(View.VISIBLE);

            buttonBinding = this.binding;
            if (buttonBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                buttonBinding = null;
            }

            final SNActivity caller = this;

            buttonBinding.actionButton.setOnClickListener(view -> {onDownloadClick(caller, view);});

            ActionMessageBinding messageBinding = this.binding;
            if (messageBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                messageBinding = null;
            }

            // A fixed Russian message telling the user this is the mobile build and pointing to
            // the button below for the terminal build.
            messageBinding.messageText.setText("Вы скачали мобильную версию. Для скачивания терминальной версии нажмите на кнопку ниже.");

        } else {

            ActionMessageBinding messageBinding = this.binding;
            if (messageBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                messageBinding = null;
            }

            DeviceController controller = splash.getController();
            // If the companion has no controller, the text is set to null, which a TextView shows
            // as empty.
            messageBinding.messageText.setText(controller != null ? controller.getStatusText() : null);
        }
    }
}
