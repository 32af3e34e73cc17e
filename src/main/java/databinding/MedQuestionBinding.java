/*
 * Binds the med_question layout to a holder of typed view references under a ConstraintLayout
 * root. inflate creates the tree unattached, optionally adds it to parent, and passes the root to
 * bind. bind checks the seven child IDs in field order. It either returns a complete holder or
 * throws a NullPointerException naming the first ID that was not found.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import app.res.LayoutIds;
import res.ViewIds;

/**
 * Views of the question step: clock, camera preview and the yes/no buttons.
 */
public final class MedQuestionBinding {
  /**
   * bind casts its argument to ConstraintLayout before storing it here, so a layout with a
   * different root type fails even when all seven children are found.
   */
  private final ConstraintLayout rootView;

  public final TextView dateText;

  public final TextView clockText;

  public final PreviewView previewView;

  public final LinearLayout contentView;

  public final MaterialButton startButton;

  public final MaterialButton stopButton;

  public final TextView timeText;

  private MedQuestionBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final TextView dateText,
      @NonNull final TextView clockText,
      @NonNull final PreviewView previewView,
      @NonNull final LinearLayout contentView,
      @NonNull final MaterialButton startButton,
      @NonNull final MaterialButton stopButton,
      @NonNull final TextView timeText) {
    this.rootView = rootView;
    this.dateText = dateText;
    this.clockText = clockText;
    this.previewView = previewView;
    this.contentView = contentView;
    this.startButton = startButton;
    this.stopButton = stopButton;
    this.timeText = timeText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MedQuestionBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // The false flag keeps inflate returning the new view. Attaching then happens through addView,
    // which needs a non-null parent when attachToParent is true.
    final View root = inflater.inflate(LayoutIds.med_question, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks the views up in field order and reports the first one missing.
   */
  @NonNull
  public static MedQuestionBinding bind(@NonNull final View rootView) {
    // Reassigned before each lookup, so after a break it holds the ID that returned null, which
    // the message below turns into a name.
    int id;
    missingId: {
      id = ViewIds.dateText;
      final TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = ViewIds.clockText;
      final TextView clockText = ViewBindings.findChildViewById(rootView, id);
      if (clockText == null) {
        break missingId;
      }

      id = ViewIds.previewView;
      // Assigned from a generic lookup, so a view under this ID that is not a PreviewView raises a
      // ClassCastException here instead of taking the missing-view path.
      final PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = ViewIds.contentView;
      final LinearLayout contentView = ViewBindings.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }

      id = ViewIds.startButton;
      final MaterialButton startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      id = ViewIds.stopButton;
      final MaterialButton stopButton = ViewBindings.findChildViewById(rootView, id);
      if (stopButton == null) {
        break missingId;
      }

      id = ViewIds.timeText;
      final TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      return new MedQuestionBinding((ConstraintLayout) rootView, dateText, clockText, previewView,
          contentView, startButton, stopButton, timeText);
    }
    // Example: with only stopButton absent, the checks for dateText through startButton pass, id
    // holds ViewIds.stopButton, and the message ends in that ID's resource name. getResourceName
    // throws Resources.NotFoundException if the ID has none.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
