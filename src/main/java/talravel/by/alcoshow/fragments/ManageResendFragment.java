/*
 * Shows a tabbed pager. It inflates a layout holding a TabLayout and a ViewPager2, fills the pager
 * from a ResendPagerAdapter built on this fragment, and uses a TabLayoutMediator to label each tab
 * with the adapter's page title for that position. The binding set in onCreateView must exist
 * before onViewCreated calls setupViewPager. Both entering and leaving use a horizontal
 * shared-axis transition.
 */
package talravel.by.alcoshow.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.transition.MaterialSharedAxis;

import adapters.ResendPagerAdapter;
import app.ui.binding.TabPagerBinding;
import kotlin.jvm.internal.Intrinsics;

public final class ManageResendFragment extends Fragment {
    private @Nullable Activity activity;
    private @Nullable Context context;
    private @Nullable TabPagerBinding binding;
    private @Nullable SharedPreferences preferences;

    /**
     * The adapter is set before the mediator is attached, because TabLayoutMediator.attach needs
     * the ViewPager2 to have an adapter already; it then creates one tab per adapter item.
     */
    private final void setupViewPager() {
        final ResendPagerAdapter adapter = new ResendPagerAdapter(this);

        // A missing binding throws an uninitialized-property exception naming binding rather than
        // a bare NullPointerException.
        final TabPagerBinding safeBinding0 = binding;
        if (safeBinding0 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }
        safeBinding0.viewPager.setAdapter(adapter);
        final TabLayout tabLayout = safeBinding0.tabLayout;

        final TabPagerBinding safeBinding2 = this.binding;
        if (safeBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }
        final ViewPager2 viewPager = safeBinding2.viewPager;

        // The mediator calls this for each position; for example, position 0 gets
        // adapter.getPageTitle(0) as its text.
        final TabLayoutMediator.TabConfigurationStrategy strategy = (tab, position) -> {
            configureTab(adapter, tab, position);
        };

        new TabLayoutMediator(tabLayout, viewPager, strategy).attach();
    }

    private static void configureTab(ResendPagerAdapter adapter, TabLayout.Tab tab, int position) {
        CharSequence pageTitle = adapter.getPageTitle(position);
        tab.setText(pageTitle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false means the inflater only uses container for layout parameters, and the
        // fragment manager attaches the returned root itself.
        final TabPagerBinding safeBinding0 = TabPagerBinding.inflate(inflater, container, false);
        binding = safeBinding0;
        if (safeBinding0 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }

        final ConstraintLayout root0 = safeBinding0.getRoot();
        Intrinsics.checkNotNullExpressionValue(root0, "getRoot(...)");
        return root0;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opens the private settings preferences each time the fragment starts and keeps them in
        // the field.
        final SharedPreferences preferences = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(preferences, "getSharedPreferences(...)");
        this.preferences = preferences;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        setupViewPager();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both transitions slide along the X axis with forward set to false, so entering and
        // leaving use the backward direction.
        setEnterTransition(new MaterialSharedAxis(MaterialSharedAxis.X, false));
        setExitTransition(new MaterialSharedAxis(MaterialSharedAxis.X, false));

        // requireContext and requireActivity throw IllegalStateException if the fragment is not
        // attached; onCreate runs after attachment, so both are available here.
        final Context context = requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
        this.context = context;

        final FragmentActivity activity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity(...)");
        this.activity = activity;
    }
}
