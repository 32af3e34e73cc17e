/*
 * Binds the progress item layout: fourteen child views under a ConstraintLayout root, each reached
 * through a final public field. The one-argument inflate delegates with no parent and no
 * attaching; the three-argument form inflates LayoutIds.progressItem, attaches on request and
 * calls bind. bind checks each id in a fixed order and either builds the binding with every view
 * or throws for the first absent one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.res.LayoutIds;
import res.ViewIds;

public final class ProgressItemBinding {
    private final ConstraintLayout root;

    public final LinearLayout layout;

    public final TextView titleView;

    public final TextView subtitleView;

    public final TextView textView;

    public final TextView textView1;

    public final TextView textView2;

    public final ImageView imageView;

    /**
     * Filled from the local button in bind, looked up with ViewIds.startTestButton; pinCodeButton
     * below comes from button1.
     */
    public final MaterialButton startTestButton;

    public final MaterialButton pinCodeButton;

    public final MaterialCardView cardView;

    public final CircularProgressIndicator progressIndicator;

    public final LinearLayout layout1;

    public final ImageView imageView1;

    /**
     * Filled from the local textView3 in bind, which holds the view at ViewIds.blockerTimer rather
     * than a Fourth text view.
     */
    public final TextView blockerTimer;

    /**
     * Called only from bind with non-null views. Arguments match by position, and six TextView
     * parameters and two MaterialButton ones sit among them, so a swap compiles and binds the
     * wrong view.
     */
    private ProgressItemBinding(ConstraintLayout root, LinearLayout layout, TextView titleView,
            TextView subtitleView, TextView textView, TextView textView1, TextView textView2,
            ImageView imageView, MaterialButton startTestButton, MaterialButton pinCodeButton,
            MaterialCardView cardView, CircularProgressIndicator progressIndicator,
            LinearLayout layout1, ImageView imageView1, TextView blockerTimer) {
        this.root = root;
        this.layout = layout;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.textView = textView;
        this.textView1 = textView1;
        this.textView2 = textView2;
        this.imageView = imageView;
        this.startTestButton = startTestButton;
        this.pinCodeButton = pinCodeButton;
        this.cardView = cardView;
        this.progressIndicator = progressIndicator;
        this.layout1 = layout1;
        this.imageView1 = imageView1;
        this.blockerTimer = blockerTimer;
    }

    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * With a null parent LayoutInflater ignores the layout params declared on the root, so whoever
     * adds the view later supplies them or gets the container's defaults.
     */
    public static ProgressItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates without attaching so bind receives the layout root, not parent; attachToParent true
     * with a null parent throws from addView.
     */
    public static ProgressItemBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutIds.progressItem, parent, false);
        if (attachToParent) {
            // Added before bind, so a missing view leaves the tree attached when the exception
            // propagates.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ProgressItemBinding bind(View rootView) {
        // A failed lookup breaks out with the id of the missing view.
        int id;
        // id is updated before every lookup so the break carries the failing id. The numbered
        // fields pair with the Second and Third ids. For example, textView1 is the Second text
        // view. Keep that pairing when reordering.
        missingId: {
            // A root that is not a ViewGroup fails here, since findChildViewById returns null for
            // it, and the message names progressItemLayout.
            id = ViewIds.progressItemLayout;
            LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
            if (layout == null) {
                break missingId;
            }

            id = ViewIds.progressItemTitleView;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = ViewIds.progressItemSubtitleView;
            TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }

            id = ViewIds.progressItemTextView;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            id = ViewIds.progressItemSecondTextView;
            TextView textView1 = ViewBindings.findChildViewById(rootView, id);
            if (textView1 == null) {
                break missingId;
            }

            id = ViewIds.progressItemThirdTextView;
            TextView textView2 = ViewBindings.findChildViewById(rootView, id);
            if (textView2 == null) {
                break missingId;
            }

            id = ViewIds.progressItemImageView;
            ImageView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            id = ViewIds.startTestButton;
            MaterialButton button = ViewBindings.findChildViewById(rootView, id);
            if (button == null) {
                break missingId;
            }

            id = ViewIds.pinCodeButton;
            MaterialButton button1 = ViewBindings.findChildViewById(rootView, id);
            if (button1 == null) {
                break missingId;
            }

            id = ViewIds.progressItemCardView;
            MaterialCardView cardView = ViewBindings.findChildViewById(rootView, id);
            if (cardView == null) {
                break missingId;
            }

            id = ViewIds.progressItemProgressIndicator;
            CircularProgressIndicator progressIndicator = ViewBindings.findChildViewById(rootView, id);
            if (progressIndicator == null) {
                break missingId;
            }

            id = ViewIds.progressItemSecondLayout;
            LinearLayout layout1 = ViewBindings.findChildViewById(rootView, id);
            if (layout1 == null) {
                break missingId;
            }

            id = ViewIds.progressItemSecondImageView;
            ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
            if (imageView1 == null) {
                break missingId;
            }

            // The last lookup; the local name textView3 does not follow the Second and Third id
            // pattern noted above.
            id = ViewIds.blockerTimer;
            TextView textView3 = ViewBindings.findChildViewById(rootView, id);
            if (textView3 == null) {
                break missingId;
            }

            // The cast throws ClassCastException for a root that is not a ConstraintLayout; button
            // and button1 map to startTestButton and pinCodeButton, textView3 to blockerTimer.
            return new ProgressItemBinding((ConstraintLayout) rootView, layout, titleView,
                    subtitleView, textView, textView1, textView2, imageView, button, button1,
                    cardView, progressIndicator, layout1, imageView1, textView3);
        }
        // getResourceName yields the package:type/entry name, or throws
        // Resources.NotFoundException if the id does not resolve.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown instead of returning null, so no caller receives a partly bound item.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
