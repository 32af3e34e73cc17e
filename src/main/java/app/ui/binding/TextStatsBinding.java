/*
 * Binds the LayoutIds.textStats layout: six TextViews looked up by ViewIds constants, plus
 * contentLayout, which is the root itself rather than a child. bind checks each lookup in order
 * and throws a NullPointerException naming the first absent ID. The inflate overloads build the
 * tree and pass its root to bind.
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

import app.res.LayoutIds;
import res.ViewIds;

public final class TextStatsBinding {
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView: bind assigns the cast root to both.
   */
  public final ConstraintLayout contentLayout;

  /**
   * Found under ViewIds.statsFooterText.
   */
  public final TextView footerText;

  /**
   * Found under ViewIds.statsLabelText, not ViewIds.labelText, which ScanResultBinding uses.
   */
  public final TextView labelText;

  public final TextView primaryText;

  public final TextView secondaryText;

  public final TextView tertiaryText;

  public final TextView valueText;

  private TextStatsBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final TextView primaryText, @NonNull final TextView secondaryText,
      @NonNull final TextView tertiaryText, @NonNull final ConstraintLayout contentLayout,
      @NonNull final TextView labelText, @NonNull final TextView valueText,
      @NonNull final TextView footerText) {
    this.rootView = rootView;
    this.primaryText = primaryText;
    this.secondaryText = secondaryText;
    this.tertiaryText = tertiaryText;
    this.contentLayout = contentLayout;
    this.labelText = labelText;
    this.valueText = valueText;
    this.footerText = footerText;
  }

  @NonNull
  public ConstraintLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static TextStatsBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TextStatsBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View root = inflater.inflate(LayoutIds.textStats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextStatsBinding bind(@NonNull final View rootView) {
    // Each missing child view breaks out of the block so that its ID can be reported.
    int id;
    missingId: {
      id = ViewIds.primaryText;
      final TextView primaryText = ViewBindings.findChildViewById(rootView, id);
      if (primaryText == null) {
        break missingId;
      }

      id = ViewIds.secondaryText;
      final TextView secondaryText = ViewBindings.findChildViewById(rootView, id);
      if (secondaryText == null) {
        break missingId;
      }

      id = ViewIds.tertiaryText;
      final TextView tertiaryText = ViewBindings.findChildViewById(rootView, id);
      if (tertiaryText == null) {
        break missingId;
      }

      // The cast happens mid-sequence, so a root that is not a ConstraintLayout throws
      // ClassCastException here, before statsLabelText, valueText and statsFooterText are checked.
      final ConstraintLayout contentLayout = (ConstraintLayout) rootView;
      id = ViewIds.statsLabelText;
      final TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = ViewIds.valueText;
      final TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      id = ViewIds.statsFooterText;
      final TextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      // rootView and contentLayout receive the same ConstraintLayout, cast a second time here.
      return new TextStatsBinding((ConstraintLayout) rootView, primaryText, secondaryText,
          tertiaryText, contentLayout, labelText, valueText, footerText);
    }
    // The name comes from the view's resources in package:type/entry form, so a missing valueText
    // is reported by name rather than as an integer.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
