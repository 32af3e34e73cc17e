/*
 * Gives the language_dialog layout a typed handle on its two TextView rows. inflate builds the
 * view tree and always finishes in bind, which either returns a binding with both rows set or
 * throws.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import app.res.LayoutIds;
import res.ViewIds;

/**
 * Views of the language bottom sheet: one row per language.
 */
public final class LanguageDialogBinding {
  private final LinearLayout rootView;

  public final TextView russian;

  public final TextView english;

  /**
   * Private, so an instance exists only after bind has found both views.
   */
  private LanguageDialogBinding(@NonNull final LinearLayout rootView,
      @NonNull final TextView russian,
      @NonNull final TextView english) {
    this.rootView = rootView;
    this.russian = russian;
    this.english = english;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LanguageDialogBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Passing false makes inflate return the layout root rather than parent, which bind then casts
    // to LinearLayout; parent still supplies the layout params.
    final View root = inflater.inflate(LayoutIds.language_dialog, parent, false);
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
  public static LanguageDialogBinding bind(@NonNull final View rootView) {
    // id tracks the lookup in progress, so if russian and english are both absent, the message
    // names russian.
    int id;
    missingId: {
      id = ViewIds.russian;
      final TextView russian = ViewBindings.findChildViewById(rootView, id);
      if (russian == null) {
        break missingId;
      }

      id = ViewIds.english;
      final TextView english = ViewBindings.findChildViewById(rootView, id);
      if (english == null) {
        break missingId;
      }

      return new LanguageDialogBinding((LinearLayout) rootView, russian, english);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
