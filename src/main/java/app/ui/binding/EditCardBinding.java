/*
 * Inflates or wraps the edit_card layout, binding an error TextView and a PIN code
 * TextInputEditText under a MaterialCardView root. bind fills contentCard from the root itself and
 * checks the two child IDs in order. If either is absent, it throws a NullPointerException naming
 * the first missing ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

import androidx.viewbinding.ViewBindings;
import app.res.DrawableIds;
import app.res.LayoutIds;

public final class EditCardBinding {
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final MaterialCardView contentCard;

    @NonNull
    public final TextView errorText;

    /**
     * Holds the view with ID pin_code_et; nothing here reads or checks its text.
     */
    @NonNull
    public final TextInputEditText pinCodeEt;

    private EditCardBinding(
            @NonNull MaterialCardView rootView,
            @NonNull MaterialCardView contentCard,
            @NonNull TextView errorText,
            @NonNull TextInputEditText pinCodeEt) {
        this.rootView = rootView;
        this.contentCard = contentCard;
        this.errorText = errorText;
        this.pinCodeEt = pinCodeEt;
    }

    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static EditCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static EditCardBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutIds.edit_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static EditCardBinding bind(@NonNull View rootView) {
        // The root card is also exposed as the content card.
        MaterialCardView contentCard = (MaterialCardView) rootView;
        // The root is cast before any lookup, so a root that is not a MaterialCardView fails with
        // ClassCastException before a missing child could be reported.
        int id;
        missingId:
        {
            // error_text is checked first, so when both children are absent the message names
            // error_text.
            id = DrawableIds.error_text;
            TextView labelText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (labelText != null) {
                id = DrawableIds.pin_code_et;
                TextInputEditText inputField = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
                if (inputField != null) {
                    return new EditCardBinding((MaterialCardView) rootView, contentCard, labelText, inputField);
                }
            }
            break missingId;
        }
        // getResourceName turns the numeric ID into its full package:type/name form for the
        // message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
