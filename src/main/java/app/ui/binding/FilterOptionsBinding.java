/*
 * Binds the filter options layout: a FlexboxLayout, a title and subtitle TextView, a
 * TextInputEditText and seven MaterialCheckBox views named monCheck through sunCheck. inflate
 * creates the tree from LayoutIds.filterOptions and hands the root to bind, which finds each view
 * under it in a fixed order and builds the binding only when all eleven exist, otherwise throwing
 * for the first absent id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import app.res.LayoutIds;
import res.ViewIds;

public final class FilterOptionsBinding {
    private final ConstraintLayout root;

    public final FlexboxLayout flexbox;

    public final TextView titleView;

    public final TextView subtitleView;

    public final MaterialCheckBox monCheck;

    public final MaterialCheckBox tueCheck;

    /**
     * Sits between tueCheck and wedCheck in both the lookup order and the constructor parameters,
     * breaking the run of check boxes.
     */
    public final TextInputEditText editText;

    public final MaterialCheckBox wedCheck;

    public final MaterialCheckBox thuCheck;

    public final MaterialCheckBox friCheck;

    public final MaterialCheckBox satCheck;

    public final MaterialCheckBox sunCheck;

    /**
     * Apart from editText the check box parameters come in a row of one type, so the compiler
     * cannot catch a swap among them; bind must pass them in this order.
     */
    private FilterOptionsBinding(ConstraintLayout root, FlexboxLayout flexbox, TextView titleView,
            TextView subtitleView, MaterialCheckBox monCheck, MaterialCheckBox tueCheck,
            TextInputEditText editText, MaterialCheckBox wedCheck, MaterialCheckBox thuCheck,
            MaterialCheckBox friCheck, MaterialCheckBox satCheck, MaterialCheckBox sunCheck) {
        this.root = root;
        this.flexbox = flexbox;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.monCheck = monCheck;
        this.tueCheck = tueCheck;
        this.editText = editText;
        this.wedCheck = wedCheck;
        this.thuCheck = thuCheck;
        this.friCheck = friCheck;
        this.satCheck = satCheck;
        this.sunCheck = sunCheck;
    }

    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * Inflates without attaching so bind receives the layout root; a non-null parent still gives
     * layout params, and attachToParent true with a null parent throws from addView.
     */
    public static FilterOptionsBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutIds.filterOptions, parent, false);
        if (attachToParent) {
            // Added before bind, so a missing view leaves the tree in parent when the exception
            // propagates.
            parent.addView(root);
        }
        return bind(root);
    }

    public static FilterOptionsBinding bind(View rootView) {
        // A failed lookup breaks out with the id of the missing view.
        int id;
        // Only the return leaves this block normally; falling out of it means id names the first
        // absent view in lookup order.
        missingId: {
            id = ViewIds.filterOptionsFlexbox;
            FlexboxLayout flexbox = ViewBindings.findChildViewById(rootView, id);
            if (flexbox == null) {
                break missingId;
            }

            id = ViewIds.filterOptionsTitleView;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = ViewIds.filterOptionsSubtitleView;
            TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }

            // The locals run checkBox to checkBox6; checkBox1 is tueCheck, then editText is looked
            // up, so checkBox2 is wedCheck.
            id = ViewIds.monCheck;
            MaterialCheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
            if (checkBox == null) {
                break missingId;
            }

            id = ViewIds.tueCheck;
            MaterialCheckBox checkBox1 = ViewBindings.findChildViewById(rootView, id);
            if (checkBox1 == null) {
                break missingId;
            }

            id = ViewIds.filterOptionsEditText;
            TextInputEditText editText = ViewBindings.findChildViewById(rootView, id);
            if (editText == null) {
                break missingId;
            }

            id = ViewIds.wedCheck;
            MaterialCheckBox checkBox2 = ViewBindings.findChildViewById(rootView, id);
            if (checkBox2 == null) {
                break missingId;
            }

            id = ViewIds.thuCheck;
            MaterialCheckBox checkBox3 = ViewBindings.findChildViewById(rootView, id);
            if (checkBox3 == null) {
                break missingId;
            }

            id = ViewIds.friCheck;
            MaterialCheckBox checkBox4 = ViewBindings.findChildViewById(rootView, id);
            if (checkBox4 == null) {
                break missingId;
            }

            id = ViewIds.satCheck;
            MaterialCheckBox checkBox5 = ViewBindings.findChildViewById(rootView, id);
            if (checkBox5 == null) {
                break missingId;
            }

            id = ViewIds.sunCheck;
            MaterialCheckBox checkBox6 = ViewBindings.findChildViewById(rootView, id);
            if (checkBox6 == null) {
                break missingId;
            }

            // checkBox through checkBox6 land in monCheck, tueCheck, wedCheck, thuCheck, friCheck,
            // satCheck and sunCheck in that order; the cast throws ClassCastException if the root
            // is not a ConstraintLayout.
            return new FilterOptionsBinding((ConstraintLayout) rootView, flexbox, titleView,
                    subtitleView, checkBox, checkBox1, editText, checkBox2, checkBox3, checkBox4,
                    checkBox5, checkBox6);
        }
        // getResourceName yields the package:type/entry name for the message, or throws
        // Resources.NotFoundException if the id is unknown.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
