/*
 * Connects the tonometer_screen layout to a holder of seventeen typed view references. inflate
 * builds the view tree without attaching it, optionally adds it to the parent, and passes the root
 * to bind. bind is also the entry point for a tree inflated elsewhere. It resolves sixteen child
 * IDs one by one through nested null checks and calls the private constructor only in the
 * innermost branch, so a holder never exists with a missing view. Any missing ID leaves the
 * labeled block and becomes a NullPointerException carrying that ID's resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import androidx.viewbinding.ViewBindings;
import app.res.DrawableIds;
import app.res.LayoutIds;

/**
 * Holds typed references to the seventeen views of the tonometer_screen layout. All of them are
 * required, and every field is set once in the constructor.
 */
public final class TonometerScreenBinding {
    /**
     * This is the view passed to bind, kept private and exposed through getRoot. The other fields
     * are public and final, so callers read them directly but cannot replace them.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView backImage;

    @NonNull
    public final MaterialCardView previewCard;

    @NonNull
    public final ImageView monitorHeartImage;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final PreviewView previewView;

    /**
     * progressMain and progressSecondary are two distinct indicators with separate IDs, and bind
     * requires both, in that order.
     */
    @NonNull
    public final CircularProgressIndicator progressMain;

    @NonNull
    public final CircularProgressIndicator progressSecondary;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final MaterialButton captureButton;

    /**
     * stateStart, stateMeasuring and stateResult are three separate containers, each found by its
     * own ID. Nothing in this class shows or hides them, so which one is visible is left to the
     * code holding the binding.
     */
    @NonNull
    public final LinearLayout stateStart;

    @NonNull
    public final LinearLayout stateMeasuring;

    @NonNull
    public final LinearLayout stateResult;

    @NonNull
    public final MaterialButton switchButton;

    @NonNull
    public final ConstraintLayout timerLayout;

    @NonNull
    public final TextView hintText;

    @NonNull
    public final TextView footerText;

    /**
     * Private, so the only way to get an instance is bind, which passes each argument only after
     * its lookup returned non-null. The parameter order matches the lookup order in bind.
     */
    private TonometerScreenBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull ImageView backImage,
            @NonNull MaterialCardView previewCard,
            @NonNull ImageView monitorHeartImage,
            @NonNull TextView titleText,
            @NonNull PreviewView previewView,
            @NonNull CircularProgressIndicator progressMain,
            @NonNull CircularProgressIndicator progressSecondary,
            @NonNull TextView statusText,
            @NonNull MaterialButton captureButton,
            @NonNull LinearLayout stateStart,
            @NonNull LinearLayout stateMeasuring,
            @NonNull LinearLayout stateResult,
            @NonNull MaterialButton switchButton,
            @NonNull ConstraintLayout timerLayout,
            @NonNull TextView hintText,
            @NonNull TextView footerText) {
        this.rootView = rootView;
        this.backImage = backImage;
        this.previewCard = previewCard;
        this.monitorHeartImage = monitorHeartImage;
        this.titleText = titleText;
        this.previewView = previewView;
        this.progressMain = progressMain;
        this.progressSecondary = progressSecondary;
        this.statusText = statusText;
        this.captureButton = captureButton;
        this.stateStart = stateStart;
        this.stateMeasuring = stateMeasuring;
        this.stateResult = stateResult;
        this.switchButton = switchButton;
        this.timerLayout = timerLayout;
        this.hintText = hintText;
        this.footerText = footerText;
    }

    /**
     * Always the same object that was given to bind, after its cast to ConstraintLayout, so the
     * caller gets the whole layout and not just one of its children.
     */
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Returns a binding whose root is the new view and not the parent, whether or not it was
     * attached. Errors in the layout itself surface from inflater.inflate before any lookup runs.
     */
    @NonNull
    public static TonometerScreenBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates detached and adds the view afterwards, so bind always runs on the inflated
        // root. When parent is given, it is used for layout params only.
        View root = inflater.inflate(LayoutIds.tonometer_screen, parent, false);
        if (attachToParent) {
            // A true attachToParent with a null parent throws a NullPointerException here.
            parent.addView(root);
        }
        // bind runs after addView, so when attaching, the views are already in the parent's
        // hierarchy when the binding is built. If an ID is missing, bind still throws, and the
        // root stays attached to parent.
        return bind(root);
    }

    @NonNull
    public static TonometerScreenBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup. After a null result, it still names the view that
        // failed, and the throw below reports it.
        int id;
        missingId:
        {
            // The lookups run in a fixed order, and the first null stops the chain. If several
            // views are missing, only the first one in this order is reported.
            id = DrawableIds.back_image;
            // The cast on each lookup turns a view of the wrong class under a known ID into a
            // ClassCastException at that line, not into a missing-view report. The first check
            // here is back_image.
            ImageView backImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (backImage != null) {
                id = DrawableIds.preview_card;
                // Each view that is found opens one more nesting level. A null at any level skips
                // all deeper levels and falls through to the break after the outermost if.
                MaterialCardView previewCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
                if (previewCard != null) {
                    id = DrawableIds.monitor_heart_image;
                    ImageView monitorHeartImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
                    if (monitorHeartImage != null) {
                        // The field is named titleText, but the ID it is found by is
                        // camera_title_text, so a search of the layout for the field name will not
                        // find this view.
                        id = DrawableIds.camera_title_text;
                        TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (titleText != null) {
                            // The preview_view ID is also looked up by FormScreenBinding. Renaming
                            // it in one layout means checking the other.
                            id = DrawableIds.preview_view;
                            PreviewView previewView = (PreviewView) ViewBindings.findChildViewById(rootView, id);
                            if (previewView != null) {
                                id = DrawableIds.progress_main;
                                // Example: if progress_main is absent, id now holds
                                // DrawableIds.progress_main, and progressSecondary and everything
                                // after it are never looked up. The exception names progress_main
                                // even if later views are also missing.
                                CircularProgressIndicator progressMain = (CircularProgressIndicator) ViewBindings.findChildViewById(rootView, id);
                                if (progressMain != null) {
                                    id = DrawableIds.progress_secondary;
                                    CircularProgressIndicator progressSecondary = (CircularProgressIndicator) ViewBindings.findChildViewById(rootView, id);
                                    if (progressSecondary != null) {
                                        id = DrawableIds.status_text;
                                        TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (statusText != null) {
                                            id = DrawableIds.capture_button;
                                            MaterialButton captureButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                                            if (captureButton != null) {
                                                id = DrawableIds.state_start;
                                                // All three state containers must be in the tree
                                                // when bind runs. Gone or invisible views are still
                                                // found by ID, so their visibility does not affect
                                                // these checks.
                                                LinearLayout stateStart = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                if (stateStart != null) {
                                                    id = DrawableIds.state_measuring;
                                                    LinearLayout stateMeasuring = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                    if (stateMeasuring != null) {
                                                        id = DrawableIds.state_result;
                                                        LinearLayout stateResult = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                        if (stateResult != null) {
                                                            id = DrawableIds.switch_button;
                                                            MaterialButton switchButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                                                            if (switchButton != null) {
                                                                // timerLayout is a separate ConstraintLayout found
                                                                // by ID. It is distinct from the root, which is cast
                                                                // to ConstraintLayout below.
                                                                id = DrawableIds.timer_layout;
                                                                ConstraintLayout timerLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
                                                                if (timerLayout != null) {
                                                                    id = DrawableIds.hint_text;
                                                                    TextView hintText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                    if (hintText != null) {
                                                                        // This is the last lookup. Control reaches the
                                                                        // constructor call only when footerText is found,
                                                                        // and that field is filled from the ID
                                                                        // camera_footer_text.
                                                                        id = DrawableIds.camera_footer_text;
                                                                        TextView footerText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                        if (footerText != null) {
                                                                            // The root must itself be a ConstraintLayout, or
                                                                            // this cast throws a ClassCastException even though
                                                                            // every lookup succeeded.
                                                                            return new TonometerScreenBinding((ConstraintLayout) rootView, backImage,
                                                                                    previewCard, monitorHeartImage, titleText, previewView, progressMain,
                                                                                    progressSecondary, statusText, captureButton, stateStart, stateMeasuring,
                                                                                    stateResult, switchButton, timerLayout, hintText, footerText);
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
            // This break is reached only after a null lookup. The successful path has already
            // returned.
            break missingId;
        }
        // The resource name in the message comes from the last assigned id. If that ID has no
        // name, getResourceName throws instead.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
