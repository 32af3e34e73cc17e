/*
 * Binds the terminal settings layout to typed fields. inflate creates the layout detached,
 * optionally adds it to the parent, then hands the root to bind. bind looks up ten child views by
 * ID, and only when all of them are found does it build the immutable holder, whose root is the
 * ScrollView. A missing view ends the lookup early and becomes a NullPointerException naming that
 * view's resource.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.Slider;

import res.R;

/**
 * Views of the terminal settings screen.
 */
public final class TerminalSettingsBinding {
  /**
   * Returned by getRoot. bind casts the given root to ScrollView, so a layout with another root
   * type fails with a ClassCastException.
   */
  private final ScrollView rootView;

  public final Button activateButton;

  public final Slider autoStartSlider;

  public final Button button4;

  public final Slider coefficientSlider;

  public final TextView coefficientText;

  public final TextView directionText;

  public final Slider sensitivitySlider;

  public final TextView text23;

  public final TextView text46;

  public final Slider thresholdSlider;

  /**
   * Private, so instances come only from bind, after every lookup has returned a non-null view.
   */
  private TerminalSettingsBinding(@NonNull final ScrollView rootView,
      @NonNull final Button activateButton, @NonNull final Slider autoStartSlider,
      @NonNull final Button button4, @NonNull final Slider coefficientSlider,
      @NonNull final TextView coefficientText, @NonNull final TextView directionText,
      @NonNull final Slider sensitivitySlider, @NonNull final TextView text23,
      @NonNull final TextView text46, @NonNull final Slider thresholdSlider) {
    this.rootView = rootView;
    this.activateButton = activateButton;
    this.autoStartSlider = autoStartSlider;
    this.button4 = button4;
    this.coefficientSlider = coefficientSlider;
    this.coefficientText = coefficientText;
    this.directionText = directionText;
    this.sensitivitySlider = sensitivitySlider;
    this.text23 = text23;
    this.text46 = text46;
    this.thresholdSlider = thresholdSlider;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static TerminalSettingsBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // attachToParent is passed as false here, so the value returned is the inflated view itself
    // and not the parent. With a true flag and a null parent, addView below throws a
    // NullPointerException.
    final View root = inflater.inflate(R.layout.terminal_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks the views up in field order and reports the first one missing.
   */
  @NonNull
  public static TerminalSettingsBinding bind(@NonNull final View rootView) {
    // Holds the ID of the lookup in progress. When a break leaves the block, it still names the
    // view that was not found.
    int id;
    missingId: {
      id = R.id.activateButton;
      // The generic result is assigned without a cast. A view with this ID but of a different
      // class therefore fails with a ClassCastException at this assignment, instead of being
      // reported as missing.
      final Button activateButton = ViewBindings.findChildViewById(rootView, id);
      if (activateButton == null) {
        break missingId;
      }

      id = R.id.autoStartSlider;
      final Slider autoStartSlider = ViewBindings.findChildViewById(rootView, id);
      if (autoStartSlider == null) {
        break missingId;
      }

      id = R.id.button4;
      final Button button4 = ViewBindings.findChildViewById(rootView, id);
      if (button4 == null) {
        break missingId;
      }

      id = R.id.coefficientSlider;
      final Slider coefficientSlider = ViewBindings.findChildViewById(rootView, id);
      if (coefficientSlider == null) {
        break missingId;
      }

      id = R.id.coefficientText;
      final TextView coefficientText = ViewBindings.findChildViewById(rootView, id);
      if (coefficientText == null) {
        break missingId;
      }

      id = R.id.directionText;
      final TextView directionText = ViewBindings.findChildViewById(rootView, id);
      if (directionText == null) {
        break missingId;
      }

      id = R.id.sensitivitySlider;
      final Slider sensitivitySlider = ViewBindings.findChildViewById(rootView, id);
      if (sensitivitySlider == null) {
        break missingId;
      }

      id = R.id.text23;
      final TextView text23 = ViewBindings.findChildViewById(rootView, id);
      if (text23 == null) {
        break missingId;
      }

      id = R.id.text46;
      final TextView text46 = ViewBindings.findChildViewById(rootView, id);
      if (text46 == null) {
        break missingId;
      }

      id = R.id.thresholdSlider;
      final Slider thresholdSlider = ViewBindings.findChildViewById(rootView, id);
      if (thresholdSlider == null) {
        break missingId;
      }

      return new TerminalSettingsBinding((ScrollView) rootView, activateButton, autoStartSlider,
          button4, coefficientSlider, coefficientText, directionText, sensitivitySlider, text23,
          text46, thresholdSlider);
    }
    // Example: if sensitivitySlider is absent, id still holds R.id.sensitivitySlider, and the
    // message ends in a name of the form package:id/sensitivitySlider. An ID without a resource
    // name makes getResourceName throw Resources.NotFoundException instead.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
