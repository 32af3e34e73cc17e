/*
 * Binds a camera form layout made of buttons, check boxes, text inputs, image views, a scroll
 * view, a nested layout and a camera preview, exposing each as a typed public field. inflate
 * produces the layout root and hands it to bind. bind resolves eighteen children by ID one after
 * another and wraps them with the root in one immutable holder only if every lookup succeeds. A
 * failed lookup ends the chain at once and throws with the resource name of that view, so later
 * IDs are never searched.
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

import androidx.appcompat.widget.AppCompatButton;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import app.res.DrawableIds;
import app.res.LayoutIds;

public final class CameraFormBinding {
    /**
     * The inflated layout root, reachable only through getRoot rather than as a public field; it
     * is not one of the looked-up children.
     */
    private final ConstraintLayout rootView;

    public final AppCompatButton startButton;
    public final AppCompatButton stopButton;
    public final CheckBox enableCheckBox;
    public final TextView statusText;
    public final ImageView attachBtn;
    public final EditText inputOne;
    public final ScrollView scrollView;
    public final EditText inputTwo;
    public final EditText inputThree;
    public final ImageView overlayImage;
    /**
     * A ConstraintLayout found by ID below the root, separate from rootView even though both have
     * the same type.
     */
    public final ConstraintLayout innerLayout;
    public final ImageView cameraIcon;
    /**
     * CameraX preview surface; the binding only stores the reference and does not start or bind
     * any camera itself.
     */
    public final PreviewView previewView;
    public final AppCompatButton captureButton;
    public final AppCompatButton switchButton;
    public final CheckBox flashCheckBox;
    public final TextView helpText;
    public final TextView footerLabel;

    /**
     * Private, so instances come only from bind, which passes a non-null value for every
     * parameter; each parameter is stored in the field of the same name.
     */
    private CameraFormBinding(ConstraintLayout rootView, AppCompatButton startButton, AppCompatButton stopButton, CheckBox enableCheckBox, TextView statusText, ImageView attachBtn, EditText inputOne, ScrollView scrollView, EditText inputTwo, EditText inputThree, ImageView overlayImage, ConstraintLayout innerLayout, ImageView cameraIcon, PreviewView previewView, AppCompatButton captureButton, AppCompatButton switchButton, CheckBox flashCheckBox, TextView helpText, TextView footerLabel) {
        this.rootView = rootView;
        this.startButton = startButton;
        this.stopButton = stopButton;
        this.enableCheckBox = enableCheckBox;
        this.statusText = statusText;
        this.attachBtn = attachBtn;
        this.inputOne = inputOne;
        this.scrollView = scrollView;
        this.inputTwo = inputTwo;
        this.inputThree = inputThree;
        this.overlayImage = overlayImage;
        this.innerLayout = innerLayout;
        this.cameraIcon = cameraIcon;
        this.previewView = previewView;
        this.captureButton = captureButton;
        this.switchButton = switchButton;
        this.flashCheckBox = flashCheckBox;
        this.helpText = helpText;
        this.footerLabel = footerLabel;
    }

    /**
     * Returns the same root that bind received, so callers can install or attach it after binding.
     */
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * attachToRoot is false so the returned View is the form root that bind needs; when z is true
     * the root is added to viewGroup afterwards, which then must not be null.
     */
    public static CameraFormBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(LayoutIds.camera_form, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    /**
     * findChildViewById searches the descendants of the given root, so the root's own ID is never
     * matched. Each result is cast to its field type, so an ID that sits on a different widget
     * type fails with a ClassCastException rather than reaching the throw below.
     */
    public static CameraFormBinding bind(View view) {
        // i is reassigned before every lookup and read only by the throw at the end, which is how
        // the error names the view that failed.
        int i = DrawableIds.start_button;
        AppCompatButton appCompatButton = (AppCompatButton) ViewBindings.findChildViewById(view, i);
        if (appCompatButton != null) {
            i = DrawableIds.stop_button;
            AppCompatButton appCompatButton2 = (AppCompatButton) ViewBindings.findChildViewById(view, i);
            if (appCompatButton2 != null) {
                i = DrawableIds.enable_check_box;
                CheckBox checkBox = (CheckBox) ViewBindings.findChildViewById(view, i);
                if (checkBox != null) {
                    i = DrawableIds.camera_status_text;
                    TextView textView = (TextView) ViewBindings.findChildViewById(view, i);
                    if (textView != null) {
                        i = DrawableIds.attach_btn;
                        ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, i);
                        if (imageView != null) {
                            i = DrawableIds.input_one;
                            EditText editText = (EditText) ViewBindings.findChildViewById(view, i);
                            if (editText != null) {
                                // Found by ID like the others; because the search covers all
                                // descendants, views inside this scroll view or the inner layout
                                // are still reachable directly from the root.
                                i = DrawableIds.scroll_view;
                                ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(view, i);
                                if (scrollView != null) {
                                    i = DrawableIds.input_two;
                                    EditText editText2 = (EditText) ViewBindings.findChildViewById(view, i);
                                    if (editText2 != null) {
                                        i = DrawableIds.input_three;
                                        EditText editText3 = (EditText) ViewBindings.findChildViewById(view, i);
                                        if (editText3 != null) {
                                            i = DrawableIds.overlay_image;
                                            ImageView imageView2 = (ImageView) ViewBindings.findChildViewById(view, i);
                                            if (imageView2 != null) {
                                                i = DrawableIds.inner_layout;
                                                ConstraintLayout constraintLayout = (ConstraintLayout) ViewBindings.findChildViewById(view, i);
                                                if (constraintLayout != null) {
                                                    i = DrawableIds.camera_icon;
                                                    ImageView imageView3 = (ImageView) ViewBindings.findChildViewById(view, i);
                                                    if (imageView3 != null) {
                                                        i = DrawableIds.preview_view;
                                                        // If the layout puts a different widget under
                                                        // preview_view, the cast fails here before any later
                                                        // ID is searched.
                                                        PreviewView previewView = (PreviewView) ViewBindings.findChildViewById(view, i);
                                                        if (previewView != null) {
                                                            i = DrawableIds.capture_button;
                                                            AppCompatButton appCompatButton3 = (AppCompatButton) ViewBindings.findChildViewById(view, i);
                                                            if (appCompatButton3 != null) {
                                                                i = DrawableIds.switch_button;
                                                                AppCompatButton appCompatButton4 = (AppCompatButton) ViewBindings.findChildViewById(view, i);
                                                                if (appCompatButton4 != null) {
                                                                    i = DrawableIds.flash_check_box;
                                                                    CheckBox checkBox2 = (CheckBox) ViewBindings.findChildViewById(view, i);
                                                                    if (checkBox2 != null) {
                                                                        i = DrawableIds.help_text;
                                                                        TextView textView2 = (TextView) ViewBindings.findChildViewById(view, i);
                                                                        if (textView2 != null) {
                                                                            i = DrawableIds.footer_label;
                                                                            TextView textView3 = (TextView) ViewBindings.findChildViewById(view, i);
                                                                            if (textView3 != null) {
                                                                                // Argument order must match the constructor exactly.
                                                                                // Several arguments share a type: four buttons,
                                                                                // three EditTexts, three ImageViews, three TextViews
                                                                                // and two CheckBoxes. Swapping two of the same type
                                                                                // would still compile but bind each field to the
                                                                                // wrong widget.
                                                                                return new CameraFormBinding((ConstraintLayout) view, appCompatButton, appCompatButton2, checkBox, textView, imageView, editText, scrollView, editText2, editText3, imageView2, constraintLayout, imageView3, previewView, appCompatButton3, appCompatButton4, checkBox2, textView2, textView3);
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
        // For example, if only flash_check_box is absent, the fifteen earlier lookups succeed, i
        // ends as flash_check_box, and the message carries that name in the package:type/entry
        // form returned by getResourceName.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
