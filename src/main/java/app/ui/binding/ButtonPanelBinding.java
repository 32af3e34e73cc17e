/*
 * Gives typed access to a panel layout's title, three buttons and footer text. inflate creates the
 * root and optionally adds it to a parent, then bind resolves the children by ID in a fixed order
 * and returns a holder only when all five exist. The first absent child stops the chain and
 * produces an exception naming it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import app.res.DrawableIds;
import app.res.LayoutIds;

public final class ButtonPanelBinding {
    private final ConstraintLayout rootView;

    public final TextView titleText;
    public final AppCompatButton primaryButton;
    public final AppCompatButton secondaryButton;
    public final AppCompatButton tertiaryButton;
    public final TextView footerText;

    private ButtonPanelBinding(ConstraintLayout rootView, TextView titleText, AppCompatButton primaryButton, AppCompatButton secondaryButton, AppCompatButton tertiaryButton, TextView footerText) {
        this.rootView = rootView;
        this.titleText = titleText;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.tertiaryButton = tertiaryButton;
        this.footerText = footerText;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * The inflater is told not to attach, so its return value is the panel root that bind needs;
     * when z is true, attachment happens afterwards through addView and needs a non-null
     * viewGroup.
     */
    public static ButtonPanelBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(LayoutIds.button_panel, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    /**
     * Lookups nest, so each one runs only if the previous one succeeded; the root is cast to
     * ConstraintLayout only after all five children are found.
     */
    public static ButtonPanelBinding bind(View view) {
        int i = DrawableIds.panel_title_text;
        TextView textView = (TextView) ViewBindings.findChildViewById(view, i);
        if (textView != null) {
            i = DrawableIds.primary_button;
            AppCompatButton appCompatButton = (AppCompatButton) ViewBindings.findChildViewById(view, i);
            if (appCompatButton != null) {
                i = DrawableIds.secondary_button;
                AppCompatButton appCompatButton2 = (AppCompatButton) ViewBindings.findChildViewById(view, i);
                if (appCompatButton2 != null) {
                    i = DrawableIds.tertiary_button;
                    AppCompatButton appCompatButton3 = (AppCompatButton) ViewBindings.findChildViewById(view, i);
                    if (appCompatButton3 != null) {
                        i = DrawableIds.panel_footer_text;
                        TextView textView2 = (TextView) ViewBindings.findChildViewById(view, i);
                        if (textView2 != null) {
                            return new ButtonPanelBinding((ConstraintLayout) view, textView, appCompatButton, appCompatButton2, appCompatButton3, textView2);
                        }
                    }
                }
            }
        }
        // Reached when any lookup returns null; i was set just before that lookup, so a missing
        // secondary_button reports secondary_button rather than an earlier ID.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
