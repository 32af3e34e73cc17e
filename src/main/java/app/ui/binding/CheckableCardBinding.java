/*
 * Inflates or wraps the checkable_card layout and binds two nested cards and two check boxes found
 * under the root, plus the root itself. Creation always goes through bind, which checks the four
 * child IDs in order. If one is absent, it throws a NullPointerException naming the first missing
 * ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;

import androidx.viewbinding.ViewBindings;
import app.res.DrawableIds;
import app.res.LayoutIds;

public final class CheckableCardBinding {
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final MaterialCardView firstCard;

    @NonNull
    public final MaterialCardView secondCard;

    @NonNull
    public final MaterialCheckBox firstCheckBox;

    @NonNull
    public final MaterialCheckBox secondCheckBox;

    /**
     * Set from the root view rather than from a child lookup, so thirdCard and getRoot return the
     * same object.
     */
    @NonNull
    public final MaterialCardView thirdCard;

    private CheckableCardBinding(
            @NonNull MaterialCardView rootView,
            @NonNull MaterialCardView firstCard,
            @NonNull MaterialCardView secondCard,
            @NonNull MaterialCheckBox firstCheckBox,
            @NonNull MaterialCheckBox secondCheckBox,
            @NonNull MaterialCardView thirdCard) {
        this.rootView = rootView;
        this.firstCard = firstCard;
        this.secondCard = secondCard;
        this.firstCheckBox = firstCheckBox;
        this.secondCheckBox = secondCheckBox;
        this.thirdCard = thirdCard;
    }

    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static CheckableCardBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached, with no parent and no attach.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CheckableCardBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutIds.checkable_card, parent, false);
        // When attachToParent is true, parent must be non-null, because addView on null throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CheckableCardBinding bind(@NonNull View rootView) {
        // Records the ID being looked up. If every check passes it goes unused; otherwise it names
        // the missing view in the exception message.
        int id;
        missingId:
        {
            id = DrawableIds.first_card;
            MaterialCardView firstCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
            if (firstCard != null) {
                id = DrawableIds.second_card;
                MaterialCardView secondCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
                if (secondCard != null) {
                    // Check boxes are looked up only after both nested cards are found. If
                    // first_card is missing, the message names first_card even when the check
                    // boxes are missing too, since only the first failure is reported.
                    id = DrawableIds.first_check_box;
                    MaterialCheckBox firstCheckBox = (MaterialCheckBox) ViewBindings.findChildViewById(rootView, id);
                    if (firstCheckBox != null) {
                        id = DrawableIds.second_check_box;
                        MaterialCheckBox secondCheckBox = (MaterialCheckBox) ViewBindings.findChildViewById(rootView, id);
                        if (secondCheckBox != null) {
                            // The root card itself also serves as the last bound card.
                            return new CheckableCardBinding((MaterialCardView) rootView, firstCard, secondCard, firstCheckBox,
                                    secondCheckBox, (MaterialCardView) rootView);
                        }
                    }
                }
            }
            // Reached only when some lookup returned null; leaving the labeled block falls through
            // to the throw.
            break missingId;
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
