/*
 * Wraps an inflated camera-controls view tree in an object whose final fields point straight at
 * its preview, overlay, toggle group, two buttons, three labels and two nested layouts. Callers
 * either inflate the layout through inflate, which passes the new root to bind, or hand an
 * existing root to bind directly. bind looks up each child by id in a fixed order and constructs
 * the binding only when every lookup succeeds. The first missing view stops the chain and is
 * reported by its resource name in a NullPointerException.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import androidx.viewbinding.ViewBindings;
import app.res.DrawableIds;
import app.res.LayoutIds;

public final class CameraControlsBinding {
    /**
     * Kept private and reached only through getRoot, unlike the public child fields; it is the
     * same object bind received, cast to ConstraintLayout.
     */
    private final ConstraintLayout rootView;
    public final ConstraintLayout controlsLayout, footerLayout;
    public final MaterialButton firstButton, secondButton;
    public final MaterialButtonToggleGroup skudDirLayout;
    public final ImageView previewOverlay;
    public final PreviewView cameraPreview;
    public final TextView hintText, statusText, titleText;

    /**
     * Private, so instances come only from bind, which has already checked every argument for
     * null. The parameters are positional and several share a type (three TextViews, two
     * ConstraintLayouts, two MaterialButtons). Reordering them here without changing the call in
     * bind still compiles but wires fields to the wrong views.
     */
    private CameraControlsBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButtonToggleGroup skudDirLayout,
                                      @NonNull MaterialButton firstButton, @NonNull MaterialButton secondButton,
                                      @NonNull ImageView previewOverlay, @NonNull PreviewView cameraPreview,
                                      @NonNull ConstraintLayout controlsLayout, @NonNull TextView titleText,
                                      @NonNull ConstraintLayout footerLayout, @NonNull TextView statusText,
                                      @NonNull TextView hintText) {
        this.rootView = rootView;
        this.skudDirLayout = skudDirLayout;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.previewOverlay = previewOverlay;
        this.cameraPreview = cameraPreview;
        this.controlsLayout = controlsLayout;
        this.titleText = titleText;
        this.footerLayout = footerLayout;
        this.statusText = statusText;
        this.hintText = hintText;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CameraControlsBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is given to the inflater with attachToRoot false, which lets the inflater build
        // layout params from parent without adding the view. Attaching, when requested, is the
        // separate addView call, so the view is added at most once, and a caller passing true must
        // also pass a parent.
        View root = inflater.inflate(LayoutIds.camera_controls, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CameraControlsBinding bind(@NonNull View rootView) {
        // id is overwritten just before each lookup, so when a lookup returns null and control
        // drops out of the nested ifs, id still names that view. For example, if only the second
        // button is absent, the message is built from DrawableIds.second_button. findChildViewById
        // searches beneath rootView, not rootView itself. Its result is cast to the declared local
        // type, so a view of the wrong class fails with ClassCastException instead of this
        // message.
        int id = DrawableIds.skud_dir_layout;
        MaterialButtonToggleGroup modeToggleGroup = ViewBindings.findChildViewById(rootView, id);
        if (modeToggleGroup != null) {
            id = DrawableIds.first_button;
            MaterialButton firstButton = ViewBindings.findChildViewById(rootView, id);
            if (firstButton != null) {
                id = DrawableIds.second_button;
                MaterialButton secondButton = ViewBindings.findChildViewById(rootView, id);
                if (secondButton != null) {
                    id = DrawableIds.preview_overlay;
                    ImageView previewOverlay = ViewBindings.findChildViewById(rootView, id);
                    if (previewOverlay != null) {
                        id = DrawableIds.camera_preview;
                        PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
                        if (cameraPreview != null) {
                            id = DrawableIds.controls_layout;
                            ConstraintLayout controlsLayout = ViewBindings.findChildViewById(rootView, id);
                            if (controlsLayout != null) {
                                id = DrawableIds.controls_title_text;
                                TextView titleText = ViewBindings.findChildViewById(rootView, id);
                                if (titleText != null) {
                                    id = DrawableIds.controls_footer_layout;
                                    ConstraintLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
                                    if (footerLayout != null) {
                                        id = DrawableIds.controls_status_text;
                                        TextView statusText = ViewBindings.findChildViewById(rootView, id);
                                        if (statusText != null) {
                                            id = DrawableIds.controls_hint_text;
                                            TextView hintText = ViewBindings.findChildViewById(rootView, id);
                                            if (hintText != null) {
                                                // The root cast runs only after all ten children are
                                                // found, so a missing child is reported before a
                                                // root that is not a ConstraintLayout can raise
                                                // ClassCastException.
                                                return new CameraControlsBinding((ConstraintLayout) rootView,
                                                        modeToggleGroup, firstButton, secondButton, previewOverlay, cameraPreview,
                                                        controlsLayout, titleText, footerLayout, statusText, hintText);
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

        // Reached only when some lookup returned null. getResourceName turns the numeric id back
        // into its package:type/name form so the message names the absent view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
