/*
 * Wraps a layout whose ConstraintLayout root contains one ImageView, which bind resolves and
 * exposes as photoImage. Both inflate overloads end in bind, and the one-argument form inflates
 * with no parent and never attaches.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;
import app.res.DrawableIds;
import app.res.LayoutIds;

public final class PhotoBinding {
    private final ConstraintLayout rootView;
    public final ImageView photoImage;

    private PhotoBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView photoImage) {
        this.rootView = rootView;
        this.photoImage = photoImage;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PhotoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PhotoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                           boolean attachToParent) {
        // parent supplies layout params only. Attachment, when requested, is the separate addView
        // call, which needs a non-null parent.
        View root = inflater.inflate(LayoutIds.photo, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PhotoBinding bind(@NonNull View rootView) {
        int id = DrawableIds.photo_image;
        ImageView photoImage = ViewBindings.findChildViewById(rootView, id);
        // With only one child to find, a single null check replaces a nested chain. id is never
        // reassigned, so the message can only name photo_image.
        if (photoImage == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // The root cast comes after the lookup, so a missing image is reported before a root that
        // is not a ConstraintLayout raises ClassCastException.
        return new PhotoBinding((ConstraintLayout) rootView, photoImage);
    }
}
