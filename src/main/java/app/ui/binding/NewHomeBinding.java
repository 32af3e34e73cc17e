/*
 * Wraps the new_home layout in an object with one typed, public, final field per needed view,
 * rooted in a ConstraintLayout. inflate creates the tree without attaching it, optionally adds it
 * to parent, then calls bind; bind can also wrap a tree inflated elsewhere. bind searches for 16
 * ids under the root in a fixed sequence and constructs the binding only when all are present;
 * otherwise it throws, so every field of an existing instance is non-null. Nothing here sets text,
 * listeners or the camera; it only keeps references.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.radiobutton.MaterialRadioButton;

import app.res.LayoutIds;
import res.ViewIds;

/**
 * Views of the home screen: camera preview with the face overlay, direction choice, the card,
 * recognition and blocker panels, and the start and connect buttons.
 */
public final class NewHomeBinding {
  /**
   * The view passed to bind, cast to ConstraintLayout there; getRoot returns this same reference.
   */
  private final ConstraintLayout rootView;

  /**
   * Fields are set once in the constructor and never replaced, so a binding stays tied to the tree
   * it was built from; a new inflate gives a new binding.
   */
  public final TextView statusText;

  public final PreviewView cameraPreview;

  public final ImageView faceOverlay;

  public final CircularProgressIndicator progressView;

  public final RadioGroup blockDirView;

  /**
   * enterRadio and exitRadio share a type, as do startButton and connectButton, faceOverlay and
   * faceImage, and statusText and confidenceText. Exchanging such a pair in the constructor call
   * compiles and wires each field to the other view.
   */
  public final MaterialRadioButton enterRadio;

  public final MaterialRadioButton exitRadio;

  public final LinearLayout cardAuthView;

  public final EditText cardIdReader;

  public final LinearLayout recognitionView;

  public final ImageView faceImage;

  public final TextView confidenceText;

  public final LinearLayout blockerView;

  public final MaterialCardView notifyBlock;

  public final MaterialButton startButton;

  public final MaterialButton connectButton;

  /**
   * Private, so only bind creates instances, and only after every lookup has succeeded.
   */
  private NewHomeBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final TextView statusText,
      @NonNull final PreviewView cameraPreview,
      @NonNull final ImageView faceOverlay,
      @NonNull final CircularProgressIndicator progressView,
      @NonNull final RadioGroup blockDirView,
      @NonNull final MaterialRadioButton enterRadio,
      @NonNull final MaterialRadioButton exitRadio,
      @NonNull final LinearLayout cardAuthView,
      @NonNull final EditText cardIdReader,
      @NonNull final LinearLayout recognitionView,
      @NonNull final ImageView faceImage,
      @NonNull final TextView confidenceText,
      @NonNull final LinearLayout blockerView,
      @NonNull final MaterialCardView notifyBlock,
      @NonNull final MaterialButton startButton,
      @NonNull final MaterialButton connectButton) {
    this.rootView = rootView;
    this.statusText = statusText;
    this.cameraPreview = cameraPreview;
    this.faceOverlay = faceOverlay;
    this.progressView = progressView;
    this.blockDirView = blockDirView;
    this.enterRadio = enterRadio;
    this.exitRadio = exitRadio;
    this.cardAuthView = cardAuthView;
    this.cardIdReader = cardIdReader;
    this.recognitionView = recognitionView;
    this.faceImage = faceImage;
    this.confidenceText = confidenceText;
    this.blockerView = blockerView;
    this.notifyBlock = notifyBlock;
    this.startButton = startButton;
    this.connectButton = connectButton;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NewHomeBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root, not parent, which bind's
    // cast needs; parent still provides the layout params.
    final View root = inflater.inflate(LayoutIds.new_home, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks the views up in field order and reports the first one missing.
   */
  @NonNull
  public static NewHomeBinding bind(@NonNull final View rootView) {
    // Each lookup first stores its id here, so a failed lookup leaves the missing view's id for
    // the message after the block.
    int id;
    missingId: {
      id = ViewIds.statusText;
      // The lookup's generic return type comes from this variable, so an id found on a view of
      // another class throws ClassCastException here rather than the missing-view error.
      final TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = ViewIds.cameraPreview;
      // The PreviewView is only located; the binding connects no camera use case or surface
      // provider to it.
      final PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = ViewIds.faceOverlay;
      final ImageView faceOverlay = ViewBindings.findChildViewById(rootView, id);
      if (faceOverlay == null) {
        break missingId;
      }

      id = ViewIds.progressView;
      final CircularProgressIndicator progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      id = ViewIds.blockDirView;
      // blockDirView, enterRadio and exitRadio are each found from rootView; bind does not check
      // that the radio buttons belong to that RadioGroup.
      final RadioGroup blockDirView = ViewBindings.findChildViewById(rootView, id);
      if (blockDirView == null) {
        break missingId;
      }

      id = ViewIds.enterRadio;
      final MaterialRadioButton enterRadio = ViewBindings.findChildViewById(rootView, id);
      if (enterRadio == null) {
        break missingId;
      }

      id = ViewIds.exitRadio;
      final MaterialRadioButton exitRadio = ViewBindings.findChildViewById(rootView, id);
      if (exitRadio == null) {
        break missingId;
      }

      id = ViewIds.cardAuthView;
      final LinearLayout cardAuthView = ViewBindings.findChildViewById(rootView, id);
      if (cardAuthView == null) {
        break missingId;
      }

      id = ViewIds.cardIdReader;
      final EditText cardIdReader = ViewBindings.findChildViewById(rootView, id);
      if (cardIdReader == null) {
        break missingId;
      }

      id = ViewIds.recognitionView;
      final LinearLayout recognitionView = ViewBindings.findChildViewById(rootView, id);
      if (recognitionView == null) {
        break missingId;
      }

      id = ViewIds.faceImage;
      final ImageView faceImage = ViewBindings.findChildViewById(rootView, id);
      if (faceImage == null) {
        break missingId;
      }

      id = ViewIds.confidenceText;
      final TextView confidenceText = ViewBindings.findChildViewById(rootView, id);
      if (confidenceText == null) {
        break missingId;
      }

      id = ViewIds.blockerView;
      final LinearLayout blockerView = ViewBindings.findChildViewById(rootView, id);
      if (blockerView == null) {
        break missingId;
      }

      id = ViewIds.notifyBlock;
      final MaterialCardView notifyBlock = ViewBindings.findChildViewById(rootView, id);
      if (notifyBlock == null) {
        break missingId;
      }

      id = ViewIds.startButton;
      final MaterialButton startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      id = ViewIds.connectButton;
      final MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      // Reached only after all 16 lookups have returned views. If several views were missing, only
      // the first in the sequence was reported: for example, absent progressView and startButton
      // give a message naming progressView.
      return new NewHomeBinding((ConstraintLayout) rootView, statusText, cameraPreview, faceOverlay,
          progressView, blockDirView, enterRadio, exitRadio, cardAuthView, cardIdReader,
          recognitionView, faceImage, confidenceText, blockerView, notifyBlock, startButton,
          connectButton);
    }
    // getResourceName converts the numeric id into its package:type/entry name for the message.
    final String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers receive either a complete binding or an exception, never an
    // instance with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
