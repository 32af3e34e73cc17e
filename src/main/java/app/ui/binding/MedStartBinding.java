/*
 * Gives the med_start layout typed access to its device image, two texts and connect button, under
 * a ConstraintLayout root. inflate builds the tree, attaches it to parent only on request and
 * passes it to bind. bind finds each view by id below the root and builds the binding only when
 * all four exist; otherwise it throws, naming the first missing one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import app.res.LayoutIds;
import res.ViewIds;

/**
 * Views of the med start screen, which names the device still to connect.
 */
public final class MedStartBinding {
  private final ConstraintLayout rootView;

  public final ImageView deviceImage;

  public final TextView titleText;

  public final TextView descriptionText;

  public final MaterialButton connectButton;

  /**
   * Private, so only a bind where every lookup succeeded can create an instance. titleText and
   * descriptionText share a type, so swapping them at the call still compiles.
   */
  private MedStartBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final ImageView deviceImage,
      @NonNull final TextView titleText,
      @NonNull final TextView descriptionText,
      @NonNull final MaterialButton connectButton) {
    this.rootView = rootView;
    this.deviceImage = deviceImage;
    this.titleText = titleText;
    this.descriptionText = descriptionText;
    this.connectButton = connectButton;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MedStartBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // false keeps the return value as the layout root rather than parent, which bind's
    // ConstraintLayout cast relies on.
    final View root = inflater.inflate(LayoutIds.med_start, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks the views up in field order and reports the first one missing.
   */
  @NonNull
  public static MedStartBinding bind(@NonNull final View rootView) {
    int id;
    missingId: {
      id = ViewIds.deviceImage;
      // The generic lookup takes its return type from this variable, so a view with this id but
      // another class throws ClassCastException here rather than the missing-view error.
      final ImageView deviceImage = ViewBindings.findChildViewById(rootView, id);
      if (deviceImage == null) {
        break missingId;
      }

      id = ViewIds.titleText;
      final TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ViewIds.descriptionText;
      final TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = ViewIds.connectButton;
      final MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      return new MedStartBinding((ConstraintLayout) rootView, deviceImage, titleText,
          descriptionText, connectButton);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
