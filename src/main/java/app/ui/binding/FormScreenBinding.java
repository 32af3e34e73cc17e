/*
 * Inflates or wraps the form_screen layout under a ConstraintLayout root and binds nineteen
 * required descendants. These are buttons, check boxes, text rows, edit fields, images, a
 * ScrollView, a nested ConstraintLayout and a CameraX PreviewView. Construction happens only
 * through bind, which walks the IDs in a fixed sequence, each lookup nested inside the previous
 * success. It throws a NullPointerException naming the first absent ID. Several fields take views
 * whose IDs differ from the field names, so the sequence in bind is the reference for which view
 * each field holds.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;
import app.res.DrawableIds;
import app.res.LayoutIds;

public final class FormScreenBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final AppCompatButton primaryButton;

    @NonNull
    public final CheckBox optionCheckBox;

    /**
     * Filled from the view with ID option_row.
     */
    @NonNull
    public final TextView optionRow;

    /**
     * Filled from the view with ID attach_btn and typed as a plain ImageView rather than a button
     * class.
     */
    @NonNull
    public final ImageView attachBtn;

    @NonNull
    public final EditText firstEdit;

    /**
     * Filled from the view with ID back_button.
     */
    @NonNull
    public final AppCompatButton secondaryButton;

    @NonNull
    public final ScrollView scrollView;

    @NonNull
    public final EditText secondEdit;

    @NonNull
    public final EditText thirdEdit;

    @NonNull
    public final ImageView secondImage;

    /**
     * Filled from form_content_layout. This is a ConstraintLayout found below the root, distinct
     * from the one getRoot returns.
     */
    @NonNull
    public final ConstraintLayout contentLayout;

    @NonNull
    public final ImageView thirdImage;

    /**
     * Filled from the view with ID preview_view.
     */
    @NonNull
    public final PreviewView previewView;

    @NonNull
    public final AppCompatButton actionButton;

    @NonNull
    public final AppCompatButton cancelButton;

    /**
     * Filled from the view with ID second_option_check_box.
     */
    @NonNull
    public final CheckBox secondCheckBox;

    /**
     * Filled from the view with ID second_row.
     */
    @NonNull
    public final TextView secondRow;

    /**
     * Filled from the view with ID info_text.
     */
    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final AppCompatButton submitButton;

    /**
     * Only bind calls this, after every lookup succeeded, so no argument is null. Parameter order
     * must match the argument list in bind. Several parameters share a type (five
     * AppCompatButtons, three EditTexts, three ImageViews, three TextViews), so a swap would still
     * compile.
     */
    private FormScreenBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull AppCompatButton primaryButton,
            @NonNull CheckBox optionCheckBox,
            @NonNull TextView optionRow,
            @NonNull ImageView attachBtn,
            @NonNull EditText firstEdit,
            @NonNull AppCompatButton secondaryButton,
            @NonNull ScrollView scrollView,
            @NonNull EditText secondEdit,
            @NonNull EditText thirdEdit,
            @NonNull ImageView secondImage,
            @NonNull ConstraintLayout contentLayout,
            @NonNull ImageView thirdImage,
            @NonNull PreviewView previewView,
            @NonNull AppCompatButton actionButton,
            @NonNull AppCompatButton cancelButton,
            @NonNull CheckBox secondCheckBox,
            @NonNull TextView secondRow,
            @NonNull TextView subtitleText,
            @NonNull AppCompatButton submitButton) {
        this.rootView = rootView;
        this.primaryButton = primaryButton;
        this.optionCheckBox = optionCheckBox;
        this.optionRow = optionRow;
        this.attachBtn = attachBtn;
        this.firstEdit = firstEdit;
        this.secondaryButton = secondaryButton;
        this.scrollView = scrollView;
        this.secondEdit = secondEdit;
        this.thirdEdit = thirdEdit;
        this.secondImage = secondImage;
        this.contentLayout = contentLayout;
        this.thirdImage = thirdImage;
        this.previewView = previewView;
        this.actionButton = actionButton;
        this.cancelButton = cancelButton;
        this.secondCheckBox = secondCheckBox;
        this.secondRow = secondRow;
        this.subtitleText = subtitleText;
        this.submitButton = submitButton;
    }

    /**
     * Returns the outer ConstraintLayout passed to bind, not contentLayout.
     */
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * This is the only inflate form in this class; pass null and false to get a detached root.
     * With attachToParent true, parent must be non-null or addView throws NullPointerException.
     */
    @NonNull
    public static FormScreenBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is deferred so the inflater returns the layout root itself. Attaching inside
        // inflate would return parent instead, and bind would then work from the wrong view.
        View root = inflater.inflate(LayoutIds.form_screen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FormScreenBinding bind(@NonNull View rootView) {
        // Holds the ID currently being looked up. After a failed lookup, control leaves the
        // nesting and the throw reports this value.
        int id;
        missingId:
        {
            // Lookups run strictly in this order and stop at the first null. For example, a layout
            // missing both scroll_view and submit_button reports only scroll_view.
            id = DrawableIds.primary_button;
            AppCompatButton primaryButton = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
            if (primaryButton != null) {
                id = DrawableIds.option_check_box;
                CheckBox optionCheckBox = (CheckBox) ViewBindings.findChildViewById(rootView, id);
                if (optionCheckBox != null) {
                    id = DrawableIds.option_row;
                    TextView labelText = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (labelText != null) {
                        id = DrawableIds.attach_btn;
                        // The attach_btn view goes into local iconImage, then through the
                        // constructor into field attachBtn.
                        ImageView iconImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
                        if (iconImage != null) {
                            id = DrawableIds.first_edit;
                            EditText firstEdit = (EditText) ViewBindings.findChildViewById(rootView, id);
                            if (firstEdit != null) {
                                // back_button is the ID resolved here, and the result becomes
                                // secondaryButton.
                                id = DrawableIds.back_button;
                                AppCompatButton secondaryButton = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
                                if (secondaryButton != null) {
                                    id = DrawableIds.scroll_view;
                                    ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
                                    if (scrollView != null) {
                                        id = DrawableIds.second_edit;
                                        EditText secondEdit = (EditText) ViewBindings.findChildViewById(rootView, id);
                                        if (secondEdit != null) {
                                            id = DrawableIds.third_edit;
                                            EditText thirdEdit = (EditText) ViewBindings.findChildViewById(rootView, id);
                                            if (thirdEdit != null) {
                                                id = DrawableIds.second_image;
                                                ImageView secondImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                if (secondImage != null) {
                                                    id = DrawableIds.form_content_layout;
                                                    // form_content_layout resolves to contentLayout. It
                                                    // is cast to ConstraintLayout, so a different
                                                    // container type under this ID throws
                                                    // ClassCastException.
                                                    ConstraintLayout contentLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
                                                    if (contentLayout != null) {
                                                        id = DrawableIds.third_image;
                                                        ImageView thirdImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                        if (thirdImage != null) {
                                                            // The preview_view ID is shared with
                                                            // TonometerScreenBinding. Renaming it affects both
                                                            // layouts.
                                                            id = DrawableIds.preview_view;
                                                            // The result is cast to PreviewView, so the view
                                                            // with this ID must be a PreviewView or a subclass
                                                            // of it.
                                                            PreviewView previewView = (PreviewView) ViewBindings.findChildViewById(rootView, id);
                                                            if (previewView != null) {
                                                                id = DrawableIds.action_button;
                                                                AppCompatButton actionButton = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
                                                                if (actionButton != null) {
                                                                    id = DrawableIds.cancel_button;
                                                                    AppCompatButton cancelButton = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
                                                                    if (cancelButton != null) {
                                                                        id = DrawableIds.second_option_check_box;
                                                                        CheckBox secondCheckBox = (CheckBox) ViewBindings.findChildViewById(rootView, id);
                                                                        if (secondCheckBox != null) {
                                                                            id = DrawableIds.second_row;
                                                                            // second_row lands in local footerText and then in
                                                                            // field secondRow.
                                                                            TextView footerText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                            if (footerText != null) {
                                                                                id = DrawableIds.info_text;
                                                                                // info_text resolves to subtitleText.
                                                                                TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                if (subtitleText != null) {
                                                                                    id = DrawableIds.submit_button;
                                                                                    AppCompatButton submitButton = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
                                                                                    if (submitButton != null) {
                                                                                        // Arguments follow the constructor's parameter
                                                                                        // order; labelText, iconImage and footerText fill
                                                                                        // optionRow, attachBtn and secondRow.
                                                                                        return new FormScreenBinding((ConstraintLayout) rootView, primaryButton,
                                                                                                optionCheckBox, labelText, iconImage, firstEdit, secondaryButton,
                                                                                                scrollView, secondEdit, thirdEdit, secondImage, contentLayout,
                                                                                                thirdImage, previewView, actionButton, cancelButton, secondCheckBox,
                                                                                                footerText, subtitleText, submitButton);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Only reached when a lookup failed, since the innermost branch returns.
            break missingId;
        }
        // The message names the last ID tried. For example, it gives the full resource name of
        // cancel_button when every lookup before cancel_button succeeded.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
