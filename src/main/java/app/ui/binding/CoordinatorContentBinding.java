/*
 * Binds a coordinator-rooted layout holding a container, an edit icon, title and subtitle text, a
 * list, several linear panels and footer and count text. inflate creates the root and optionally
 * attaches it to a parent before calling bind. bind resolves ten children in a fixed order, casts
 * the root to CoordinatorLayout only after they are all found, and throws with the name of the
 * first missing ID otherwise.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import app.res.DrawableIds;
import app.res.LayoutIds;

public final class CoordinatorContentBinding {
    /**
     * Typed as CoordinatorLayout because bind casts the inflated root to that class; a differently
     * rooted layout fails at that cast.
     */
    private final CoordinatorLayout rootView;

    public final LinearLayout linearContainer;
    public final ImageView editButton;
    public final TextView titleText;
    public final TextView subtitleText;
    /**
     * Only the reference is held here; no adapter or layout manager is set by this binding.
     */
    public final RecyclerView recyclerView;
    public final LinearLayout firstPanel;
    /**
     * Typed as LinearLayout, matching the cast applied to the view found under sheet_resend_btn;
     * the same holds for sheetDeleteBtn.
     */
    public final LinearLayout sheetResendBtn;
    public final TextView footerText;
    public final LinearLayout sheetDeleteBtn;
    public final TextView countText;

    private CoordinatorContentBinding(CoordinatorLayout rootView, LinearLayout linearContainer, ImageView editButton, TextView titleText, TextView subtitleText, RecyclerView recyclerView, LinearLayout firstPanel, LinearLayout sheetResendBtn, TextView footerText, LinearLayout sheetDeleteBtn, TextView countText) {
        this.rootView = rootView;
        this.linearContainer = linearContainer;
        this.editButton = editButton;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.recyclerView = recyclerView;
        this.firstPanel = firstPanel;
        this.sheetResendBtn = sheetResendBtn;
        this.footerText = footerText;
        this.sheetDeleteBtn = sheetDeleteBtn;
        this.countText = countText;
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Passes attachToRoot false so the inflater returns the coordinator root itself; with z true
     * the root is then added to viewGroup, which must be non-null on that path.
     */
    public static CoordinatorContentBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(LayoutIds.coordinator_content, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    /**
     * Each lookup runs only after the previous one returned non-null, and i always carries the ID
     * currently being searched so the final throw can report it.
     */
    public static CoordinatorContentBinding bind(View view) {
        int i = DrawableIds.linear_container;
        LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, i);
        if (linearLayout != null) {
            i = DrawableIds.edit_button;
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, i);
            if (imageView != null) {
                i = DrawableIds.title_text;
                TextView textView = (TextView) ViewBindings.findChildViewById(view, i);
                if (textView != null) {
                    i = DrawableIds.subtitle_text;
                    TextView textView2 = (TextView) ViewBindings.findChildViewById(view, i);
                    if (textView2 != null) {
                        i = DrawableIds.recycler_view;
                        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, i);
                        if (recyclerView != null) {
                            i = DrawableIds.first_panel;
                            LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(view, i);
                            if (linearLayout2 != null) {
                                i = DrawableIds.sheet_resend_btn;
                                LinearLayout linearLayout3 = (LinearLayout) ViewBindings.findChildViewById(view, i);
                                if (linearLayout3 != null) {
                                    i = DrawableIds.footer_text;
                                    TextView textView3 = (TextView) ViewBindings.findChildViewById(view, i);
                                    if (textView3 != null) {
                                        i = DrawableIds.sheet_delete_btn;
                                        LinearLayout linearLayout4 = (LinearLayout) ViewBindings.findChildViewById(view, i);
                                        if (linearLayout4 != null) {
                                            i = DrawableIds.count_text;
                                            TextView textView4 = (TextView) ViewBindings.findChildViewById(view, i);
                                            if (textView4 != null) {
                                                // All ten children are non-null here; the only
                                                // remaining failure is the root cast, which throws a
                                                // ClassCastException rather than the missing-view
                                                // exception.
                                                return new CoordinatorContentBinding((CoordinatorLayout) view, linearLayout, imageView, textView, textView2, recyclerView, linearLayout2, linearLayout3, textView3, linearLayout4, textView4);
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
        // For example, with every ID present except count_text, the nine earlier lookups succeed
        // and the message reports count_text.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
