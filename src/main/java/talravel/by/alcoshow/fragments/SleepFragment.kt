package talravel.by.alcoshow.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.ui.binding.ButtonPanelBinding
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import talravel.by.alcoshow.activities.MainActivity
import res.R
import com.google.android.material.transition.MaterialFadeThrough as ScreenTransition

/**
 * Idle screen showing the date and a live clock. Its buttons set the "skud_dir" direction or just
 * return to the start screen, which moves on to the home screen.
 */
class SleepFragment : Fragment() {

    private lateinit var binding: ButtonPanelBinding

    // Keeps the clock ticking while true
    private var clockRunning: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        enterTransition = ScreenTransition()

        binding = ButtonPanelBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
        val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

        // The date is set once when the view is created. Only the time is refreshed below.
        val dateString = dateFormatter.format(LocalDateTime.now())

        binding.titleText.text = dateString

        // Tied to the view, so the clock stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            // Clears the pass result before the clock starts.
            MainActivity.updatePassResult(null)

            // Refreshes the time about once a second on the main thread, where the binding may be
            // touched.
            while (clockRunning) {
                val requestTime: String = timeFormatter.format(LocalDateTime.now())
                binding.footerText.text = requestTime
                delay(1000)
            }
        }

        val sharedPreferences = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE)

        // With block_dir_switch on, only the back button remains, so skud_dir cannot be changed
        // from this screen.
        if (sharedPreferences.getBoolean("block_dir_switch", false)) {
            binding.primaryButton.visibility = View.GONE
            binding.secondaryButton.visibility = View.GONE
            binding.tertiaryButton.visibility = View.VISIBLE
        }

        binding.primaryButton.setOnClickListener { this.onEnterClicked(it) }

        binding.secondaryButton.setOnClickListener { this.onExitClicked(it) }

        binding.tertiaryButton.setOnClickListener { this.onBackClicked(it) }
    }

    private fun onEnterClicked(view: View) {
        // apply() writes to disk asynchronously, but the in-memory value is already updated when
        // the home screen reads it.
        requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("skud_dir", "enter").apply()
        findNavController().popBackStack(findNavController().graph.startDestinationId, false)
    }
    
    private fun onExitClicked(view: View) {
        requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("skud_dir", "exit").apply()
        findNavController().popBackStack(findNavController().graph.startDestinationId, false)
    }
    
    private fun onBackClicked(view: View) {
        // Leaves skud_dir unchanged.
        findNavController().popBackStack(findNavController().graph.startDestinationId, false)
    }

}
