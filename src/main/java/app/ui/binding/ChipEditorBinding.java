/*
 * Gives typed, final references to the views of the LayoutIds.chipEditor layout so callers reach
 * them through fields instead of repeated ID lookups. inflate builds the view tree and passes its
 * root to bind, and bind can also be called directly on a view inflated elsewhere. bind looks up
 * twenty-two children by ViewIds constants in a fixed order. It either hands them all to the
 * private constructor or throws a NullPointerException naming the first ID it could not find. The
 * root must be a ConstraintLayout, since bind casts it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;

import app.res.LayoutIds;
import res.ViewIds;

public final class ChipEditorBinding {
  /**
   * The view given to bind, cast to ConstraintLayout; getRoot returns this same reference.
   */
  private final ConstraintLayout rootView;

  /**
   * Holds the view found under ViewIds.syncCard, which the constructor receives as actionCard.
   */
  public final MaterialCardView syncCard;

  public final TextView actionTextOne;

  /**
   * Looked up under ViewIds.footerTextThree, not under an ID named after this field.
   */
  public final TextView actionTextTwo;

  public final PreviewView cameraPreview;

  public final TextView chipLabel;

  public final LinearLayout chipRow;

  public final Chip filterChip;

  /**
   * Holds the view found under ViewIds.noAuthCard, passed to the constructor as infoCard.
   */
  public final MaterialCardView noAuthCard;

  public final ConstraintLayout infoContainer;

  /**
   * Found under ViewIds.cardAuthLayout and passed to the constructor as inputContainer.
   */
  public final ConstraintLayout cardAuthLayout;

  /**
   * Found under ViewIds.cardIdReader and passed to the constructor as inputField.
   */
  public final EditText cardIdReader;

  /**
   * Looked up under ViewIds.progressText, the same constant ScanResultBinding uses for its
   * progressText field.
   */
  public final TextView inputLabel;

  public final MaterialCardView optionsCard;

  /**
   * Found under ViewIds.breathDots and passed to the constructor as optionsRow.
   */
  public final LinearLayout breathDots;

  /**
   * Found under ViewIds.idleOverlay and passed to the constructor as overlayCard.
   */
  public final MaterialCardView idleOverlay;

  public final ConstraintLayout overlayContainer;

  public final TextView overlayText;

  /**
   * Found under ViewIds.recognitionLayout and passed to the constructor as previewContainer.
   */
  public final ConstraintLayout recognitionLayout;

  public final ImageView previewImage;

  public final TextView previewLabel;

  public final MaterialButton primaryButton;

  public final MaterialButton secondaryButton;

  /**
   * Called only from bind, after every lookup has succeeded, so no argument is null. Several
   * parameters are named differently from the fields they fill, so match them by the assignments
   * below rather than by name.
   */
  private ChipEditorBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final MaterialCardView actionCard, @NonNull final TextView actionTextOne,
      @NonNull final TextView actionTextTwo, @NonNull final PreviewView cameraPreview,
      @NonNull final TextView chipLabel, @NonNull final LinearLayout chipRow,
      @NonNull final Chip filterChip, @NonNull final MaterialCardView infoCard,
      @NonNull final ConstraintLayout infoContainer, @NonNull final ConstraintLayout inputContainer,
      @NonNull final EditText inputField, @NonNull final TextView inputLabel,
      @NonNull final MaterialCardView optionsCard, @NonNull final LinearLayout optionsRow,
      @NonNull final MaterialCardView overlayCard, @NonNull final ConstraintLayout overlayContainer,
      @NonNull final TextView overlayText, @NonNull final ConstraintLayout previewContainer,
      @NonNull final ImageView previewImage, @NonNull final TextView previewLabel,
      @NonNull final MaterialButton primaryButton, @NonNull final MaterialButton secondaryButton) {
    this.rootView = rootView;
    this.syncCard = actionCard;
    this.actionTextOne = actionTextOne;
    this.actionTextTwo = actionTextTwo;
    this.cameraPreview = cameraPreview;
    this.chipLabel = chipLabel;
    this.chipRow = chipRow;
    this.filterChip = filterChip;
    this.noAuthCard = infoCard;
    this.infoContainer = infoContainer;
    this.cardAuthLayout = inputContainer;
    this.cardIdReader = inputField;
    this.inputLabel = inputLabel;
    this.optionsCard = optionsCard;
    this.breathDots = optionsRow;
    this.idleOverlay = overlayCard;
    this.overlayContainer = overlayContainer;
    this.overlayText = overlayText;
    this.recognitionLayout = previewContainer;
    this.previewImage = previewImage;
    this.previewLabel = previewLabel;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
  }

  /**
   * Returns the stored root, the same object bind received, not a copy.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Builds a new view tree from LayoutIds.chipEditor and binds it. parent may be null only when
   * attachToParent is false, because attaching calls parent.addView.
   */
  @NonNull
  public static ChipEditorBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater take layout parameters from parent
    // without attaching. It also makes inflate return the layout's own root rather than parent,
    // which is what bind needs.
    final View root = inflater.inflate(LayoutIds.chipEditor, parent, false);
    if (attachToParent) {
      // The root is added at the end of parent's children, keeping the layout parameters the
      // inflater generated from parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Wraps an existing view tree whose ConstraintLayout root contains these children. On success
   * every field is set. On the first absent child nothing is returned and a NullPointerException
   * names that child's ID resource.
   */
  @NonNull
  public static ChipEditorBinding bind(@NonNull final View rootView) {
    // Each missing child view breaks out of the block so that its ID can be reported.
    int id;
    // The block ends in a return, so control reaches the code after it only through a break, and
    // id then holds the constant of the view that was not found.
    missingId: {
      // Lookups run in this order, so when several views are absent only the earliest one here is
      // reported; reordering them changes which ID the error names.
      id = ViewIds.primaryButton;
      final MaterialButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = ViewIds.breathDots;
      final LinearLayout optionsRow = ViewBindings.findChildViewById(rootView, id);
      if (optionsRow == null) {
        break missingId;
      }

      id = ViewIds.optionsCard;
      final MaterialCardView optionsCard = ViewBindings.findChildViewById(rootView, id);
      if (optionsCard == null) {
        break missingId;
      }

      id = ViewIds.cardAuthLayout;
      final ConstraintLayout inputContainer = ViewBindings.findChildViewById(rootView, id);
      if (inputContainer == null) {
        break missingId;
      }

      id = ViewIds.cardIdReader;
      final EditText inputField = ViewBindings.findChildViewById(rootView, id);
      if (inputField == null) {
        break missingId;
      }

      // The result is stored as inputLabel, although the ID constant is progressText.
      id = ViewIds.progressText;
      final TextView inputLabel = ViewBindings.findChildViewById(rootView, id);
      if (inputLabel == null) {
        break missingId;
      }

      id = ViewIds.chipRow;
      final LinearLayout chipRow = ViewBindings.findChildViewById(rootView, id);
      if (chipRow == null) {
        break missingId;
      }

      id = ViewIds.chipLabel;
      final TextView chipLabel = ViewBindings.findChildViewById(rootView, id);
      if (chipLabel == null) {
        break missingId;
      }

      id = ViewIds.recognitionLayout;
      final ConstraintLayout previewContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewContainer == null) {
        break missingId;
      }

      id = ViewIds.previewLabel;
      final TextView previewLabel = ViewBindings.findChildViewById(rootView, id);
      if (previewLabel == null) {
        break missingId;
      }

      id = ViewIds.previewImage;
      final ImageView previewImage = ViewBindings.findChildViewById(rootView, id);
      if (previewImage == null) {
        break missingId;
      }

      id = ViewIds.overlayContainer;
      final ConstraintLayout overlayContainer = ViewBindings.findChildViewById(rootView, id);
      if (overlayContainer == null) {
        break missingId;
      }

      id = ViewIds.idleOverlay;
      final MaterialCardView overlayCard = ViewBindings.findChildViewById(rootView, id);
      if (overlayCard == null) {
        break missingId;
      }

      id = ViewIds.cameraPreview;
      final PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = ViewIds.overlayText;
      final TextView overlayText = ViewBindings.findChildViewById(rootView, id);
      if (overlayText == null) {
        break missingId;
      }

      id = ViewIds.noAuthCard;
      final MaterialCardView infoCard = ViewBindings.findChildViewById(rootView, id);
      if (infoCard == null) {
        break missingId;
      }

      id = ViewIds.infoContainer;
      final ConstraintLayout infoContainer = ViewBindings.findChildViewById(rootView, id);
      if (infoContainer == null) {
        break missingId;
      }

      id = ViewIds.filterChip;
      final Chip filterChip = ViewBindings.findChildViewById(rootView, id);
      if (filterChip == null) {
        break missingId;
      }

      id = ViewIds.secondaryButton;
      final MaterialButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = ViewIds.syncCard;
      final MaterialCardView actionCard = ViewBindings.findChildViewById(rootView, id);
      if (actionCard == null) {
        break missingId;
      }

      id = ViewIds.actionTextOne;
      final TextView actionTextOne = ViewBindings.findChildViewById(rootView, id);
      if (actionTextOne == null) {
        break missingId;
      }

      // Stored as actionTextTwo, although the ID constant is footerTextThree.
      id = ViewIds.footerTextThree;
      final TextView actionTextTwo = ViewBindings.findChildViewById(rootView, id);
      if (actionTextTwo == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a ConstraintLayout, and only after
      // all twenty-two lookups have passed. The arguments follow the constructor's parameter
      // order, not the lookup order.
      return new ChipEditorBinding((ConstraintLayout) rootView, actionCard, actionTextOne, actionTextTwo, cameraPreview, chipLabel, chipRow, filterChip, infoCard, infoContainer, inputContainer, inputField, inputLabel, optionsCard, optionsRow, overlayCard, overlayContainer, overlayText, previewContainer, previewImage, previewLabel, primaryButton, secondaryButton);
    }
    // getResourceName gives the full name in package:type/entry form, so the message shows a
    // readable ID instead of the raw integer.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
