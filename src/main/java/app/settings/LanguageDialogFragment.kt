/*
 * Shows a bottom sheet for choosing between Russian and English. It reads the "language" entry
 * from the private "settings" preferences, where a missing entry counts as "ru", and highlights
 * the matching option. Tapping either option opens a confirmation dialog. Confirming saves the
 * choice and restarts the process.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.R
import app.ui.binding.LanguageDialogBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jakewharton.processphoenix.ProcessPhoenix
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class LanguageDialogFragment : BottomSheetDialogFragment() {

    private lateinit var binding: LanguageDialogBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = LanguageDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pref = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
        // When the entry is absent, the "ru" default applies, so Russian is highlighted. A stored
        // value other than "ru" or "en" highlights nothing.
        val lang = pref.getString("language", "ru").toString()
        when {
            lang == "ru" -> binding.russian.setTextColor(resources.getColor(R.color.primary))
            lang == "en" -> binding.english.setTextColor(resources.getColor(R.color.primary))
        }
        binding.russian.setOnClickListener {
            setLanguage(requireContext(), "ru", pref)
        }
        binding.english.setOnClickListener {
            setLanguage(requireContext(), "en", pref)
        }
    }

    private fun setLanguage(ctx: Context, lang: String, pref: SharedPreferences) {

        MaterialAlertDialogBuilder(ctx, R.style.Theme_Main).apply {
            setTitle(R.string.notice)
            setMessage(R.string.need_restart)
            // The preference is saved only on OK. Cancelling leaves the stored language as it was.
            setPositiveButton("OK") { _, _ ->
                pref.edit().putString("language", lang).apply()
                // Restart the process so the new language is applied
                runBlocking {
                    // runBlocking holds the thread that runs the click handler for this 100 ms
                    // delay before the restart.
                    delay(100)
                    ProcessPhoenix.triggerRebirth(requireContext())
                }
            }
            setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            // The back button and taps outside do not close the dialog, so only OK or Cancel can.
            setCancelable(false)
        }.create().show()

    }
}
