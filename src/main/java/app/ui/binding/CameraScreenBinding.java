/*
 * Holds direct references to every named child of the camera screen layout, 37 views in all plus
 * the root, so screen code can reach headers, cards, buttons, animations, the progress bar, the
 * camera preview and labels without repeated lookups. inflate builds the layout from
 * LayoutIds.camera_screen and passes its root to bind, and bind can also be called on a root
 * inflated elsewhere. bind resolves 36 children by id one after another, each step nested inside
 * the previous null check, and builds the binding only when all are present. contentLayout is not
 * looked up; it is the root itself. A missing view ends the chain with a NullPointerException
 * naming its resource.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import androidx.viewbinding.ViewBindings;
import app.res.DrawableIds;
import app.res.LayoutIds;

public final class CameraScreenBinding {
    /**
     * Same object as contentLayout, because bind passes the cast root for both. The root is
     * therefore exposed twice: privately through getRoot and publicly as contentLayout.
     */
    private final ConstraintLayout rootView;
    public final LinearLayout actionsLayout;
    /**
     * Every view field is public final and set once by the private constructor, and none can be
     * null once bind returns. The binding keeps the whole view tree reachable for as long as the
     * binding itself is referenced.
     */
    public final MaterialButton cancelButton, confirmButton, firstButton, retryButton, secondButton;
    public final MaterialCardView detailCard, infoCard, summaryCard;
    public final ConstraintLayout contentLayout;
    public final Chip filterChip;
    public final ImageButton backButton;
    public final ImageView thumbnailImage;
    public final LinearProgressIndicator progressIndicator;
    public final LinearLayout bottomLayout, footerLayout, headerLayout, listLayout;
    public final MaterialButtonToggleGroup modeToggleGroup;
    /**
     * The Lottie views are resolved like any other child. The binding does not load, start or stop
     * animations; it only hands out references.
     */
    public final LottieAnimationView errorAnimation, loadingAnimation, scanAnimation, successAnimation;
    public final PreviewView cameraPreview;
    public final ShapeableImageView avatarImage;
    public final TextView counterText, detailText, errorText, hintText, messageText, statusText, subtitleText,
            summaryText, timeText, titleText, valueText;
    /**
     * Typed as plain View, so the divider lookup accepts a view of any class under that id. Every
     * other field's declared type is enforced by the cast on assignment in bind.
     */
    public final View divider;

    /**
     * Parameter order follows the lookup order in bind, not the field declaration order. Eleven
     * TextViews, five MaterialButtons, five LinearLayouts, four LottieAnimationViews and three
     * MaterialCardViews share types, so a swapped argument still compiles and quietly attaches a
     * field to the wrong view.
     */
    private CameraScreenBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout actionsLayout,
                                    @NonNull LottieAnimationView errorAnimation, @NonNull TextView detailText,
                                    @NonNull TextView errorText, @NonNull LinearLayout bottomLayout,
                                    @NonNull MaterialCardView detailCard,
                                    @NonNull LinearProgressIndicator progressIndicator,
                                    @NonNull LinearLayout footerLayout, @NonNull ImageButton backButton,
                                    @NonNull TextView statusText, @NonNull MaterialButtonToggleGroup modeToggleGroup,
                                    @NonNull MaterialButton cancelButton, @NonNull MaterialButton firstButton,
                                    @NonNull TextView titleText, @NonNull LinearLayout headerLayout,
                                    @NonNull LottieAnimationView loadingAnimation, @NonNull TextView hintText,
                                    @NonNull MaterialButton secondButton, @NonNull ShapeableImageView avatarImage,
                                    @NonNull LottieAnimationView successAnimation, @NonNull View divider,
                                    @NonNull PreviewView cameraPreview, @NonNull Chip filterChip,
                                    @NonNull TextView subtitleText, @NonNull ImageView thumbnailImage,
                                    @NonNull LinearLayout listLayout, @NonNull LottieAnimationView scanAnimation,
                                    @NonNull TextView timeText, @NonNull ConstraintLayout contentLayout,
                                    @NonNull MaterialButton confirmButton, @NonNull TextView messageText,
                                    @NonNull TextView valueText, @NonNull TextView summaryText,
                                    @NonNull MaterialButton retryButton, @NonNull MaterialCardView infoCard,
                                    @NonNull TextView counterText, @NonNull MaterialCardView summaryCard) {
        // The assignments mirror the parameter list one to one. Dropping one would not compile,
        // because every field is final and must be assigned exactly once here.
        this.rootView = rootView;
        this.actionsLayout = actionsLayout;
        this.errorAnimation = errorAnimation;
        this.detailText = detailText;
        this.errorText = errorText;
        this.bottomLayout = bottomLayout;
        this.detailCard = detailCard;
        this.progressIndicator = progressIndicator;
        this.footerLayout = footerLayout;
        this.backButton = backButton;
        this.statusText = statusText;
        this.modeToggleGroup = modeToggleGroup;
        this.cancelButton = cancelButton;
        this.firstButton = firstButton;
        this.titleText = titleText;
        this.headerLayout = headerLayout;
        this.loadingAnimation = loadingAnimation;
        this.hintText = hintText;
        this.secondButton = secondButton;
        this.avatarImage = avatarImage;
        this.successAnimation = successAnimation;
        this.divider = divider;
        this.cameraPreview = cameraPreview;
        this.filterChip = filterChip;
        this.subtitleText = subtitleText;
        this.thumbnailImage = thumbnailImage;
        this.listLayout = listLayout;
        this.scanAnimation = scanAnimation;
        this.timeText = timeText;
        this.contentLayout = contentLayout;
        this.confirmButton = confirmButton;
        this.messageText = messageText;
        this.valueText = valueText;
        this.summaryText = summaryText;
        this.retryButton = retryButton;
        this.infoCard = infoCard;
        this.counterText = counterText;
        this.summaryCard = summaryCard;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        // Returns the ConstraintLayout that was handed to bind, which is also the object held in
        // contentLayout.
        return rootView;
    }

    @NonNull
    public static CameraScreenBinding inflate(@NonNull LayoutInflater inflater) {
        // Overload with no parent. The inflater gets a null root, so the top view's own layout_
        // attributes have no parent to be resolved against, and nothing is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CameraScreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                  boolean attachToParent) {
        // parent only supplies layout params here. attachToRoot is false, so inflation never adds
        // the view, and the explicit addView below is the single place attachment happens. A
        // caller that passes true must also pass a non-null parent.
        View root = inflater.inflate(LayoutIds.camera_screen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs on the returned root whether or not it was attached, so the same lookups and
        // failures apply on both paths.
        return bind(root);
    }

    @NonNull
    public static CameraScreenBinding bind(@NonNull View rootView) {
        // id tracks the view currently being resolved. Because it is reassigned right before each
        // lookup, falling out of the nesting leaves it equal to the first id that was not found.
        // For example, if actions_layout and error_animation exist but detail_text does not,
        // control skips to the throw with id equal to DrawableIds.detail_text.
        int id = DrawableIds.actions_layout;
        // findChildViewById walks the root's children rather than testing the root. Each child's
        // findViewById searches its own subtree, so views nested at any depth are found. The
        // generic result is cast to LinearLayout on assignment, so a view of another class under
        // this id throws ClassCastException instead of reaching the missing-view message.
        LinearLayout actionsLayout = ViewBindings.findChildViewById(rootView, id);
        if (actionsLayout != null) {
            // This is the first of four LottieAnimationView lookups. Each of them requires that
            // class or a subclass under its id.
            id = DrawableIds.error_animation;
            LottieAnimationView errorAnimation = ViewBindings.findChildViewById(rootView, id);
            if (errorAnimation != null) {
                id = DrawableIds.detail_text;
                TextView detailText = ViewBindings.findChildViewById(rootView, id);
                if (detailText != null) {
                    id = DrawableIds.error_text;
                    TextView errorText = ViewBindings.findChildViewById(rootView, id);
                    if (errorText != null) {
                        id = DrawableIds.bottom_layout;
                        LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
                        if (bottomLayout != null) {
                            id = DrawableIds.detail_card;
                            MaterialCardView detailCard = ViewBindings.findChildViewById(rootView, id);
                            if (detailCard != null) {
                                id = DrawableIds.progress_indicator;
                                // The view under progress_indicator must be a
                                // LinearProgressIndicator or a subclass. A plain ProgressBar,
                                // which is a superclass, would fail the cast.
                                LinearProgressIndicator progressIndicator = ViewBindings.findChildViewById(rootView, id);
                                if (progressIndicator != null) {
                                    id = DrawableIds.footer_layout;
                                    LinearLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
                                    if (footerLayout != null) {
                                        id = DrawableIds.back_button;
                                        // Declared as ImageButton, not MaterialButton, so the back
                                        // button needs an ImageButton-compatible view in the
                                        // layout. A MaterialButton under this id would fail the
                                        // cast.
                                        ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
                                        if (backButton != null) {
                                            id = DrawableIds.status_text;
                                            TextView statusText = ViewBindings.findChildViewById(rootView, id);
                                            if (statusText != null) {
                                                id = DrawableIds.mode_toggle_group;
                                                MaterialButtonToggleGroup modeToggleGroup = ViewBindings.findChildViewById(rootView, id);
                                                if (modeToggleGroup != null) {
                                                    id = DrawableIds.cancel_button;
                                                    MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
                                                    if (cancelButton != null) {
                                                        id = DrawableIds.first_button;
                                                        // first_button and second_button are looked up
                                                        // separately from the toggle group even if they sit
                                                        // inside it, because the search reaches nested
                                                        // descendants. Their position inside or outside the
                                                        // group does not change how they are bound.
                                                        MaterialButton firstButton = ViewBindings.findChildViewById(rootView, id);
                                                        if (firstButton != null) {
                                                            id = DrawableIds.title_text;
                                                            TextView titleText = ViewBindings.findChildViewById(rootView, id);
                                                            if (titleText != null) {
                                                                id = DrawableIds.header_layout;
                                                                LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
                                                                if (headerLayout != null) {
                                                                    id = DrawableIds.loading_animation;
                                                                    LottieAnimationView loadingAnimation = ViewBindings.findChildViewById(rootView, id);
                                                                    if (loadingAnimation != null) {
                                                                        id = DrawableIds.hint_text;
                                                                        TextView hintText = ViewBindings.findChildViewById(rootView, id);
                                                                        if (hintText != null) {
                                                                            id = DrawableIds.second_button;
                                                                            MaterialButton secondButton = ViewBindings.findChildViewById(rootView, id);
                                                                            if (secondButton != null) {
                                                                                id = DrawableIds.avatar_image;
                                                                                // avatar_image must be a ShapeableImageView. The
                                                                                // later thumbnail_image lookup is typed as
                                                                                // ImageView, so it accepts a ShapeableImageView or
                                                                                // any other ImageView subclass.
                                                                                ShapeableImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
                                                                                if (avatarImage != null) {
                                                                                    id = DrawableIds.success_animation;
                                                                                    LottieAnimationView successAnimation = ViewBindings.findChildViewById(rootView, id);
                                                                                    if (successAnimation != null) {
                                                                                        id = DrawableIds.divider;
                                                                                        View divider = ViewBindings.findChildViewById(rootView, id);
                                                                                        if (divider != null) {
                                                                                            id = DrawableIds.camera_preview;
                                                                                            // The PreviewView is only stored. Connecting a
                                                                                            // camera stream to it happens wherever callers use
                                                                                            // cameraPreview, not in this class.
                                                                                            PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
                                                                                            if (cameraPreview != null) {
                                                                                                id = DrawableIds.filter_chip;
                                                                                                // A Chip is a kind of button, so filter_chip must be
                                                                                                // that class or a subclass of it. A plain TextView
                                                                                                // under this id fails the cast.
                                                                                                Chip filterChip = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (filterChip != null) {
                                                                                                    id = DrawableIds.subtitle_text;
                                                                                                    TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
                                                                                                    if (subtitleText != null) {
                                                                                                        id = DrawableIds.thumbnail_image;
                                                                                                        ImageView thumbnailImage = ViewBindings.findChildViewById(rootView, id);
                                                                                                        if (thumbnailImage != null) {
                                                                                                            id = DrawableIds.list_layout;
                                                                                                            LinearLayout listLayout = ViewBindings.findChildViewById(rootView, id);
                                                                                                            if (listLayout != null) {
                                                                                                                id = DrawableIds.scan_animation;
                                                                                                                LottieAnimationView scanAnimation = ViewBindings.findChildViewById(rootView, id);
                                                                                                                if (scanAnimation != null) {
                                                                                                                    id = DrawableIds.time_text;
                                                                                                                    TextView timeText = ViewBindings.findChildViewById(rootView, id);
                                                                                                                    if (timeText != null) {
                                                                                                                        // contentLayout is taken from the root by cast
                                                                                                                        // rather than by lookup, because findChildViewById
                                                                                                                        // only searches below the root and would never
                                                                                                                        // return it. The cast sits in the middle of the
                                                                                                                        // chain, so a root that is not a ConstraintLayout
                                                                                                                        // throws ClassCastException here, before
                                                                                                                        // confirm_button and the later views are checked,
                                                                                                                        // even if one of them is also missing.
                                                                                                                        ConstraintLayout contentLayout = (ConstraintLayout) rootView;

                                                                                                                        // The lookup chain resumes after the root cast, and
                                                                                                                        // the remaining eight children follow the same
                                                                                                                        // reassign-then-check pattern.
                                                                                                                        id = DrawableIds.confirm_button;
                                                                                                                        MaterialButton confirmButton = ViewBindings.findChildViewById(rootView, id);
                                                                                                                        if (confirmButton != null) {
                                                                                                                            id = DrawableIds.message_text;
                                                                                                                            TextView messageText = ViewBindings.findChildViewById(rootView, id);
                                                                                                                            if (messageText != null) {
                                                                                                                                id = DrawableIds.value_text;
                                                                                                                                TextView valueText = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                if (valueText != null) {
                                                                                                                                    id = DrawableIds.summary_text;
                                                                                                                                    TextView summaryText = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                    if (summaryText != null) {
                                                                                                                                        id = DrawableIds.retry_button;
                                                                                                                                        MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                        if (retryButton != null) {
                                                                                                                                            id = DrawableIds.info_card;
                                                                                                                                            // info_card and summary_card are both
                                                                                                                                            // MaterialCardView, like detail_card. Swapping their
                                                                                                                                            // ids in the layout would not fail here; each card
                                                                                                                                            // would simply be bound to the other field.
                                                                                                                                            MaterialCardView infoCard = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                            if (infoCard != null) {
                                                                                                                                                id = DrawableIds.counter_text;
                                                                                                                                                TextView counterText = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                if (counterText != null) {
                                                                                                                                                    id = DrawableIds.summary_card;
                                                                                                                                                    // Last lookup. Construction happens only when
                                                                                                                                                    // summary_card is found as well, so a partially
                                                                                                                                                    // bound screen is never returned.
                                                                                                                                                    MaterialCardView summaryCard = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                    if (summaryCard != null) {
                                                                                                                                                        // rootView is cast again for the first argument and
                                                                                                                                                        // is the same object as contentLayout. The arguments
                                                                                                                                                        // must stay in the constructor's parameter order.
                                                                                                                                                        return new CameraScreenBinding((ConstraintLayout) rootView,
                                                                                                                                                                actionsLayout, errorAnimation, detailText, errorText,
                                                                                                                                                                bottomLayout, detailCard, progressIndicator, footerLayout,
                                                                                                                                                                backButton, statusText, modeToggleGroup, cancelButton,
                                                                                                                                                                firstButton, titleText, headerLayout, loadingAnimation,
                                                                                                                                                                hintText, secondButton, avatarImage, successAnimation,
                                                                                                                                                                divider, cameraPreview, filterChip, subtitleText,
                                                                                                                                                                thumbnailImage, listLayout, scanAnimation, timeText,
                                                                                                                                                                contentLayout, confirmButton, messageText, valueText,
                                                                                                                                                                summaryText, retryButton, infoCard, counterText,
                                                                                                                                                                summaryCard);
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached from a failed null check at any depth. getResourceName converts the int id back
        // into a readable package:type/name string, so the exception states which view the layout
        // lacks.
        String missingId = rootView.getResources().getResourceName(id);
        // NullPointerException is unchecked, so callers of bind and inflate are not forced to
        // catch it. A layout that lacks any of the 36 ids fails on every bind.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
