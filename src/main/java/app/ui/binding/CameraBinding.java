/*
 * Collects typed references to the thirty-one child views of the camera layout and to its
 * ConstraintLayout root, so callers reach each view through a final public field instead of
 * looking ids up again. inflate builds the tree from LayoutIds.camera, optionally adds it to the
 * parent, and passes the root to bind; bind can also take a tree inflated elsewhere. bind resolves
 * each id in a fixed order and feeds the results to the private constructor by position, so an
 * instance exists only when every view was found. After construction the object holds references
 * and does no further work.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.imageview.ShapeableImageView;

import app.res.LayoutIds;
import res.ViewIds;

public final class CameraBinding {
    /**
     * The view given to bind, cast to ConstraintLayout; reachable only through getRoot, unlike the
     * public child fields.
     */
    private final ConstraintLayout root;

    public final MaterialButton button;

    public final LinearLayout breathDots;

    public final MaterialCardView cardAuthCard;

    public final EditText cardIdReader;

    /**
     * Bound from ViewIds.cameraTextView; layout1 below comes from ViewIds.cameraSecondLayout.
     */
    public final TextView textView;

    public final LinearLayout layout1;

    public final MaterialButtonToggleGroup directionToggle;

    public final MaterialButton secondaryButton;

    /**
     * Filled from the constructor parameter infoCardView, which bind fills from
     * ViewIds.noAuthCard.
     */
    public final MaterialCardView noAuthCard;

    public final TextView infoTextView;

    public final MaterialButton tertiaryButton;

    public final TextView statusTextView;

    public final ConstraintLayout idleOverlay;

    public final TextView captionTextView;

    public final ImageView imageView;

    public final ConstraintLayout controlsLayout;

    /**
     * Filled from the constructor parameter previewCardView; the lookup id is
     * ViewIds.recognitionLayout.
     */
    public final MaterialCardView recognitionLayout;

    /**
     * Filled from the parameter thumbnailCardView, looked up with ViewIds.notifyBlock.
     */
    public final MaterialCardView notifyBlock;

    public final ShapeableImageView thumbnailImageView;

    public final TextView labelTextView;

    /**
     * Looked up with ViewIds.previewView, the same id CameraProgressBinding uses for its own
     * preview; each binding searches only under its own root.
     */
    public final PreviewView previewView;

    /**
     * Filled from the parameter hintTextView, looked up with ViewIds.scoreTextView.
     */
    public final TextView scoreTextView;

    public final ConstraintLayout footerLayout;

    public final Chip chip;

    public final MaterialButton actionButton;

    /**
     * Filled from the parameter badgeCardView, looked up with ViewIds.syncCard.
     */
    public final MaterialCardView syncCard;

    public final TextView badgeTextView;

    public final MaterialButton closeButton;

    /**
     * Filled from the parameter closeCardView, looked up with ViewIds.errorBlock.
     */
    public final MaterialCardView errorBlock;

    public final TextView closeTextView;

    public final ImageView breathIcon;

    /**
     * Only bind calls this, after every lookup succeeded, so no argument is null. Arguments match
     * by position and several parameter names differ from the fields they fill, so adding or
     * moving a view means changing this list, the assignments below and the call in bind together.
     */
    private CameraBinding(ConstraintLayout root, MaterialButton button, LinearLayout layout,
            MaterialCardView cardView, EditText editText, TextView textView, LinearLayout layout1,
            MaterialButtonToggleGroup toggleGroup, MaterialButton secondaryButton,
            MaterialCardView infoCardView, TextView infoTextView, MaterialButton tertiaryButton,
            TextView statusTextView, ConstraintLayout overlayLayout, TextView captionTextView,
            ImageView imageView, ConstraintLayout controlsLayout, MaterialCardView previewCardView,
            MaterialCardView thumbnailCardView, ShapeableImageView thumbnailImageView,
            TextView labelTextView, PreviewView previewView, TextView hintTextView,
            ConstraintLayout footerLayout, Chip chip, MaterialButton actionButton,
            MaterialCardView badgeCardView, TextView badgeTextView, MaterialButton closeButton,
            MaterialCardView closeCardView, TextView closeTextView, ImageView breathIcon) {
        this.root = root;
        this.button = button;
        this.breathDots = layout;
        this.cardAuthCard = cardView;
        this.cardIdReader = editText;
        this.textView = textView;
        this.layout1 = layout1;
        this.directionToggle = toggleGroup;
        this.secondaryButton = secondaryButton;
        this.noAuthCard = infoCardView;
        this.infoTextView = infoTextView;
        this.tertiaryButton = tertiaryButton;
        this.statusTextView = statusTextView;
        this.idleOverlay = overlayLayout;
        this.captionTextView = captionTextView;
        this.imageView = imageView;
        this.controlsLayout = controlsLayout;
        this.recognitionLayout = previewCardView;
        this.notifyBlock = thumbnailCardView;
        this.thumbnailImageView = thumbnailImageView;
        this.labelTextView = labelTextView;
        this.previewView = previewView;
        this.scoreTextView = hintTextView;
        this.footerLayout = footerLayout;
        this.chip = chip;
        this.actionButton = actionButton;
        this.syncCard = badgeCardView;
        this.badgeTextView = badgeTextView;
        this.closeButton = closeButton;
        this.errorBlock = closeCardView;
        this.closeTextView = closeTextView;
        this.breathIcon = breathIcon;
    }

    /**
     * Returns the same object bind received, so after an inflate call it is the view that was
     * added to the parent.
     */
    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * Inflates with attachToRoot false even when attaching, so LayoutInflater returns the layout's
     * own root rather than parent, which is what bind needs to cast; a non-null parent still
     * supplies layout params during inflation.
     */
    public static CameraBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutIds.camera, parent, false);
        // When attachToParent is true, parent must be non-null or addView throws
        // NullPointerException.
        if (attachToParent) {
            // Attaching happens before bind, so if bind then throws for a missing view the unbound
            // tree stays in parent.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each of the thirty-one required views by id, in a fixed order, and stops at the first
     * one missing. A view whose id matches but whose class differs from the field type fails with
     * ClassCastException at the assignment, not with the missing-view error.
     */
    public static CameraBinding bind(View rootView) {
        // A failed lookup breaks out with the id of the missing view.
        int id;
        // Each found view falls through to the next lookup and only the return leaves the block
        // normally, so the lines after it run only on a failure. With several views absent, only
        // the first in this order is reported: if both chip and breathIcon are missing, the
        // message names the cameraChip id.
        missingId: {
            // findChildViewById searches the children of rootView, never rootView itself, and
            // returns null when rootView is not a ViewGroup; such a root therefore fails at this
            // first lookup and is reported as cameraButton.
            id = ViewIds.cameraButton;
            MaterialButton button = ViewBindings.findChildViewById(rootView, id);
            if (button == null) {
                break missingId;
            }

            id = ViewIds.breathDots;
            LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
            if (layout == null) {
                break missingId;
            }

            id = ViewIds.cardAuthCard;
            MaterialCardView cardView = ViewBindings.findChildViewById(rootView, id);
            if (cardView == null) {
                break missingId;
            }

            id = ViewIds.cardIdReader;
            EditText editText = ViewBindings.findChildViewById(rootView, id);
            if (editText == null) {
                break missingId;
            }

            id = ViewIds.cameraTextView;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            id = ViewIds.cameraSecondLayout;
            LinearLayout layout1 = ViewBindings.findChildViewById(rootView, id);
            if (layout1 == null) {
                break missingId;
            }

            id = ViewIds.directionToggle;
            MaterialButtonToggleGroup toggleGroup = ViewBindings.findChildViewById(rootView, id);
            if (toggleGroup == null) {
                break missingId;
            }

            id = ViewIds.cameraSecondaryButton;
            MaterialButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
            if (secondaryButton == null) {
                break missingId;
            }

            id = ViewIds.noAuthCard;
            MaterialCardView infoCardView = ViewBindings.findChildViewById(rootView, id);
            if (infoCardView == null) {
                break missingId;
            }

            id = ViewIds.cameraInfoTextView;
            TextView infoTextView = ViewBindings.findChildViewById(rootView, id);
            if (infoTextView == null) {
                break missingId;
            }

            id = ViewIds.cameraTertiaryButton;
            MaterialButton tertiaryButton = ViewBindings.findChildViewById(rootView, id);
            if (tertiaryButton == null) {
                break missingId;
            }

            id = ViewIds.cameraStatusTextView;
            TextView statusTextView = ViewBindings.findChildViewById(rootView, id);
            if (statusTextView == null) {
                break missingId;
            }

            id = ViewIds.idleOverlay;
            ConstraintLayout overlayLayout = ViewBindings.findChildViewById(rootView, id);
            if (overlayLayout == null) {
                break missingId;
            }

            id = ViewIds.cameraCaptionTextView;
            TextView captionTextView = ViewBindings.findChildViewById(rootView, id);
            if (captionTextView == null) {
                break missingId;
            }

            id = ViewIds.cameraImageView;
            ImageView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            id = ViewIds.cameraControlsLayout;
            ConstraintLayout controlsLayout = ViewBindings.findChildViewById(rootView, id);
            if (controlsLayout == null) {
                break missingId;
            }

            id = ViewIds.recognitionLayout;
            MaterialCardView previewCardView = ViewBindings.findChildViewById(rootView, id);
            if (previewCardView == null) {
                break missingId;
            }

            id = ViewIds.notifyBlock;
            MaterialCardView thumbnailCardView = ViewBindings.findChildViewById(rootView, id);
            if (thumbnailCardView == null) {
                break missingId;
            }

            id = ViewIds.cameraThumbnailImageView;
            ShapeableImageView thumbnailImageView = ViewBindings.findChildViewById(rootView, id);
            if (thumbnailImageView == null) {
                break missingId;
            }

            id = ViewIds.cameraLabelTextView;
            TextView labelTextView = ViewBindings.findChildViewById(rootView, id);
            if (labelTextView == null) {
                break missingId;
            }

            // If rootView has more than one descendant with this id, findChildViewById returns the
            // one under the earliest child of rootView.
            id = ViewIds.previewView;
            PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
            if (previewView == null) {
                break missingId;
            }

            id = ViewIds.scoreTextView;
            TextView hintTextView = ViewBindings.findChildViewById(rootView, id);
            if (hintTextView == null) {
                break missingId;
            }

            id = ViewIds.cameraFooterLayout;
            ConstraintLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
            if (footerLayout == null) {
                break missingId;
            }

            id = ViewIds.cameraChip;
            Chip chip = ViewBindings.findChildViewById(rootView, id);
            if (chip == null) {
                break missingId;
            }

            id = ViewIds.cameraActionButton;
            MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = ViewIds.syncCard;
            MaterialCardView badgeCardView = ViewBindings.findChildViewById(rootView, id);
            if (badgeCardView == null) {
                break missingId;
            }

            id = ViewIds.cameraBadgeTextView;
            TextView badgeTextView = ViewBindings.findChildViewById(rootView, id);
            if (badgeTextView == null) {
                break missingId;
            }

            id = ViewIds.cameraCloseButton;
            MaterialButton closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            id = ViewIds.errorBlock;
            MaterialCardView closeCardView = ViewBindings.findChildViewById(rootView, id);
            if (closeCardView == null) {
                break missingId;
            }

            id = ViewIds.cameraCloseTextView;
            TextView closeTextView = ViewBindings.findChildViewById(rootView, id);
            if (closeTextView == null) {
                break missingId;
            }

            // The last required view; once it is found every local above is non-null.
            id = ViewIds.breathIcon;
            ImageView breathIcon = ViewBindings.findChildViewById(rootView, id);
            if (breathIcon == null) {
                break missingId;
            }

            // The cast throws ClassCastException if rootView is a ViewGroup other than
            // ConstraintLayout, and only after all thirty-one lookups passed. Many neighbouring
            // arguments share a type, so a swap such as secondaryButton with tertiaryButton would
            // compile and bind the wrong views.
            return new CameraBinding((ConstraintLayout) rootView, button, layout, cardView, editText,
                    textView, layout1, toggleGroup, secondaryButton, infoCardView, infoTextView,
                    tertiaryButton, statusTextView, overlayLayout, captionTextView, imageView,
                    controlsLayout, previewCardView, thumbnailCardView, thumbnailImageView,
                    labelTextView, previewView, hintTextView, footerLayout, chip, actionButton,
                    badgeCardView, badgeTextView, closeButton, closeCardView, closeTextView, breathIcon);
        }
        // getResourceName turns the int id into the package:type/entry form for the message, and
        // throws Resources.NotFoundException instead if the id is unknown to these resources.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown rather than returning null, so callers never get a partly bound instance.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
