/*
 * Binds the main drawer screen, whose root is a DrawerLayout holding a toolbar-style row of image
 * buttons, status and version texts, a fragment host, a navigation view and a snackbar host.
 * inflate produces the root, and bind resolves sixteen children by ID in order. Two fields do not
 * come from lookups: drawerLayout is the root itself and syncStatusText repeats syncText. A
 * missing child throws with its resource name, and a root of another type fails at the cast
 * partway through the chain.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.navigation.NavigationView;

import app.res.DrawableIds;
import app.res.LayoutIds;

public final class DrawerMainBinding {
    /**
     * The inflated DrawerLayout root; bind stores the same object in drawerLayout as well.
     */
    private final DrawerLayout rootView;

    public final ImageButton menuButton;
    public final ImageView statusImage;
    public final TextView versionText;
    public final TextView ipText;
    public final ImageButton searchDeviceButton;
    /**
     * Not found by ID; it is the object getRoot returns, so drawer operations can go through
     * either reference.
     */
    public final DrawerLayout drawerLayout;
    public final TextView statusText;
    public final ImageButton disconnectDeviceBtn;
    public final ImageButton bluetoothButton;
    /**
     * Looked up under nav_host_fragment, not an ID matching the field name, so a missing-view
     * error for this field shows nav_host_fragment.
     */
    public final FragmentContainerView fragmentContainer;
    public final NavigationView navView;
    public final TextView syncText;
    /** The same view as syncText, under the name other screens use. */
    public final TextView syncStatusText;
    public final ImageButton locationButton;
    public final ImageButton restartAppBtn;
    public final CoordinatorLayout snackBarLayout;
    public final TextView resendText;
    public final TextView bottomSubtext;

    /**
     * Takes the root plus seventeen views: there are eighteen public fields, but syncText supplies
     * two of them, so the constructor has no separate parameter for syncStatusText.
     */
    private DrawerMainBinding(DrawerLayout rootView, ImageButton menuButton, ImageView statusImage, TextView versionText, TextView ipText, ImageButton searchDeviceButton, DrawerLayout drawerLayout, TextView statusText, ImageButton disconnectDeviceBtn, ImageButton bluetoothButton, FragmentContainerView fragmentContainer, NavigationView navView, TextView syncText, ImageButton locationButton, ImageButton restartAppBtn, CoordinatorLayout snackBarLayout, TextView resendText, TextView bottomSubtext) {
        this.rootView = rootView;
        this.menuButton = menuButton;
        this.statusImage = statusImage;
        this.versionText = versionText;
        this.ipText = ipText;
        this.searchDeviceButton = searchDeviceButton;
        this.drawerLayout = drawerLayout;
        this.statusText = statusText;
        this.disconnectDeviceBtn = disconnectDeviceBtn;
        this.bluetoothButton = bluetoothButton;
        this.fragmentContainer = fragmentContainer;
        this.navView = navView;
        this.syncText = syncText;
        // Assigned from the syncText parameter a second time, so setText through either field
        // changes the same TextView.
        this.syncStatusText = syncText;
        this.locationButton = locationButton;
        this.restartAppBtn = restartAppBtn;
        this.snackBarLayout = snackBarLayout;
        this.resendText = resendText;
        this.bottomSubtext = bottomSubtext;
    }

    public DrawerLayout getRoot() {
        return rootView;
    }

    /**
     * Overload for a detached root: with a null viewGroup the inflater has no parent to build the
     * root's layout params from, and nothing is attached.
     */
    public static DrawerMainBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * attachToRoot is false so the inflater returns the drawer root for bind; with z true, addView
     * attaches it afterwards and viewGroup must not be null.
     */
    public static DrawerMainBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(LayoutIds.drawer_main, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    /**
     * Resolves children strictly in order, each lookup nested under the previous non-null result,
     * with i updated before each one so the throw can report the ID being searched.
     */
    public static DrawerMainBinding bind(View view) {
        int i = DrawableIds.menu_button;
        ImageButton imageButton = (ImageButton) ViewBindings.findChildViewById(view, i);
        if (imageButton != null) {
            i = DrawableIds.status_image;
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, i);
            if (imageView != null) {
                i = DrawableIds.version_text;
                TextView textView = (TextView) ViewBindings.findChildViewById(view, i);
                if (textView != null) {
                    i = DrawableIds.ip_text;
                    TextView textView2 = (TextView) ViewBindings.findChildViewById(view, i);
                    if (textView2 != null) {
                        i = DrawableIds.search_device_button;
                        ImageButton imageButton2 = (ImageButton) ViewBindings.findChildViewById(view, i);
                        if (imageButton2 != null) {
                            // The root is cast here, after the fifth lookup and before status_text
                            // is searched. A root that is not a DrawerLayout throws a
                            // ClassCastException at this point, and i is left unchanged.
                            DrawerLayout drawerLayout = (DrawerLayout) view;
                            i = DrawableIds.status_text;
                            TextView textView3 = (TextView) ViewBindings.findChildViewById(view, i);
                            if (textView3 != null) {
                                i = DrawableIds.disconnect_device_btn;
                                ImageButton imageButton3 = (ImageButton) ViewBindings.findChildViewById(view, i);
                                if (imageButton3 != null) {
                                    i = DrawableIds.bluetooth_button;
                                    ImageButton imageButton4 = (ImageButton) ViewBindings.findChildViewById(view, i);
                                    if (imageButton4 != null) {
                                        i = DrawableIds.nav_host_fragment;
                                        FragmentContainerView fragmentContainerView = (FragmentContainerView) ViewBindings.findChildViewById(view, i);
                                        if (fragmentContainerView != null) {
                                            i = DrawableIds.nav_view;
                                            NavigationView navigationView = (NavigationView) ViewBindings.findChildViewById(view, i);
                                            if (navigationView != null) {
                                                // The single sync_text lookup later fills both
                                                // syncText and syncStatusText.
                                                i = DrawableIds.sync_text;
                                                TextView textView4 = (TextView) ViewBindings.findChildViewById(view, i);
                                                if (textView4 != null) {
                                                    i = DrawableIds.location_button;
                                                    ImageButton imageButton5 = (ImageButton) ViewBindings.findChildViewById(view, i);
                                                    if (imageButton5 != null) {
                                                        i = DrawableIds.restart_app_btn;
                                                        ImageButton imageButton6 = (ImageButton) ViewBindings.findChildViewById(view, i);
                                                        if (imageButton6 != null) {
                                                            // The snackbar host is a CoordinatorLayout found
                                                            // below the root, distinct from the DrawerLayout
                                                            // root itself.
                                                            i = DrawableIds.snack_bar_layout;
                                                            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) ViewBindings.findChildViewById(view, i);
                                                            if (coordinatorLayout != null) {
                                                                i = DrawableIds.resend_text;
                                                                TextView textView5 = (TextView) ViewBindings.findChildViewById(view, i);
                                                                if (textView5 != null) {
                                                                    i = DrawableIds.bottom_subtext;
                                                                    TextView textView6 = (TextView) ViewBindings.findChildViewById(view, i);
                                                                    if (textView6 != null) {
                                                                        // drawerLayout appears twice, filling both rootView
                                                                        // and drawerLayout.
                                                                        return new DrawerMainBinding(drawerLayout, imageButton, imageView, textView, textView2, imageButton2, drawerLayout, textView3, imageButton3, imageButton4, fragmentContainerView, navigationView, textView4, imageButton5, imageButton6, coordinatorLayout, textView5, textView6);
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
        // For example, if resend_text is absent, the fourteen earlier lookups succeed, i is
        // resend_text, and the message names that resource instead of bottom_subtext.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
