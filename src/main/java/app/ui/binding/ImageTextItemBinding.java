/*
 * Wraps a ConstraintLayout with an image and a text child found by id; only bind is offered, so
 * the caller inflates the layout and passes its root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import res.ViewIds;

public final class ImageTextItemBinding {
    private final ConstraintLayout root;

    public final ImageView imageView;

    public final TextView textView;

    private ImageTextItemBinding(ConstraintLayout root, ImageView imageView, TextView textView) {
        this.root = root;
        this.imageView = imageView;
        this.textView = textView;
    }

    public ConstraintLayout getRoot() {
        return root;
    }

    public static ImageTextItemBinding bind(View rootView) {
        // A failed lookup breaks out with the id of the missing view.
        int id;
        // The image is looked up first, so with both views absent the message names
        // imageTextItemImageView; a root that is not a ViewGroup fails at that lookup too.
        missingId: {
            id = ViewIds.imageTextItemImageView;
            ImageView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            id = ViewIds.imageTextItemTextView;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            // Throws ClassCastException if the root is not a ConstraintLayout.
            return new ImageTextItemBinding((ConstraintLayout) rootView, imageView, textView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
