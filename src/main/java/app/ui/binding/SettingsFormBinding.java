/*
 * Maps the settings_form layout onto 64 typed, public, final view fields rooted in a
 * NestedScrollView. inflate creates the tree from the layout without attaching it, adds it to
 * parent on request and hands it to bind; bind may also be called on a tree inflated elsewhere.
 * bind looks up each id under the root in a fixed sequence and builds the binding only after all
 * of them are found; otherwise it throws, so a constructed instance never carries a null view. The
 * class sets no listeners, adapters or values; it only holds references for callers.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.res.LayoutIds;
import res.ViewIds;

/**
 * Views of the settings form. Each row (linearLayoutN) holds the switch it toggles; the
 * Telegram block (linearLayout21) holds the chat id fields (linearLayout12).
 */
public final class SettingsFormBinding {
  /**
   * Held so getRoot can return it. bind casts the passed view to NestedScrollView, so a tree with
   * another root class fails there with ClassCastException.
   */
  private final NestedScrollView rootView;

  /**
   * Field order, constructor parameter order and lookup order in bind are the same sequence. The
   * digits inside names such as textView31 or appCompatButton10 do not follow it, so keep all
   * three lists aligned by position when adding or removing a view.
   */
  public final TextView textView31;

  public final TextView textView26;

  public final TextView textView33;

  public final TextView copyTextView;

  /**
   * Five fields share the TextInputEditText type: inputEditText5, inputEditText4, apiScoreEt,
   * excessEditText and inputEditText1. The binding fixes only which id each one holds, not what
   * text it accepts.
   */
  public final TextInputEditText inputEditText5;

  public final TextView textView15;

  public final TextInputEditText inputEditText4;

  /**
   * Nineteen LinearLayout fields are interleaved with the controls. bind records each one by its
   * own id and keeps no link between a layout and the control that follows it.
   */
  public final LinearLayout linearLayout1;

  /**
   * The twelve MaterialSwitch fields appear in the order 4, 8, 7, 2, 1, 3, 5, 9, 12, 6, 11, 10,
   * and the constructor and bind follow that same sequence.
   */
  public final MaterialSwitch materialSwitch4;

  public final LinearLayout linearLayout4;

  public final MaterialSwitch materialSwitch8;

  public final LinearLayout linearLayout3;

  public final MaterialSwitch materialSwitch7;

  public final LinearLayout authDependentLayout;

  /**
   * slider1 to slider3 form a run, while slider4 follows materialSwitch2, and slider5 and slider6
   * follow appCompatSpinner. A missing slider5 is reported only if nothing earlier in that
   * sequence is also missing.
   */
  public final Slider slider1;

  public final Slider slider2;

  public final Slider slider3;

  public final TextInputEditText apiScoreEt;

  public final LinearLayout linearLayout18;

  public final LinearLayout linearLayout6;

  public final MaterialSwitch materialSwitch2;

  public final Slider slider4;

  public final LinearLayout linearLayout5;

  public final MaterialSwitch materialSwitch1;

  public final LinearLayout linearLayout7;

  public final MaterialSwitch materialSwitch3;

  public final LinearLayout linearLayout14;

  public final MaterialSwitch materialSwitch5;

  public final LinearLayout saveToGalleryRow;

  public final MaterialSwitch materialSwitch9;

  public final LinearLayout linearLayout23;

  public final MaterialSwitch materialSwitch12;

  public final LinearLayout linearLayout11;

  public final MaterialSwitch materialSwitch6;

  public final LinearLayout linearLayout17;

  public final AppCompatSpinner appCompatSpinner;

  public final Slider slider5;

  public final Slider slider6;

  public final MaterialSwitch materialSwitch11;

  public final LinearLayout linearLayout21;

  public final LinearLayout linearLayout12;

  /**
   * addButton and removeButton share the ImageButton type, so exchanging them in the constructor
   * call or the assignments compiles and wires each field to the other view.
   */
  public final ImageButton addButton;

  public final ImageButton removeButton;

  public final LinearLayout linearLayout24;

  public final MaterialSwitch materialSwitch10;

  public final MaterialCheckBox checkBox;

  public final LinearLayout linearLayout9;

  public final TextInputEditText excessEditText;

  /**
   * inputLayout2 is a TextInputLayout found by its own id like the rest; bind does not check which
   * edit text it wraps.
   */
  public final TextInputLayout inputLayout2;

  public final TextInputEditText inputEditText1;

  /**
   * Only the reference is stored; no adapter or layout manager is attached here, so the list shows
   * nothing until a caller supplies them.
   */
  public final RecyclerView recyclerView;

  public final LinearLayout linearLayout13;

  public final TextView textView30;

  /**
   * Ten AppCompatButton fields follow. linearLayout25 sits between appCompatButton5 and
   * appCompatButton3 in every list, so keep it there when reordering.
   */
  public final AppCompatButton appCompatButton2;

  public final AppCompatButton appCompatButton9;

  public final AppCompatButton appCompatButton5;

  public final LinearLayout linearLayout25;

  public final AppCompatButton appCompatButton3;

  public final AppCompatButton appCompatButton4;

  public final AppCompatButton appCompatButton7;

  public final AppCompatButton appCompatButton8;

  public final AppCompatButton appCompatButton1;

  public final AppCompatButton appCompatButton10;

  public final AppCompatButton appCompatButton6;

  /**
   * Private, so instances come only from bind after every lookup has succeeded. With 19
   * LinearLayout, 12 MaterialSwitch, 10 AppCompatButton, 6 TextView, 6 Slider and 5
   * TextInputEditText parameters, two same-typed neighbours swapped at the call site still
   * compile, so check argument positions against this list by name.
   */
  private SettingsFormBinding(@NonNull final NestedScrollView rootView,
      @NonNull final TextView textView31,
      @NonNull final TextView textView26,
      @NonNull final TextView textView33,
      @NonNull final TextView copyTextView,
      @NonNull final TextInputEditText inputEditText5,
      @NonNull final TextView textView15,
      @NonNull final TextInputEditText inputEditText4,
      @NonNull final LinearLayout linearLayout1,
      @NonNull final MaterialSwitch materialSwitch4,
      @NonNull final LinearLayout linearLayout4,
      @NonNull final MaterialSwitch materialSwitch8,
      @NonNull final LinearLayout linearLayout3,
      @NonNull final MaterialSwitch materialSwitch7,
      @NonNull final LinearLayout authDependentLayout,
      @NonNull final Slider slider1,
      @NonNull final Slider slider2,
      @NonNull final Slider slider3,
      @NonNull final TextInputEditText apiScoreEt,
      @NonNull final LinearLayout linearLayout18,
      @NonNull final LinearLayout linearLayout6,
      @NonNull final MaterialSwitch materialSwitch2,
      @NonNull final Slider slider4,
      @NonNull final LinearLayout linearLayout5,
      @NonNull final MaterialSwitch materialSwitch1,
      @NonNull final LinearLayout linearLayout7,
      @NonNull final MaterialSwitch materialSwitch3,
      @NonNull final LinearLayout linearLayout14,
      @NonNull final MaterialSwitch materialSwitch5,
      @NonNull final LinearLayout saveToGalleryRow,
      @NonNull final MaterialSwitch materialSwitch9,
      @NonNull final LinearLayout linearLayout23,
      @NonNull final MaterialSwitch materialSwitch12,
      @NonNull final LinearLayout linearLayout11,
      @NonNull final MaterialSwitch materialSwitch6,
      @NonNull final LinearLayout linearLayout17,
      @NonNull final AppCompatSpinner appCompatSpinner,
      @NonNull final Slider slider5,
      @NonNull final Slider slider6,
      @NonNull final MaterialSwitch materialSwitch11,
      @NonNull final LinearLayout linearLayout21,
      @NonNull final LinearLayout linearLayout12,
      @NonNull final ImageButton addButton,
      @NonNull final ImageButton removeButton,
      @NonNull final LinearLayout linearLayout24,
      @NonNull final MaterialSwitch materialSwitch10,
      @NonNull final MaterialCheckBox checkBox,
      @NonNull final LinearLayout linearLayout9,
      @NonNull final TextInputEditText excessEditText,
      @NonNull final TextInputLayout inputLayout2,
      @NonNull final TextInputEditText inputEditText1,
      @NonNull final RecyclerView recyclerView,
      @NonNull final LinearLayout linearLayout13,
      @NonNull final TextView textView30,
      @NonNull final AppCompatButton appCompatButton2,
      @NonNull final AppCompatButton appCompatButton9,
      @NonNull final AppCompatButton appCompatButton5,
      @NonNull final LinearLayout linearLayout25,
      @NonNull final AppCompatButton appCompatButton3,
      @NonNull final AppCompatButton appCompatButton4,
      @NonNull final AppCompatButton appCompatButton7,
      @NonNull final AppCompatButton appCompatButton8,
      @NonNull final AppCompatButton appCompatButton1,
      @NonNull final AppCompatButton appCompatButton10,
      @NonNull final AppCompatButton appCompatButton6) {
    // Each assignment copies one parameter into the field of the same name. A mismatched pair here
    // would still leave both fields pointing at real views, and nothing at runtime would report
    // the mix-up.
    this.rootView = rootView;
    this.textView31 = textView31;
    this.textView26 = textView26;
    this.textView33 = textView33;
    this.copyTextView = copyTextView;
    this.inputEditText5 = inputEditText5;
    this.textView15 = textView15;
    this.inputEditText4 = inputEditText4;
    this.linearLayout1 = linearLayout1;
    this.materialSwitch4 = materialSwitch4;
    this.linearLayout4 = linearLayout4;
    this.materialSwitch8 = materialSwitch8;
    this.linearLayout3 = linearLayout3;
    this.materialSwitch7 = materialSwitch7;
    this.authDependentLayout = authDependentLayout;
    this.slider1 = slider1;
    this.slider2 = slider2;
    this.slider3 = slider3;
    this.apiScoreEt = apiScoreEt;
    this.linearLayout18 = linearLayout18;
    this.linearLayout6 = linearLayout6;
    this.materialSwitch2 = materialSwitch2;
    this.slider4 = slider4;
    this.linearLayout5 = linearLayout5;
    this.materialSwitch1 = materialSwitch1;
    this.linearLayout7 = linearLayout7;
    this.materialSwitch3 = materialSwitch3;
    this.linearLayout14 = linearLayout14;
    this.materialSwitch5 = materialSwitch5;
    this.saveToGalleryRow = saveToGalleryRow;
    this.materialSwitch9 = materialSwitch9;
    this.linearLayout23 = linearLayout23;
    this.materialSwitch12 = materialSwitch12;
    this.linearLayout11 = linearLayout11;
    this.materialSwitch6 = materialSwitch6;
    this.linearLayout17 = linearLayout17;
    this.appCompatSpinner = appCompatSpinner;
    this.slider5 = slider5;
    this.slider6 = slider6;
    this.materialSwitch11 = materialSwitch11;
    this.linearLayout21 = linearLayout21;
    this.linearLayout12 = linearLayout12;
    this.addButton = addButton;
    this.removeButton = removeButton;
    this.linearLayout24 = linearLayout24;
    this.materialSwitch10 = materialSwitch10;
    this.checkBox = checkBox;
    this.linearLayout9 = linearLayout9;
    this.excessEditText = excessEditText;
    this.inputLayout2 = inputLayout2;
    this.inputEditText1 = inputEditText1;
    this.recyclerView = recyclerView;
    this.linearLayout13 = linearLayout13;
    this.textView30 = textView30;
    this.appCompatButton2 = appCompatButton2;
    this.appCompatButton9 = appCompatButton9;
    this.appCompatButton5 = appCompatButton5;
    this.linearLayout25 = linearLayout25;
    this.appCompatButton3 = appCompatButton3;
    this.appCompatButton4 = appCompatButton4;
    this.appCompatButton7 = appCompatButton7;
    this.appCompatButton8 = appCompatButton8;
    this.appCompatButton1 = appCompatButton1;
    this.appCompatButton10 = appCompatButton10;
    this.appCompatButton6 = appCompatButton6;
  }

  /**
   * Returns the view given to bind, the same reference; for inflate it is the freshly inflated
   * tree, attached to parent only if that was requested.
   */
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsFormBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // attachToRoot stays false so the call returns the layout root itself rather than parent,
    // which the NestedScrollView cast in bind needs; parent is still passed so the root gets
    // layout params from it.
    final View root = inflater.inflate(LayoutIds.settings_form, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it; when it
    // is false, parent may be null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks the views up in field order and reports the first one missing.
   */
  @NonNull
  public static SettingsFormBinding bind(@NonNull final View rootView) {
    // id is reassigned just before each lookup, so when a lookup fails it still holds that view's
    // id for the message below.
    int id;
    // Every break leaves this block and falls through to the throw; the only normal exit is the
    // return at its end, reached after all 64 lookups.
    missingId: {
      // Each lookup walks the tree under rootView again, 64 walks in all, so keep the returned
      // binding instead of calling bind repeatedly on the same tree.
      id = ViewIds.textView31;
      // The lookup's generic return type is taken from this variable, so a view with this id but
      // another class throws ClassCastException at this line, not the missing-view exception.
      final TextView textView31 = ViewBindings.findChildViewById(rootView, id);
      if (textView31 == null) {
        break missingId;
      }

      id = ViewIds.textView26;
      final TextView textView26 = ViewBindings.findChildViewById(rootView, id);
      if (textView26 == null) {
        break missingId;
      }

      id = ViewIds.textView33;
      final TextView textView33 = ViewBindings.findChildViewById(rootView, id);
      if (textView33 == null) {
        break missingId;
      }

      id = ViewIds.copyTextView;
      final TextView copyTextView = ViewBindings.findChildViewById(rootView, id);
      if (copyTextView == null) {
        break missingId;
      }

      id = ViewIds.inputEditText5;
      final TextInputEditText inputEditText5 = ViewBindings.findChildViewById(rootView, id);
      if (inputEditText5 == null) {
        break missingId;
      }

      id = ViewIds.textView15;
      final TextView textView15 = ViewBindings.findChildViewById(rootView, id);
      if (textView15 == null) {
        break missingId;
      }

      id = ViewIds.inputEditText4;
      final TextInputEditText inputEditText4 = ViewBindings.findChildViewById(rootView, id);
      if (inputEditText4 == null) {
        break missingId;
      }

      // Lookups search under rootView, not under an earlier-found container, so a view's nesting
      // depth does not matter. If two views share an id, the first match in the root's child order
      // wins.
      id = ViewIds.linearLayout1;
      final LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      id = ViewIds.materialSwitch4;
      final MaterialSwitch materialSwitch4 = ViewBindings.findChildViewById(rootView, id);
      if (materialSwitch4 == null) {
        break missingId;
      }

      id = ViewIds.linearLayout4;
      final LinearLayout linearLayout4 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout4 == null) {
        break missingId;
      }

      id = ViewIds.materialSwitch8;
      final MaterialSwitch materialSwitch8 = ViewBindings.findChildViewById(rootView, id);
      if (materialSwitch8 == null) {
        break missingId;
      }

      id = ViewIds.linearLayout3;
      final LinearLayout linearLayout3 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout3 == null) {
        break missingId;
      }

      id = ViewIds.materialSwitch7;
      final MaterialSwitch materialSwitch7 = ViewBindings.findChildViewById(rootView, id);
      if (materialSwitch7 == null) {
        break missingId;
      }

      id = ViewIds.authDependentLayout;
      final LinearLayout authDependentLayout = ViewBindings.findChildViewById(rootView, id);
      if (authDependentLayout == null) {
        break missingId;
      }

      // For the sliders, only presence and class are checked; their ranges, step sizes and current
      // values are whatever the layout or later callers set.
      id = ViewIds.slider1;
      final Slider slider1 = ViewBindings.findChildViewById(rootView, id);
      if (slider1 == null) {
        break missingId;
      }

      id = ViewIds.slider2;
      final Slider slider2 = ViewBindings.findChildViewById(rootView, id);
      if (slider2 == null) {
        break missingId;
      }

      id = ViewIds.slider3;
      final Slider slider3 = ViewBindings.findChildViewById(rootView, id);
      if (slider3 == null) {
        break missingId;
      }

      id = ViewIds.apiScoreEt;
      final TextInputEditText apiScoreEt = ViewBindings.findChildViewById(rootView, id);
      if (apiScoreEt == null) {
        break missingId;
      }

      id = ViewIds.linearLayout18;
      final LinearLayout linearLayout18 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout18 == null) {
        break missingId;
      }

      id = ViewIds.linearLayout6;
      final LinearLayout linearLayout6 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout6 == null) {
        break missingId;
      }

      id = ViewIds.materialSwitch2;
      final MaterialSwitch materialSwitch2 = ViewBindings.findChildViewById(rootView, id);
      if (materialSwitch2 == null) {
        break missingId;
      }

      id = ViewIds.slider4;
      final Slider slider4 = ViewBindings.findChildViewById(rootView, id);
      if (slider4 == null) {
        break missingId;
      }

      id = ViewIds.linearLayout5;
      final LinearLayout linearLayout5 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout5 == null) {
        break missingId;
      }

      id = ViewIds.materialSwitch1;
      final MaterialSwitch materialSwitch1 = ViewBindings.findChildViewById(rootView, id);
      if (materialSwitch1 == null) {
        break missingId;
      }

      id = ViewIds.linearLayout7;
      final LinearLayout linearLayout7 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout7 == null) {
        break missingId;
      }

      id = ViewIds.materialSwitch3;
      final MaterialSwitch materialSwitch3 = ViewBindings.findChildViewById(rootView, id);
      if (materialSwitch3 == null) {
        break missingId;
      }

      id = ViewIds.linearLayout14;
      final LinearLayout linearLayout14 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout14 == null) {
        break missingId;
      }

      id = ViewIds.materialSwitch5;
      final MaterialSwitch materialSwitch5 = ViewBindings.findChildViewById(rootView, id);
      if (materialSwitch5 == null) {
        break missingId;
      }

      id = ViewIds.saveToGalleryRow;
      final LinearLayout saveToGalleryRow = ViewBindings.findChildViewById(rootView, id);
      if (saveToGalleryRow == null) {
        break missingId;
      }

      id = ViewIds.materialSwitch9;
      final MaterialSwitch materialSwitch9 = ViewBindings.findChildViewById(rootView, id);
      if (materialSwitch9 == null) {
        break missingId;
      }

      id = ViewIds.linearLayout23;
      final LinearLayout linearLayout23 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout23 == null) {
        break missingId;
      }

      id = ViewIds.materialSwitch12;
      final MaterialSwitch materialSwitch12 = ViewBindings.findChildViewById(rootView, id);
      if (materialSwitch12 == null) {
        break missingId;
      }

      id = ViewIds.linearLayout11;
      final LinearLayout linearLayout11 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout11 == null) {
        break missingId;
      }

      id = ViewIds.materialSwitch6;
      final MaterialSwitch materialSwitch6 = ViewBindings.findChildViewById(rootView, id);
      if (materialSwitch6 == null) {
        break missingId;
      }

      id = ViewIds.linearLayout17;
      final LinearLayout linearLayout17 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout17 == null) {
        break missingId;
      }

      // The spinner is stored without an adapter or selection; bind never touches its contents.
      id = ViewIds.appCompatSpinner;
      final AppCompatSpinner appCompatSpinner = ViewBindings.findChildViewById(rootView, id);
      if (appCompatSpinner == null) {
        break missingId;
      }

      id = ViewIds.slider5;
      final Slider slider5 = ViewBindings.findChildViewById(rootView, id);
      if (slider5 == null) {
        break missingId;
      }

      id = ViewIds.slider6;
      final Slider slider6 = ViewBindings.findChildViewById(rootView, id);
      if (slider6 == null) {
        break missingId;
      }

      id = ViewIds.materialSwitch11;
      final MaterialSwitch materialSwitch11 = ViewBindings.findChildViewById(rootView, id);
      if (materialSwitch11 == null) {
        break missingId;
      }

      // linearLayout21 and linearLayout12 are each found from rootView by id; bind does not verify
      // that one sits inside the other.
      id = ViewIds.linearLayout21;
      final LinearLayout linearLayout21 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout21 == null) {
        break missingId;
      }

      id = ViewIds.linearLayout12;
      final LinearLayout linearLayout12 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout12 == null) {
        break missingId;
      }

      // addButton is looked up before removeButton, so if both are missing, the message names
      // addButton.
      id = ViewIds.addButton;
      final ImageButton addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = ViewIds.removeButton;
      final ImageButton removeButton = ViewBindings.findChildViewById(rootView, id);
      if (removeButton == null) {
        break missingId;
      }

      id = ViewIds.linearLayout24;
      final LinearLayout linearLayout24 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout24 == null) {
        break missingId;
      }

      id = ViewIds.materialSwitch10;
      final MaterialSwitch materialSwitch10 = ViewBindings.findChildViewById(rootView, id);
      if (materialSwitch10 == null) {
        break missingId;
      }

      // The MaterialCheckBox is the only view of its type here, so a misplaced argument for it
      // fails to compile instead of binding the wrong view.
      id = ViewIds.checkBox;
      final MaterialCheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = ViewIds.linearLayout9;
      final LinearLayout linearLayout9 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout9 == null) {
        break missingId;
      }

      id = ViewIds.excessEditText;
      final TextInputEditText excessEditText = ViewBindings.findChildViewById(rootView, id);
      if (excessEditText == null) {
        break missingId;
      }

      id = ViewIds.inputLayout2;
      final TextInputLayout inputLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (inputLayout2 == null) {
        break missingId;
      }

      id = ViewIds.inputEditText1;
      final TextInputEditText inputEditText1 = ViewBindings.findChildViewById(rootView, id);
      if (inputEditText1 == null) {
        break missingId;
      }

      id = ViewIds.recyclerView;
      final RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = ViewIds.linearLayout13;
      final LinearLayout linearLayout13 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout13 == null) {
        break missingId;
      }

      id = ViewIds.textView30;
      final TextView textView30 = ViewBindings.findChildViewById(rootView, id);
      if (textView30 == null) {
        break missingId;
      }

      // The button lookups run as 2, 9, 5, then linearLayout25, then 3, 4, 7, 8, 1, 10, 6. So if
      // appCompatButton1 and appCompatButton2 are both missing, the message names
      // appCompatButton2, because it comes first.
      id = ViewIds.appCompatButton2;
      final AppCompatButton appCompatButton2 = ViewBindings.findChildViewById(rootView, id);
      if (appCompatButton2 == null) {
        break missingId;
      }

      id = ViewIds.appCompatButton9;
      final AppCompatButton appCompatButton9 = ViewBindings.findChildViewById(rootView, id);
      if (appCompatButton9 == null) {
        break missingId;
      }

      id = ViewIds.appCompatButton5;
      final AppCompatButton appCompatButton5 = ViewBindings.findChildViewById(rootView, id);
      if (appCompatButton5 == null) {
        break missingId;
      }

      id = ViewIds.linearLayout25;
      final LinearLayout linearLayout25 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout25 == null) {
        break missingId;
      }

      id = ViewIds.appCompatButton3;
      final AppCompatButton appCompatButton3 = ViewBindings.findChildViewById(rootView, id);
      if (appCompatButton3 == null) {
        break missingId;
      }

      id = ViewIds.appCompatButton4;
      final AppCompatButton appCompatButton4 = ViewBindings.findChildViewById(rootView, id);
      if (appCompatButton4 == null) {
        break missingId;
      }

      id = ViewIds.appCompatButton7;
      final AppCompatButton appCompatButton7 = ViewBindings.findChildViewById(rootView, id);
      if (appCompatButton7 == null) {
        break missingId;
      }

      id = ViewIds.appCompatButton8;
      final AppCompatButton appCompatButton8 = ViewBindings.findChildViewById(rootView, id);
      if (appCompatButton8 == null) {
        break missingId;
      }

      id = ViewIds.appCompatButton1;
      final AppCompatButton appCompatButton1 = ViewBindings.findChildViewById(rootView, id);
      if (appCompatButton1 == null) {
        break missingId;
      }

      id = ViewIds.appCompatButton10;
      final AppCompatButton appCompatButton10 = ViewBindings.findChildViewById(rootView, id);
      if (appCompatButton10 == null) {
        break missingId;
      }

      id = ViewIds.appCompatButton6;
      final AppCompatButton appCompatButton6 = ViewBindings.findChildViewById(rootView, id);
      if (appCompatButton6 == null) {
        break missingId;
      }

      // Reached only when all 64 lookups have returned a view. The cast to NestedScrollView is the
      // only root check, so a wrong root class surfaces only after the full search.
      return new SettingsFormBinding((NestedScrollView) rootView, textView31, textView26,
          textView33, copyTextView, inputEditText5, textView15, inputEditText4, linearLayout1,
          materialSwitch4, linearLayout4, materialSwitch8, linearLayout3, materialSwitch7,
          authDependentLayout, slider1, slider2, slider3, apiScoreEt, linearLayout18, linearLayout6,
          materialSwitch2, slider4, linearLayout5, materialSwitch1, linearLayout7, materialSwitch3,
          linearLayout14, materialSwitch5, saveToGalleryRow, materialSwitch9, linearLayout23,
          materialSwitch12, linearLayout11, materialSwitch6, linearLayout17, appCompatSpinner,
          slider5, slider6, materialSwitch11, linearLayout21, linearLayout12, addButton,
          removeButton, linearLayout24, materialSwitch10, checkBox, linearLayout9, excessEditText,
          inputLayout2, inputEditText1, recyclerView, linearLayout13, textView30, appCompatButton2,
          appCompatButton9, appCompatButton5, linearLayout25, appCompatButton3, appCompatButton4,
          appCompatButton7, appCompatButton8, appCompatButton1, appCompatButton10, appCompatButton6);
    }
    // getResourceName gives the full package:type/entry form of the id, so for a missing slider2
    // the message carries that qualified name rather than the raw integer.
    final String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown instead of returning null, so callers get either a complete
    // binding or an exception naming the first absent view, never a partial object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
