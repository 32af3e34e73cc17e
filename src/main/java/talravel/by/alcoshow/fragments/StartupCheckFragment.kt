/*
 * Shows a startup screen that runs readiness checks in a fixed order: permissions, then Bluetooth,
 * then location, then the tester device. It offers one button for the first check that fails and
 * moves on to the next screen once all of them pass. buildState asks the hosting MainActivity for
 * each check and turns the first failure into a StartupState. updateUi draws that state, hands it
 * to handleState for a one-time automatic tester search, and navigates when everything is ready.
 * updateUi runs again on resume, on Bluetooth, location and USB broadcasts received between
 * onStart and onStop, and on every connection-state change of the observed device.
 */
package talravel.by.alcoshow.fragments

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import app.core.AppSettings
import app.core.ConnectionState
import app.res.ColorRes
import app.res.DrawableIds
import app.res.DrawableRes
import app.res.StyleIds
import app.ui.binding.ProgressActionBinding
import viewmodels.BleViewModel
import com.google.android.material.transition.MaterialFadeThrough as ScreenTransition
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import talravel.by.alcoshow.activities.MainActivity

class StartupCheckFragment : Fragment() {
    private var _binding: ProgressActionBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because of the !! operator.
     */
    private val binding get() = _binding!!
    /**
     * Set by the first navigateAfterStartup call so that updateUi and the button cannot both
     * trigger navigation for the same view.
     */
    private var actionHandled = false
    /**
     * Once true, handleState never starts the tester search on its own again.
     */
    private var stateResolved = false
    /**
     * Makes sure handleState asks isSearchCancelled only on its first call for this view.
     */
    private var checkedOnce = false

    private lateinit var settings: AppSettings
    private lateinit var statusReceiver: BroadcastReceiver
    private val viewModel: BleViewModel by activityViewModels()

    private enum class StartupAction {
        Permissions,
        Bluetooth,
        Location,
        Tester,
        None,
    }

    /**
     * Resource ids and flags for one step of the screen; showProgress swaps the icon for the
     * progress bar, and allReady makes updateUi navigate away.
     */
    private data class StartupState(
        val pendingAction: StartupAction,
        val titleTextRes: Int,
        val descriptionTextRes: Int,
        val actionTextRes: Int,
        val iconRes: Int,
        val iconTintRes: Int,
        val showProgress: Boolean,
        val allReady: Boolean,
        val isActionEnabled: Boolean = true,
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = ProgressActionBinding.inflate(inflater, container, false)
        /**
         * buildState reads settings only in the tester branch and navigateAfterStartup reads it
         * too, so both need onCreateView to have run first.
         */
        settings = AppSettings(requireContext())
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // Clearing the flags lets a recreated view run the automatic search and the navigation
        // once more.
        actionHandled = false
        stateResolved = false
        checkedOnce = false
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the screen so that changes made while the fragment was paused show up.
        updateUi()
    }

    override fun onStart() {
        super.onStart()

        // A new receiver is built on each onStart and paired with the unregister in onStop; it
        // does not read the intent and only re-evaluates all checks.
        statusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                updateUi()
            }
        }

        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)

        }
        requireContext().registerReceiver(statusReceiver, filter)
    }

    override fun onStop() {
        super.onStop()
        // Unregisters only when a receiver was ever created, since a lateinit property cannot be
        // read before assignment.
        if (::statusReceiver.isInitialized) {
            requireContext().unregisterReceiver(statusReceiver)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.actionButton.setOnClickListener {
            // The state is rebuilt at click time, so the action matches the current conditions
            // rather than what the screen last showed.
            val state = buildState()
            when (state.pendingAction) {
                StartupAction.Permissions -> {
                    (activity as? MainActivity)?.checkPermissions()
                }

                StartupAction.Bluetooth -> {
                    (activity as? MainActivity)?.requestBluetoothEnable()
                }

                StartupAction.Location -> {
                    (activity as? MainActivity)?.requestLocationEnable()
                }

                StartupAction.Tester -> {
                    (activity as? MainActivity)?.restartSearch()
                }

                // None also comes from the fallback state used when the activity is not a
                // MainActivity; navigateAfterStartup ignores repeated calls.
                StartupAction.None -> {
                    navigateAfterStartup()
                }
            }
        }

        // For each device value, the fragment observes that device's own state LiveData, so
        // connect and disconnect events redraw the screen.
        viewModel.devices.observe(viewLifecycleOwner) { device ->
            Log.d("DDD1", "Manager observed")
            device?.state?.observe(viewLifecycleOwner) { state ->
                Log.d("DDD1", "State: ${state.name}")
                updateUi()
            }

        }

        // Initial render; later renders come from onResume, the receiver and the state observer.
        updateUi()
    }

    private fun updateUi() {
        val state = buildState()

        binding.apply {
            stateIcon.setImageResource(state.iconRes)
            stateIcon.imageTintList =
                ContextCompat.getColorStateList(
                    requireContext(),
                    state.iconTintRes,
                )
            progressBar.isVisible = state.showProgress
            stateIcon.isVisible = !state.showProgress
            actionButton.text = getString(state.actionTextRes)
            actionButton.isEnabled = state.isActionEnabled
            titleText.text = getString(state.titleTextRes)
            descriptionText.text = getString(state.descriptionTextRes)
        }

        // Runs before the ready check, so an automatic search can start on the same pass that
        // shows the tester step.
        handleState(state)

        if (state.allReady) {
            navigateAfterStartup()
        }
    }

    private fun buildState(): StartupState {
        // When the fragment is not attached to a MainActivity, it shows a neutral checking screen
        // with a progress bar and no pending action.
        val activity = activity as? MainActivity
            ?: return StartupState(
                pendingAction = StartupAction.None,
                titleTextRes = StyleIds.startup_checking_title,
                descriptionTextRes = StyleIds.startup_checking_description,
                actionTextRes = StyleIds.action_waiting,
                iconRes = DrawableRes.ic_startup_check,
                iconTintRes = ColorRes.state_pending,
                showProgress = true,
                allReady = false,
            )

        val permissionsReady = activity.hasAllPermissions()
        val bluetoothReady = activity.isBluetoothAvailable()
        val locationReady = activity.isLocationReady()
        val testerReady = activity.isDeviceReady()


        // The first failing check wins: with Bluetooth and location both off, only the Bluetooth
        // step is shown, and location is shown after Bluetooth is enabled.
        return when {
            !permissionsReady -> StartupState(
                pendingAction = StartupAction.Permissions,
                titleTextRes = StyleIds.permissions_title,
                descriptionTextRes = StyleIds.permissions_description,
                actionTextRes = StyleIds.action_grant_permissions,
                iconRes = DrawableRes.ic_permissions,
                iconTintRes = ColorRes.state_pending,
                showProgress = false,
                allReady = false,
            )

            !bluetoothReady -> StartupState(
                pendingAction = StartupAction.Bluetooth,
                titleTextRes = StyleIds.bluetooth_title,
                descriptionTextRes = StyleIds.bluetooth_description,
                actionTextRes = StyleIds.action_enable,
                iconRes = DrawableRes.ic_bluetooth,
                iconTintRes = ColorRes.state_pending,
                showProgress = false,
                allReady = false,
            )

            !locationReady -> StartupState(
                pendingAction = StartupAction.Location,
                titleTextRes = StyleIds.location_title,
                descriptionTextRes = StyleIds.location_description,
                actionTextRes = StyleIds.action_enable,
                iconRes = DrawableRes.ic_location,
                iconTintRes = ColorRes.state_pending,
                showProgress = false,
                allReady = false,
            )

            !testerReady -> {
                val manager = viewModel.devices.value
                val state = manager?.state?.value
                // True for any state other than Connected or Disconnected, including null when no
                // device or state exists yet; the step then shows a progress bar and a disabled
                // waiting button instead of the connect button.
                val showStatus =
                    state != ConnectionState.Connected &&
                            state != ConnectionState.Disconnected
                // The blocker setting only switches the title and description texts; the pending
                // action stays Tester either way.
                val blocker = settings.blockerEnabled
                StartupState(
                    pendingAction = StartupAction.Tester,
                    titleTextRes = if (blocker) StyleIds.tester_title_blocker else StyleIds.tester_title,
                    descriptionTextRes =
                        if (showStatus) {
                            if (blocker) StyleIds.tester_connecting_description_blocker else StyleIds.tester_connecting_description
                        } else {
                            if (blocker) StyleIds.tester_description_blocker else StyleIds.tester_description
                        },
                    actionTextRes = if (showStatus) StyleIds.action_waiting else StyleIds.action_connect_tester,
                    iconRes = DrawableRes.ic_tester,
                    iconTintRes = ColorRes.state_pending,
                    showProgress = showStatus,
                    allReady = false,
                    isActionEnabled = !showStatus,
                )
            }

            else -> StartupState(
                pendingAction = StartupAction.None,
                titleTextRes = StyleIds.ready_title,
                descriptionTextRes = StyleIds.ready_description,
                actionTextRes = StyleIds.action_continue,
                iconRes = DrawableRes.ic_ready,
                iconTintRes = ColorRes.state_ready,
                showProgress = false,
                allReady = true,
                isActionEnabled = false,
            )
        }
    }

    // Starts the tester connection automatically once, unless the activity reports it should be skipped.
    private fun handleState(state: StartupState) {
        // Without a MainActivity there is nothing to check or start, so the flags are left
        // unchanged.
        val activity = activity as? MainActivity ?: return
        if (!checkedOnce) {
            checkedOnce = true
            // A cancelled search marks the state resolved, so the tester step then waits for the
            // user's button instead of searching automatically.
            if (activity.isSearchCancelled()) {
                stateResolved = true
            }
        }
        if (stateResolved) return

        when (state.pendingAction) {
            StartupAction.Tester -> {
                // Starts the search only while the connect button would be enabled, meaning no
                // connection attempt is in progress; stateResolved is set first, so this happens
                // at most once per view.
                if (state.isActionEnabled) {
                    stateResolved = true
                    activity.restartSearch()
                }
            }

            else -> Unit
        }
    }

    private fun navigateAfterStartup() {
        // Skips navigation when the fragment is no longer attached, where findNavController would
        // fail.
        if (actionHandled || !isAdded) return
        actionHandled = true
        // The blocker setting selects the destination, matching the blocker texts on the tester
        // step.
        val destinationId = if (settings.blockerEnabled) {
            DrawableIds.blocker_destination
        } else {
            DrawableIds.main_destination
        }
        // Navigation is posted as a coroutine in the fragment's lifecycle scope instead of being
        // done inside the render or observer callback that triggered it.
        lifecycleScope.launch(Dispatchers.Main) {
            findNavController().navigate(destinationId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fade-through transitions apply both when this screen appears and when it is replaced.
        enterTransition = ScreenTransition()
        exitTransition = ScreenTransition()

    }
}
