/*
 * Binds the pin_code layout: inflate builds it and calls bind, which looks up the message text and
 * the PIN input under a ConstraintLayout root and throws if either is absent. PinCodeChangeBinding
 * has the same two fields and ids but inflates pin_code_change.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import app.res.LayoutIds;
import res.ViewIds;

/**
 * Views of the PIN entry screen.
 */
public final class PinCodeBinding {
  private final ConstraintLayout rootView;

  public final TextView messageText;

  public final TextInputEditText pinInput;

  private PinCodeBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final TextView messageText,
      @NonNull final TextInputEditText pinInput) {
    this.rootView = rootView;
    this.messageText = messageText;
    this.pinInput = pinInput;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PinCodeBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Passing false returns the layout root itself for bind's cast. Attaching, when asked for,
    // happens on the next line and requires a non-null parent.
    final View root = inflater.inflate(LayoutIds.pin_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks the views up in field order and reports the first one missing.
   */
  @NonNull
  public static PinCodeBinding bind(@NonNull final View rootView) {
    // If both views are absent, id still holds messageText's id at the first break, so the message
    // names messageText.
    int id;
    missingId: {
      id = ViewIds.messageText;
      final TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = ViewIds.pinInput;
      // A pinInput id on a view that is not a TextInputEditText throws ClassCastException here
      // instead of the missing-view error.
      final TextInputEditText pinInput = ViewBindings.findChildViewById(rootView, id);
      if (pinInput == null) {
        break missingId;
      }

      return new PinCodeBinding((ConstraintLayout) rootView, messageText, pinInput);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
