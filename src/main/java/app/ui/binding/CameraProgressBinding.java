/*
 * Binds the camera progress layout: inflate builds the tree from LayoutIds.cameraProgress and bind
 * finds twelve child views under its root in a fixed order, failing on the first absent one. Found
 * views go by position into the private constructor and become final public fields beside the
 * ConstraintLayout root. Numbered fields follow the Second to Fifth ids, so progressIndicator1 is
 * the Second indicator, textView1 the Second text view and textView4 the Fifth.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.res.LayoutIds;
import res.ViewIds;

public final class CameraProgressBinding {
    private final ConstraintLayout root;

    public final MaterialCardView cardView;

    /**
     * Uses the same ViewIds.previewView id as CameraBinding; lookups are confined to this
     * binding's root.
     */
    public final PreviewView previewView;

    public final CircularProgressIndicator progressIndicator;

    public final CircularProgressIndicator progressIndicator1;

    public final TextView textView;

    /**
     * Bound from ViewIds.bottomPanel through the local named layout in bind.
     */
    public final LinearLayout bottomPanel;

    public final LottieAnimationView lottieView;

    public final TextView textView1;

    public final TextView textView2;

    public final ConstraintLayout layout1;

    public final TextView textView3;

    public final TextView textView4;

    /**
     * Called only from bind with non-null views. Parameters are positional and include five
     * TextView parameters, so reordering any of them compiles but sends text to the wrong view.
     */
    private CameraProgressBinding(ConstraintLayout root, MaterialCardView cardView,
            PreviewView previewView, CircularProgressIndicator progressIndicator,
            CircularProgressIndicator progressIndicator1, TextView textView, LinearLayout bottomPanel,
            LottieAnimationView lottieView, TextView textView1, TextView textView2,
            ConstraintLayout layout1, TextView textView3, TextView textView4) {
        this.root = root;
        this.cardView = cardView;
        this.previewView = previewView;
        this.progressIndicator = progressIndicator;
        this.progressIndicator1 = progressIndicator1;
        this.textView = textView;
        this.bottomPanel = bottomPanel;
        this.lottieView = lottieView;
        this.textView1 = textView1;
        this.textView2 = textView2;
        this.layout1 = layout1;
        this.textView3 = textView3;
        this.textView4 = textView4;
    }

    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * Inflates without attaching so bind receives the layout root, then adds it to parent on
     * request; a non-null parent still supplies layout params, and attachToParent true with a null
     * parent throws from addView.
     */
    public static CameraProgressBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutIds.cameraProgress, parent, false);
        if (attachToParent) {
            // Added before bind runs, so a missing view leaves the tree attached when the
            // exception propagates.
            parent.addView(root);
        }
        return bind(root);
    }

    public static CameraProgressBinding bind(View rootView) {
        // A failed lookup breaks out with the id of the missing view.
        int id;
        // On success each lookup falls through to the return; the lines after the block run only
        // when id holds the first absent view in this order.
        missingId: {
            id = ViewIds.cameraProgressCardView;
            // Also fails if rootView is not a ViewGroup, since findChildViewById then returns null
            // and the message names cameraProgressCardView.
            MaterialCardView cardView = ViewBindings.findChildViewById(rootView, id);
            if (cardView == null) {
                break missingId;
            }

            id = ViewIds.previewView;
            PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
            if (previewView == null) {
                break missingId;
            }

            id = ViewIds.cameraProgressIndicator;
            CircularProgressIndicator progressIndicator = ViewBindings.findChildViewById(rootView, id);
            if (progressIndicator == null) {
                break missingId;
            }

            id = ViewIds.cameraProgressSecondIndicator;
            CircularProgressIndicator progressIndicator1 = ViewBindings.findChildViewById(rootView, id);
            if (progressIndicator1 == null) {
                break missingId;
            }

            id = ViewIds.cameraProgressTextView;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            id = ViewIds.bottomPanel;
            LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
            if (layout == null) {
                break missingId;
            }

            id = ViewIds.cameraProgressLottieView;
            LottieAnimationView lottieView = ViewBindings.findChildViewById(rootView, id);
            if (lottieView == null) {
                break missingId;
            }

            id = ViewIds.cameraProgressSecondTextView;
            TextView textView1 = ViewBindings.findChildViewById(rootView, id);
            if (textView1 == null) {
                break missingId;
            }

            id = ViewIds.cameraProgressThirdTextView;
            TextView textView2 = ViewBindings.findChildViewById(rootView, id);
            if (textView2 == null) {
                break missingId;
            }

            id = ViewIds.cameraProgressSecondLayout;
            ConstraintLayout layout1 = ViewBindings.findChildViewById(rootView, id);
            if (layout1 == null) {
                break missingId;
            }

            id = ViewIds.cameraProgressFourthTextView;
            TextView textView3 = ViewBindings.findChildViewById(rootView, id);
            if (textView3 == null) {
                break missingId;
            }

            id = ViewIds.cameraProgressFifthTextView;
            TextView textView4 = ViewBindings.findChildViewById(rootView, id);
            if (textView4 == null) {
                break missingId;
            }

            // The cast throws ClassCastException for a root that is not a ConstraintLayout; the
            // argument order must match the constructor exactly.
            return new CameraProgressBinding((ConstraintLayout) rootView, cardView, previewView,
                    progressIndicator, progressIndicator1, textView, layout, lottieView, textView1,
                    textView2, layout1, textView3, textView4);
        }
        // getResourceName gives the package:type/entry name for the message and throws
        // Resources.NotFoundException for an id it cannot resolve.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
