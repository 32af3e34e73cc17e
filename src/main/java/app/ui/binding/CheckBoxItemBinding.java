/*
 * Binds a layout whose LinearLayout root holds a MaterialCheckBox and two TextViews. inflate
 * creates the view from LayoutIds.check_box_item, optionally adds it to parent and passes it to
 * bind. bind resolves the three children in order and fails with a NullPointerException naming the
 * first absent id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.checkbox.MaterialCheckBox;

import androidx.viewbinding.ViewBindings;
import app.res.DrawableIds;
import app.res.LayoutIds;

public final class CheckBoxItemBinding {
    private final LinearLayout rootView;
    public final MaterialCheckBox checkBox;
    public final TextView subtitleText, titleText;

    /**
     * titleText comes before subtitleText here, the reverse of the field declaration. Both are
     * TextView, so swapping arguments still compiles.
     */
    private CheckBoxItemBinding(@NonNull LinearLayout rootView, @NonNull MaterialCheckBox checkBox,
                                    @NonNull TextView titleText, @NonNull TextView subtitleText) {
        this.rootView = rootView;
        this.checkBox = checkBox;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CheckBoxItemBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent, boolean attachToParent) {
        // This class has only the three-argument inflate, so callers always supply a parent
        // (possibly null) and the attach flag. The flag is honoured by addView, not by the
        // inflater.
        View root = inflater.inflate(LayoutIds.check_box_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CheckBoxItemBinding bind(@NonNull View rootView) {
        int id = DrawableIds.check_box;
        MaterialCheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
        if (checkBox != null) {
            id = DrawableIds.item_title_text;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText != null) {
                id = DrawableIds.item_subtitle_text;
                TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
                if (subtitleText != null) {
                    // The root cast to LinearLayout happens only after all three lookups succeed.
                    // A different root type therefore surfaces as ClassCastException, not as the
                    // missing-view message.
                    return new CheckBoxItemBinding((LinearLayout) rootView, checkBox,
                            titleText, subtitleText);
                }
            }
        }

        // If the check box is present but item_title_text is not, id still holds
        // DrawableIds.item_title_text at this point, and that is the name reported.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
