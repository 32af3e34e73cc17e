/*
 * Inflates or wraps the progress_action layout under a ConstraintLayout root. It binds a
 * MaterialButton, a LinearLayout container, a ProgressBar, a state ImageView and two TextViews.
 * bind walks the six IDs in order and throws a NullPointerException naming the first absent one.
 * Otherwise it returns an instance holding all six plus the root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;

import androidx.viewbinding.ViewBindings;
import app.res.DrawableIds;
import app.res.LayoutIds;

public final class ProgressActionBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final MaterialButton actionButton;

    @NonNull
    public final LinearLayout container;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final ProgressBar progressBar;

    /**
     * Filled from the view with ID state_icon.
     */
    @NonNull
    public final ImageView stateIcon;

    /**
     * Filled from the view with ID description_text.
     */
    @NonNull
    public final TextView descriptionText;

    private ProgressActionBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull MaterialButton actionButton,
            @NonNull LinearLayout container,
            @NonNull TextView titleText,
            @NonNull ProgressBar progressBar,
            @NonNull ImageView stateIcon,
            @NonNull TextView descriptionText) {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.container = container;
        this.titleText = titleText;
        this.progressBar = progressBar;
        this.stateIcon = stateIcon;
        this.descriptionText = descriptionText;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * parent must be non-null when attachToParent is true, since addView is called on it directly.
     */
    @NonNull
    public static ProgressActionBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attach false so the returned View is the progress_action root, not parent.
        View root = inflater.inflate(LayoutIds.progress_action, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ProgressActionBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            // The button ID checked here is progress_action_button. The order of these lookups
            // decides which missing ID gets reported.
            id = DrawableIds.progress_action_button;
            MaterialButton actionButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (actionButton != null) {
                id = DrawableIds.container;
                LinearLayout container = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                if (container != null) {
                    id = DrawableIds.progress_title_text;
                    TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (titleText != null) {
                        id = DrawableIds.progress_bar;
                        // Typed as the framework ProgressBar, so any ProgressBar subclass under
                        // this ID also passes the cast.
                        ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                        if (progressBar != null) {
                            id = DrawableIds.state_icon;
                            ImageView iconImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
                            if (iconImage != null) {
                                id = DrawableIds.description_text;
                                TextView captionText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (captionText != null) {
                                    // iconImage and captionText become stateIcon and
                                    // descriptionText in the constructor.
                                    return new ProgressActionBinding((ConstraintLayout) rootView, actionButton, container, titleText,
                                            progressBar, iconImage, captionText);
                                }
                            }
                        }
                    }
                }
            }
            break missingId;
        }
        // Reports only one ID. For example, it reports container when the button exists but the
        // container is absent.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
