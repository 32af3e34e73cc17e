/*
 * Gives typed, final references to the twenty-two child views of the LayoutIds.scanResult layout
 * plus its ConstraintLayout root. Both inflate overloads end in bind. bind looks up each child by
 * its ViewIds constant in a fixed order and either builds the binding or throws a
 * NullPointerException naming the first ID it could not find. Callers get the root back through
 * getRootView.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import app.res.LayoutIds;
import res.ViewIds;

public final class ScanResultBinding {
  /**
   * The view passed to bind, cast to ConstraintLayout and returned unchanged by getRootView.
   */
  private final ConstraintLayout rootView;

  public final LinearLayout actionRow;

  public final ImageView badgeImage;

  public final LinearLayout buttonRow;

  /**
   * ChipEditorBinding binds a view under the same ViewIds.cameraPreview constant.
   */
  public final PreviewView cameraPreview;

  public final TextView captionText;

  public final Button cancelButton;

  public final Button confirmButton;

  public final TextView detailText;

  public final MaterialCardView firstCard;

  public final TextView footerTextFour;

  public final TextView footerTextOne;

  public final TextView footerTextThree;

  public final TextView footerTextTwo;

  public final TextView labelText;

  public final ConstraintLayout progressContainer;

  public final LinearProgressIndicator progressIndicator;

  /**
   * Uses the same ViewIds.progressText constant that ChipEditorBinding binds as inputLabel.
   */
  public final TextView progressText;

  public final MaterialCardView secondCard;

  public final ImageView thumbnailImage;

  public final MaterialCardView thirdCard;

  /**
   * Looked up under ViewIds.scanTitleText rather than an ID named titleText.
   */
  public final TextView titleText;

  /**
   * Typed as ShapeableImageView, so a view of another class under ViewIds.avatarImage fails with
   * ClassCastException when bind assigns it.
   */
  public final ShapeableImageView avatarImage;

  /**
   * Only bind calls this, once every lookup has returned a non-null view. Parameters follow the
   * lookup order in bind, and each one is stored in the field of the same name.
   */
  private ScanResultBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final TextView labelText, @NonNull final LinearLayout actionRow,
      @NonNull final ConstraintLayout progressContainer,
      @NonNull final LinearProgressIndicator progressIndicator,
      @NonNull final TextView progressText, @NonNull final Button cancelButton,
      @NonNull final TextView titleText, @NonNull final ShapeableImageView avatarImage,
      @NonNull final ImageView badgeImage, @NonNull final PreviewView cameraPreview,
      @NonNull final MaterialCardView firstCard, @NonNull final MaterialCardView secondCard,
      @NonNull final TextView captionText, @NonNull final MaterialCardView thirdCard,
      @NonNull final ImageView thumbnailImage, @NonNull final TextView detailText,
      @NonNull final Button confirmButton, @NonNull final LinearLayout buttonRow,
      @NonNull final TextView footerTextOne, @NonNull final TextView footerTextTwo,
      @NonNull final TextView footerTextThree, @NonNull final TextView footerTextFour) {
    this.rootView = rootView;
    this.labelText = labelText;
    this.actionRow = actionRow;
    this.progressContainer = progressContainer;
    this.progressIndicator = progressIndicator;
    this.progressText = progressText;
    this.cancelButton = cancelButton;
    this.titleText = titleText;
    this.avatarImage = avatarImage;
    this.badgeImage = badgeImage;
    this.cameraPreview = cameraPreview;
    this.firstCard = firstCard;
    this.secondCard = secondCard;
    this.captionText = captionText;
    this.thirdCard = thirdCard;
    this.thumbnailImage = thumbnailImage;
    this.detailText = detailText;
    this.confirmButton = confirmButton;
    this.buttonRow = buttonRow;
    this.footerTextOne = footerTextOne;
    this.footerTextTwo = footerTextTwo;
    this.footerTextThree = footerTextThree;
    this.footerTextFour = footerTextFour;
  }

  /**
   * Returns the stored root; it is the view bind received, not a new object.
   */
  @NonNull
  public ConstraintLayout getRootView() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so layout parameters declared on the layout's root
   * are dropped and the caller must add the view to a container itself.
   */
  @NonNull
  public static ScanResultBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Like the overload above, but a non-null parent supplies layout parameters. attachToParent with
   * a null parent ends in addView being called on null.
   */
  @NonNull
  public static ScanResultBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // attachToRoot false makes inflate return the layout's own root, which bind requires, rather
    // than parent.
    final View root = inflater.inflate(LayoutIds.scanResult, parent, false);
    if (attachToParent) {
      // Attached only after inflation, so the value handed to bind stays the layout root.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree with these IDs under a ConstraintLayout root, whether inflate built it
   * or not. Returns a binding with every field set, or throws; it never returns null or a partial
   * binding.
   */
  @NonNull
  public static ScanResultBinding bind(@NonNull final View rootView) {
    // Each missing child view breaks out of the block so that its ID can be reported.
    int id;
    // Normal completion of this block is a return, so the statements after it run only after a
    // break, with id naming the view that was absent.
    missingId: {
      // The order of these lookups decides which ID is reported when more than one view is absent.
      id = ViewIds.labelText;
      final TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = ViewIds.actionRow;
      final LinearLayout actionRow = ViewBindings.findChildViewById(rootView, id);
      if (actionRow == null) {
        break missingId;
      }

      id = ViewIds.progressContainer;
      final ConstraintLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = ViewIds.progressIndicator;
      final LinearProgressIndicator progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = ViewIds.progressText;
      final TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = ViewIds.cancelButton;
      final Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      // Stored as titleText; the ID constant is scanTitleText.
      id = ViewIds.scanTitleText;
      final TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ViewIds.avatarImage;
      final ShapeableImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = ViewIds.badgeImage;
      final ImageView badgeImage = ViewBindings.findChildViewById(rootView, id);
      if (badgeImage == null) {
        break missingId;
      }

      id = ViewIds.cameraPreview;
      final PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = ViewIds.firstCard;
      final MaterialCardView firstCard = ViewBindings.findChildViewById(rootView, id);
      if (firstCard == null) {
        break missingId;
      }

      id = ViewIds.secondCard;
      final MaterialCardView secondCard = ViewBindings.findChildViewById(rootView, id);
      if (secondCard == null) {
        break missingId;
      }

      id = ViewIds.captionText;
      final TextView captionText = ViewBindings.findChildViewById(rootView, id);
      if (captionText == null) {
        break missingId;
      }

      id = ViewIds.thirdCard;
      final MaterialCardView thirdCard = ViewBindings.findChildViewById(rootView, id);
      if (thirdCard == null) {
        break missingId;
      }

      id = ViewIds.thumbnailImage;
      final ImageView thumbnailImage = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailImage == null) {
        break missingId;
      }

      id = ViewIds.detailText;
      final TextView detailText = ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      id = ViewIds.confirmButton;
      final Button confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = ViewIds.buttonRow;
      final LinearLayout buttonRow = ViewBindings.findChildViewById(rootView, id);
      if (buttonRow == null) {
        break missingId;
      }

      id = ViewIds.footerTextOne;
      final TextView footerTextOne = ViewBindings.findChildViewById(rootView, id);
      if (footerTextOne == null) {
        break missingId;
      }

      id = ViewIds.footerTextTwo;
      final TextView footerTextTwo = ViewBindings.findChildViewById(rootView, id);
      if (footerTextTwo == null) {
        break missingId;
      }

      id = ViewIds.footerTextThree;
      final TextView footerTextThree = ViewBindings.findChildViewById(rootView, id);
      if (footerTextThree == null) {
        break missingId;
      }

      id = ViewIds.footerTextFour;
      final TextView footerTextFour = ViewBindings.findChildViewById(rootView, id);
      if (footerTextFour == null) {
        break missingId;
      }

      // Reached only when all twenty-two lookups succeeded. The cast throws ClassCastException if
      // the root is not a ConstraintLayout, and the arguments follow the lookup order.
      return new ScanResultBinding((ConstraintLayout) rootView, labelText, actionRow, progressContainer, progressIndicator, progressText, cancelButton, titleText, avatarImage, badgeImage, cameraPreview, firstCard, secondCard, captionText, thirdCard, thumbnailImage, detailText, confirmButton, buttonRow, footerTextOne, footerTextTwo, footerTextThree, footerTextFour);
    }
    // getResourceName turns the integer id into its package, type and entry name, so the message
    // names the view rather than a number.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
