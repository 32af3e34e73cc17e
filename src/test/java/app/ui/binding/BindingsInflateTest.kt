/*
 * Inflates each view binding inside a Robolectric AppCompatActivity and checks the two drawer
 * layouts against their navigation graphs. The activity's FragmentFactory builds real
 * NavHostFragments but a plain Fragment for every other class, so showing a drawer layout creates
 * its nav host and graph without running any screen. assertDestinations requires every top-level
 * node to be a fragment destination with a class name. It also requires every listed id, from menu
 * items and from ids the code navigates with, to resolve to such a destination. A failure names
 * the id's resource name.
 */
package app.ui.binding

import android.view.Menu
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.navigation.NavGraph
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import app.res.DrawableIds
import app.res.LayoutIds
import databinding.MedQuestionBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import res.R

/**
 * Every binding inflates from its layout (a missing view or a view of another class throws), and
 * the drawer layouts host the two navigation graphs, whose destinations all name a fragment class
 * and cover the ids the code navigates with.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BindingsInflateTest {

    /**
     * The factory is set after create() but before any layout becomes content, so every fragment
     * the nav hosts add goes through it.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get().apply {
        // The nav hosts create their start destination at once; a blank fragment stands in for
        // it, since the screens themselves are not under test here.
        supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            // Only NavHostFragment is built by its class name; any destination class becomes a
            // plain Fragment.
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                if (className == NavHostFragment::class.java.name) super.instantiate(classLoader, className) else Fragment()
        }
    }
    private val inflater = activity.layoutInflater
    /**
     * This parent only supplies layout params, since the calls pass false for attaching, so it
     * stays empty.
     */
    private val parent = FrameLayout(activity)

    @Test
    fun everyBindingInflatesFromItsLayout() {
        // Bindings whose inflate takes no parent are called with the inflater alone.
        // ImageTextItemBinding is bound to a view inflated by layout id instead.
        listOf(
            ActionMessageBinding.inflate(inflater, parent, false).root,
            ButtonPanelBinding.inflate(inflater, parent, false).root,
            CameraBinding.inflate(inflater, parent, false).root,
            CameraControlsBinding.inflate(inflater, parent, false).root,
            CameraFormBinding.inflate(inflater, parent, false).root,
            CameraProgressBinding.inflate(inflater, parent, false).root,
            CameraScreenBinding.inflate(inflater, parent, false).root,
            TonometerScreenBinding.inflate(inflater, parent, false).root,
            CardFormBinding.inflate(inflater).root,
            CheckBoxItemBinding.inflate(inflater, parent, false).root,
            CheckableCardBinding.inflate(inflater).root,
            ChipEditorBinding.inflate(inflater, parent, false).root,
            CoordinatorContentBinding.inflate(inflater, parent, false).root,
            EditCardBinding.inflate(inflater).root,
            FilterOptionsBinding.inflate(inflater, parent, false).root,
            FormScreenBinding.inflate(inflater, parent, false).root,
            ImageTextItemBinding.bind(inflater.inflate(LayoutIds.imageTextItem, parent, false)).root,
            LanguageDialogBinding.inflate(inflater, parent, false).root,
            LoadingStateBinding.inflate(inflater, parent, false).root,
            MedQuestionBinding.inflate(inflater, parent, false).root,
            MedStartBinding.inflate(inflater, parent, false).root,
            NewHomeBinding.inflate(inflater, parent, false).root,
            PhotoBinding.inflate(inflater).root,
            PinCodeBinding.inflate(inflater, parent, false).root,
            PinCodeChangeBinding.inflate(inflater, parent, false).root,
            ProgressActionBinding.inflate(inflater, parent, false).root,
            ProgressItemBinding.inflate(inflater).root,
            ScanResultBinding.inflate(inflater).rootView,
            SearchListBinding.inflate(inflater, parent, false).root,
            SettingsFormBinding.inflate(inflater, parent, false).root,
            TabPagerBinding.inflate(inflater, parent, false).root,
            TextStatsBinding.inflate(inflater).rootView,
        ).forEach { assertNotNull(it) }
        // MainActivity reads the same view under both names.
        val drawer = DrawerMainBinding.inflate(inflater)
        // This compares identity: both binding fields must hold one and the same View object.
        assertTrue(drawer.syncStatusText === drawer.syncText)
        // MedSettingsFragment hands this layout to an ArrayAdapter, which needs a TextView root.
        val spinnerRow = ArrayAdapter(activity, LayoutIds.spinnerItem, listOf("NO", "NC")).getView(0, null, parent)
        assertEquals("NO", (spinnerRow as TextView).text.toString())
    }

    @Test
    fun drawerLayoutsHostTheGraphsTheirMenusNavigateIn() {
        val drawer = DrawerMainBinding.inflate(inflater)
        // Setting the drawer as content makes its fragment container create the NavHostFragment,
        // and with it the graph.
        activity.setContentView(drawer.root)
        // MainActivity looks the nav host up by this id.
        val main = navGraph(R.id.nav_host_fragment)
        assertEquals(R.id.nav_home, main.startDestinationId)
        val menu = drawer.navView.menu
        // MainActivity handles these items itself; every other item navigates by its own id.
        val ownBranches = setOf(R.id.nav_settings_item, R.id.nav_feedback, R.id.nav_guide, R.id.nav_resend, R.id.nav_save_logs,
            R.id.nav_tester_data, R.id.nav_tester_records, R.id.nav_connect_device)
        // Top-level menu items that MainActivity does not handle itself, plus the ids navigated to
        // from code, must all be fragment destinations of the main graph.
        assertDestinations(main, items(menu).filter { it !in ownBranches } + listOf(R.id.nav_home, R.id.nav_main,
            R.id.nav_api_home, R.id.nav_identification, R.id.nav_waiting, R.id.nav_alco, R.id.nav_result, R.id.nav_settings,
            DrawableIds.homeFragment, DrawableIds.main_destination, DrawableIds.blocker_destination, DrawableIds.testFragment,
            DrawableIds.sleepFragment, DrawableIds.termFragment, DrawableIds.addEmployer, DrawableIds.backStackDestination))
        // getAction on the graph finds actions defined on the graph itself, so these two must
        // exist there.
        listOf(R.id.action_homeFragment, DrawableIds.actionUpdateEmployer).forEach { assertNotNull(main.getAction(it)) }
        // The !! fails if nav_api_home is missing. The splash action must then be reachable from
        // that destination.
        assertNotNull(main.findNode(R.id.nav_api_home)!!.getAction(R.id.action_api_frag_to_splash_frag))

        val med = DrawerMedBinding.inflate(inflater)
        activity.setContentView(med.root)
        // The med host is found through the container's own id.
        val medGraph = navGraph(med.fragmentContainer.id)
        // The med graph must start at medStartFragment.
        assertEquals(R.id.medStartFragment, medGraph.startDestinationId)
        // SettingsViewModel.navigateToNextStep pops to the steps root and navigates by step id.
        assertDestinations(medGraph, items(med.navigationView.menu).filter { it != DrawableIds.alcoTesterMenuItem } + listOf(
            DrawableIds.authFragment, DrawableIds.questionFragment, DrawableIds.thermometerFragment, DrawableIds.alcotestFragment,
            DrawableIds.tonometerFragment, DrawableIds.medStepsRootFragment, DrawableIds.finishFragment, DrawableIds.nextStep,
            R.id.medQuestion, R.id.medThermometerFragment, R.id.nextStepFragment, R.id.medAuthFragment, R.id.addEmployerFragment,
            DrawableIds.popUpTarget, DrawableIds.navigateOnTarget, DrawableIds.viewFooterTarget, DrawableIds.footerNavigateTarget,
            DrawableIds.navigateTarget, DrawableIds.mainDestination))
        // Like the main graph, the med graph must define these four actions itself.
        listOf(R.id.measureFragment, R.id.measurementFragment, R.id.action_welcomeFragment, DrawableIds.actionUpdateEmployer)
            .forEach { assertNotNull(medGraph.getAction(it)) }
    }

    /**
     * The cast fails with an exception if the id hosts nothing or hosts another kind of fragment.
     */
    private fun navGraph(hostId: Int): NavGraph =
        (activity.supportFragmentManager.findFragmentById(hostId) as NavHostFragment).navController.graph

    /**
     * The result has item ids in menu order, top-level items only: items inside submenus are not
     * included.
     */
    private fun items(menu: Menu) = (0 until menu.size()).map { menu.getItem(it).itemId }

    private fun assertDestinations(graph: NavGraph, ids: List<Int>) {
        // Iterates the graph's direct children. The cast fails for any child that is not a
        // fragment destination, such as a nested graph.
        graph.forEach { assertTrue((it as FragmentNavigator.Destination).className.isNotEmpty()) }
        ids.forEach { id ->
            assertTrue(activity.resources.getResourceName(id), graph.findNode(id) is FragmentNavigator.Destination)
        }
    }
}
