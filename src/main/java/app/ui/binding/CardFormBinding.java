/*
 * Inflates or wraps the card_form layout and resolves its six required child views into public
 * final fields, with the root MaterialCardView returned by getRoot. Both inflate overloads go
 * through bind, which looks the children up in a fixed order. It either builds an instance or
 * throws a NullPointerException naming the first ID it could not find. The object only holds
 * references into one view tree, so its fields stay meaningful as long as that tree does.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBindings;
import app.res.DrawableIds;
import app.res.LayoutIds;

public final class CardFormBinding {
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final MaterialButton primaryButton;

    @NonNull
    public final MaterialButton secondaryButton;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final TextInputEditText inputField;

    @NonNull
    public final TextInputLayout inputLayout;

    private CardFormBinding(
            @NonNull MaterialCardView rootView,
            @NonNull MaterialButton primaryButton,
            @NonNull MaterialButton secondaryButton,
            @NonNull TextView titleText,
            @NonNull TextView subtitleText,
            @NonNull TextInputEditText inputField,
            @NonNull TextInputLayout inputLayout) {
        this.rootView = rootView;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.inputField = inputField;
        this.inputLayout = inputLayout;
    }

    /**
     * Returns the same card that bind received, so putting it in a hierarchy shows every bound
     * child along with it.
     */
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static CardFormBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attach, so the returned root gets no layout params
        // from a parent and sits in no hierarchy.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CardFormBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach. A non-null parent is still used to build
        // layout params for the root, and attaching is done separately below.
        View root = inflater.inflate(LayoutIds.card_form, parent, false);
        if (attachToParent) {
            // A non-null parent is required whenever attachToParent is true; with a null parent
            // this call throws NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CardFormBinding bind(@NonNull View rootView) {
        // id is assigned before each lookup. When a lookup returns null, id still holds the ID
        // that failed, and the message after the block names it.
        int id;
        missingId:
        {
            id = DrawableIds.form_primary_button;
            MaterialButton primaryButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (primaryButton != null) {
                id = DrawableIds.form_secondary_button;
                MaterialButton secondaryButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                if (secondaryButton != null) {
                    id = DrawableIds.form_title_text;
                    TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (titleText != null) {
                        id = DrawableIds.form_subtitle_text;
                        TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (subtitleText != null) {
                            id = DrawableIds.form_input_field;
                            TextInputEditText inputField = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
                            if (inputField != null) {
                                id = DrawableIds.form_input_layout;
                                TextInputLayout inputLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
                                if (inputLayout != null) {
                                    // The root is cast to MaterialCardView, so binding any other
                                    // root type throws ClassCastException even when all six
                                    // children exist.
                                    return new CardFormBinding((MaterialCardView) rootView, primaryButton, secondaryButton, titleText,
                                            subtitleText, inputField, inputLayout);
                                }
                            }
                        }
                    }
                }
            }
            break missingId;
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
