/*
 * Inflates or wraps the search_list layout under a ConstraintLayout root. It binds a
 * FloatingActionButton, two ImageButtons, a RecyclerView, an AppCompat SearchView and a TextView.
 * bind looks the six IDs up in order and returns a new instance only when all are present.
 * Otherwise it throws a NullPointerException that names the first missing ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.viewbinding.ViewBindings;
import app.res.DrawableIds;
import app.res.LayoutIds;

public final class SearchListBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final FloatingActionButton addButton;

    /**
     * Filled from the view with ID delete_btn.
     */
    @NonNull
    public final ImageButton deleteBtn;

    @NonNull
    public final RecyclerView listView;

    /**
     * Typed as the androidx.appcompat SearchView, so the view under search_view must be that
     * class, not android.widget.SearchView, or the cast in bind fails.
     */
    @NonNull
    public final SearchView searchView;

    /**
     * Filled from the view with ID sync_btn.
     */
    @NonNull
    public final ImageButton syncBtn;

    /**
     * Filled from the view with ID info_text.
     */
    @NonNull
    public final TextView emptyText;

    private SearchListBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull FloatingActionButton addButton,
            @NonNull ImageButton deleteBtn,
            @NonNull RecyclerView listView,
            @NonNull SearchView searchView,
            @NonNull ImageButton syncBtn,
            @NonNull TextView emptyText) {
        this.rootView = rootView;
        this.addButton = addButton;
        this.deleteBtn = deleteBtn;
        this.listView = listView;
        this.searchView = searchView;
        this.syncBtn = syncBtn;
        this.emptyText = emptyText;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SearchListBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // With attach false, inflate returns the search_list root itself. If attachToParent is
        // true, parent must then be non-null for addView.
        View root = inflater.inflate(LayoutIds.search_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SearchListBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            id = DrawableIds.add_button;
            FloatingActionButton addButton = (FloatingActionButton) ViewBindings.findChildViewById(rootView, id);
            if (addButton != null) {
                id = DrawableIds.delete_btn;
                // delete_btn is held in local backButton and passed as deleteBtn.
                ImageButton backButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
                if (backButton != null) {
                    id = DrawableIds.list_view;
                    RecyclerView listView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                    if (listView != null) {
                        id = DrawableIds.search_view;
                        SearchView searchView = (SearchView) ViewBindings.findChildViewById(rootView, id);
                        if (searchView != null) {
                            id = DrawableIds.sync_btn;
                            // sync_btn is held in local filterButton and passed as syncBtn.
                            ImageButton filterButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
                            if (filterButton != null) {
                                id = DrawableIds.info_text;
                                TextView emptyText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (emptyText != null) {
                                    // Argument order matches the constructor. The two ImageButtons
                                    // share a type, so swapping backButton and filterButton would
                                    // still compile but bind each button to the other field.
                                    return new SearchListBinding((ConstraintLayout) rootView, addButton, backButton, listView, searchView,
                                            filterButton, emptyText);
                                }
                            }
                        }
                    }
                }
            }
            break missingId;
        }
        // For example, a layout holding every view except list_view reports list_view's full
        // resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
