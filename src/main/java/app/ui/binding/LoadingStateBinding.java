/*
 * Inflates or wraps the loading_state layout and binds eight required descendants under a
 * ConstraintLayout root. These are two LinearLayouts, a Lottie animation view, a
 * CircularProgressIndicator and four TextViews. bind checks the IDs in a fixed order and returns a
 * new instance once all are found. Otherwise it throws a NullPointerException naming the first
 * missing ID. Callers reach the inflated tree through getRoot and the public fields.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import androidx.viewbinding.ViewBindings;
import app.res.DrawableIds;
import app.res.LayoutIds;

public final class LoadingStateBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final LinearLayout headerLayout;

    @NonNull
    public final LottieAnimationView animationView;

    /**
     * Filled from the view with ID loading_title_text.
     */
    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView messageText;

    @NonNull
    public final LinearLayout footerLayout;

    @NonNull
    public final CircularProgressIndicator progressIndicator;

    /**
     * Filled from the view with ID loading_status_text.
     */
    @NonNull
    public final TextView statusText;

    @NonNull
    public final TextView detailText;

    /**
     * Called only from bind, with non-null views. The two LinearLayout parameters and the four
     * TextView parameters share types, so their order must match the call in bind.
     */
    private LoadingStateBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull LinearLayout headerLayout,
            @NonNull LottieAnimationView animationView,
            @NonNull TextView titleText,
            @NonNull TextView messageText,
            @NonNull LinearLayout footerLayout,
            @NonNull CircularProgressIndicator progressIndicator,
            @NonNull TextView statusText,
            @NonNull TextView detailText) {
        this.rootView = rootView;
        this.headerLayout = headerLayout;
        this.animationView = animationView;
        this.titleText = titleText;
        this.messageText = messageText;
        this.footerLayout = footerLayout;
        this.progressIndicator = progressIndicator;
        this.statusText = statusText;
        this.detailText = detailText;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Pass a null parent with false for a detached root. Passing true with a null parent throws
     * NullPointerException at addView.
     */
    @NonNull
    public static LoadingStateBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false keeps the returned View as the layout's own root, which bind
        // then casts to ConstraintLayout.
        View root = inflater.inflate(LayoutIds.loading_state, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LoadingStateBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            // header_layout is checked first, so a layout lacking every view reports
            // header_layout.
            id = DrawableIds.header_layout;
            LinearLayout headerLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (headerLayout != null) {
                id = DrawableIds.animation_view;
                LottieAnimationView animationView = (LottieAnimationView) ViewBindings.findChildViewById(rootView, id);
                if (animationView != null) {
                    id = DrawableIds.loading_title_text;
                    TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (titleText != null) {
                        id = DrawableIds.message_text;
                        TextView messageText = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (messageText != null) {
                            id = DrawableIds.footer_layout;
                            LinearLayout footerLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                            if (footerLayout != null) {
                                // The result is cast to the Material CircularProgressIndicator, so
                                // a plain ProgressBar under this ID throws ClassCastException.
                                id = DrawableIds.progress_indicator;
                                CircularProgressIndicator progressIndicator = (CircularProgressIndicator) ViewBindings.findChildViewById(rootView, id);
                                if (progressIndicator != null) {
                                    id = DrawableIds.loading_status_text;
                                    TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (statusText != null) {
                                        id = DrawableIds.detail_text;
                                        TextView detailText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (detailText != null) {
                                            return new LoadingStateBinding((ConstraintLayout) rootView, headerLayout, animationView,
                                                    titleText, messageText, footerLayout, progressIndicator, statusText, detailText);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            break missingId;
        }
        // id still holds the failed lookup. For example, it is footer_layout when the header,
        // animation, title and message views exist but the footer does not.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
