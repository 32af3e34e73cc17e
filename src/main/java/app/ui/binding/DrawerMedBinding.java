/*
 * Wraps the drawer_med layout. inflate creates the view tree, adds it to a parent if asked, and
 * hands it to bind. bind finds seventeen views by ID, checks each one against null, and only when
 * all are found calls the private constructor, which stores them in final fields. innerDrawer is
 * not looked up but taken from the root, so getRoot and innerDrawer give the same DrawerLayout.
 * The constructor is private, so bind is the only way to get an instance.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.res.LayoutIds;
import res.ViewIds;

/**
 * Typed references into the drawer layout; every field is non-null after bind, since any missing
 * view aborts with an exception.
 */
public final class DrawerMedBinding {
  /**
   * Not public; callers reach it through getRoot, which returns it typed as DrawerLayout.
   */
  private final DrawerLayout rootView;

  /**
   * All view fields are final and set only in the constructor, so a binding keeps the views of the
   * one tree it was built from; a newly inflated layout needs a new binding.
   */
  public final CoordinatorLayout coordinatorLayout;

  public final NavigationView navigationView;

  public final ImageButton backButton;

  public final ImageButton helpButton;

  public final TextView footerText;

  public final FragmentContainerView fragmentContainer;

  public final DrawerLayout innerDrawer;

  public final ImageView connectingIndicator;

  public final ImageButton menuButton;

  public final ImageButton searchButton;

  public final ImageButton settingsButton;

  public final ImageButton shareButton;

  public final TextView statusText;

  public final TextView subtitleText;

  public final TextView titleText;

  public final TextView toolbarTitle;

  public final TextView syncText;

  public final CircularProgressIndicator loader;

  /**
   * Several parameters share a type (seven ImageButton, five TextView). Swapping two of them in
   * the call from bind still compiles but binds the wrong views, so keep that call in this
   * parameter order.
   */
  private DrawerMedBinding(@NonNull final DrawerLayout rootView,
      @NonNull final ImageButton menuButton, @NonNull final ImageView connectingIndicator,
      @NonNull final TextView titleText, @NonNull final TextView subtitleText,
      @NonNull final ImageButton backButton, @NonNull final DrawerLayout innerDrawer,
      @NonNull final TextView toolbarTitle, @NonNull final ImageButton searchButton,
      @NonNull final ImageButton settingsButton,
      @NonNull final FragmentContainerView fragmentContainer,
      @NonNull final NavigationView navigationView, @NonNull final TextView footerText,
      @NonNull final ImageButton shareButton, @NonNull final ImageButton helpButton,
      @NonNull final CoordinatorLayout coordinatorLayout, @NonNull final TextView statusText,
      @NonNull final TextView syncText, @NonNull final CircularProgressIndicator loader) {
    // Each argument goes to the field of the same name, so the order in which fields are declared
    // does not matter.
    this.rootView = rootView;
    this.menuButton = menuButton;
    this.connectingIndicator = connectingIndicator;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.backButton = backButton;
    this.innerDrawer = innerDrawer;
    this.toolbarTitle = toolbarTitle;
    this.searchButton = searchButton;
    this.settingsButton = settingsButton;
    this.fragmentContainer = fragmentContainer;
    this.navigationView = navigationView;
    this.footerText = footerText;
    this.shareButton = shareButton;
    this.helpButton = helpButton;
    this.coordinatorLayout = coordinatorLayout;
    this.statusText = statusText;
    this.syncText = syncText;
    this.loader = loader;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * The root gets no parent layout params and is not attached; the caller adds it to a container.
   */
  @NonNull
  public static DrawerMedBinding inflate(@NonNull final LayoutInflater inflater) {
    // Passes a null parent and false; the three-argument form only uses parent for layout params
    // and when attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DrawerMedBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // The parent supplies only layout params here; attaching is done separately below.
    final View root = inflater.inflate(LayoutIds.drawer_med, parent, false);
    // Parent must be non-null when attachToParent is true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs after attaching, so if a view is missing the exception is thrown with root already
    // added to parent.
    return bind(root);
  }

  /**
   * rootView must be a DrawerLayout, and every listed ID must exist below it. Lookups stop at the
   * first missing one.
   */
  @NonNull
  public static DrawerMedBinding bind(@NonNull final View rootView) {
    // Each missing child view breaks out of the block so that its ID can be reported.
    int id;
    // id is declared outside the labelled block so it still holds the failing ID after a break; a
    // successful bind returns from inside the block and never reaches the code after it.
    missingId: {
      // Lookups run in this order, which differs from the constructor's; if both backButton and
      // loader are missing, backButton is the one reported.
      id = ViewIds.menuButton;
      // findChildViewById searches only below the root and never matches the root itself. It
      // returns null when the root is not a ViewGroup, so such a root is reported as missing
      // menuButton.
      final ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = ViewIds.connectingIndicator;
      // The result is cast on assignment, so a view with this ID but of another type throws
      // ClassCastException instead of the missing-ID exception.
      final ImageView connectingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (connectingIndicator == null) {
        break missingId;
      }

      id = ViewIds.titleText;
      final TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ViewIds.subtitleText;
      final TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = ViewIds.backButton;
      final ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      // innerDrawer is rootView itself, the same object getRoot() returns. If the first five
      // views exist but the root is another type, this cast throws ClassCastException before any
      // missing-ID check runs.
      final DrawerLayout innerDrawer = (DrawerLayout) rootView;
      id = ViewIds.toolbarTitle;
      final TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      id = ViewIds.searchButton;
      final ImageButton searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = ViewIds.settingsButton;
      final ImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = ViewIds.fragmentContainer;
      final FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = ViewIds.navigationView;
      final NavigationView navigationView = ViewBindings.findChildViewById(rootView, id);
      if (navigationView == null) {
        break missingId;
      }

      id = ViewIds.footerText;
      final TextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      id = ViewIds.shareButton;
      final ImageButton shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = ViewIds.helpButton;
      final ImageButton helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      id = ViewIds.coordinatorLayout;
      final CoordinatorLayout coordinatorLayout = ViewBindings.findChildViewById(rootView, id);
      if (coordinatorLayout == null) {
        break missingId;
      }

      id = ViewIds.statusText;
      final TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = ViewIds.syncText;
      final TextView syncText = ViewBindings.findChildViewById(rootView, id);
      if (syncText == null) {
        break missingId;
      }

      id = ViewIds.loader;
      // This is the last lookup; passing it means all seventeen views were found.
      final CircularProgressIndicator loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      // This cast repeats the one above on the same object, so it cannot fail here.
      return new DrawerMedBinding((DrawerLayout) rootView, menuButton, connectingIndicator, titleText,
          subtitleText, backButton, innerDrawer, toolbarTitle, searchButton, settingsButton,
          fragmentContainer, navigationView, footerText, shareButton, helpButton, coordinatorLayout,
          statusText, syncText, loader);
    }
    // getResourceName returns the package:type/entry form, so the message names the exact ID that
    // failed. An ID that is not a known resource makes this call throw Resources.NotFoundException
    // instead.
    final String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so neither bind nor inflate declares it, and it surfaces wherever the binding is
    // first created.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
