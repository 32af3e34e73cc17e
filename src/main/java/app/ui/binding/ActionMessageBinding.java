/*
 * Wraps the views of one inflated layout so callers reach its button and message text through
 * typed fields. inflate or inflateDetached produces the layout root, and bind looks up each
 * required child, builds the holder only when both are found, and otherwise throws an exception
 * naming the missing one.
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

public final class ActionMessageBinding {
    private final ConstraintLayout rootView;

    public final AppCompatButton actionButton;
    public final TextView messageText;

    private ActionMessageBinding(ConstraintLayout rootView, AppCompatButton actionButton, TextView messageText) {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.messageText = messageText;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ActionMessageBinding inflateDetached(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * Inflates with attachToRoot false so LayoutInflater returns the new root rather than the
     * parent, then adds it to viewGroup by hand when z is true; viewGroup is only dereferenced on
     * that path.
     */
    public static ActionMessageBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(LayoutIds.action_message, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static ActionMessageBinding bind(View view) {
        int i = DrawableIds.action_button;
        AppCompatButton appCompatButton = (AppCompatButton) ViewBindings.findChildViewById(view, i);
        if (appCompatButton != null) {
            i = DrawableIds.message_text;
            TextView textView = (TextView) ViewBindings.findChildViewById(view, i);
            if (textView != null) {
                return new ActionMessageBinding((ConstraintLayout) view, appCompatButton, textView);
            }
        }
        // i holds the ID of the latest lookup, so the message names the first view not found, for
        // example message_text when the button exists but the text view does not.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
