/*
 * Lets the user set a new four-digit PIN by typing it twice into one input field. The field's text
 * watcher drives a two-step state held in enteredPin. When enteredPin is empty, the watcher
 * expects the first entry; when it is not, it expects the confirmation. A match stores the PIN
 * under "pin_code" in the "settings" preferences, which PinCodeFragment reads when checking entry,
 * and then pops back to the graph's start destination. A mismatch clears both entries and starts
 * over.
 */
package talravel.by.alcoshow.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import app.ui.binding.PinCodeChangeBinding
import res.R
import com.google.android.material.transition.MaterialFadeThrough as ScreenTransition

class PinCodeChangeFragment : Fragment() {

    /**
     * Set in onCreateView; every later access assumes the view has been created.
     */
    private lateinit var binding: PinCodeChangeBinding

    // First entry of the new PIN, kept until it is confirmed
    private var enteredPin: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = PinCodeChangeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ADJUST_PAN shifts the window instead of resizing it, which keeps the PIN field above the
        // keyboard.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        binding.pinInput.requestFocus()
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.pinInput, InputMethodManager.SHOW_IMPLICIT)

        binding.pinInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Reads the field rather than s and acts only at exactly four characters, so
                // shorter input just waits.
                if (binding.pinInput.text?.length == 4) {
                    if (enteredPin.isEmpty()) {
                        enteredPin = binding.pinInput.text.toString()
                        // Clearing the field fires onTextChanged again at length zero, which the
                        // length check ignores.
                        binding.pinInput.setText("")
                        binding.messageText.text = resources.getString(R.string.retry_entry)
                    } else {
                        if (enteredPin == binding.pinInput.text.toString()) {

                            with(requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()) {
                                putString("pin_code", enteredPin)
                                apply()
                            }

                            // Returns to the graph's start screen and keeps it on the stack.
                            findNavController().popBackStack(findNavController().graph.startDestinationId, false)
                        } else {

                            // Resetting enteredPin makes the next four digits count as a fresh
                            // first entry.
                            enteredPin = ""
                            binding.pinInput.setText("")
                            binding.messageText.text = resources.getString(R.string.error_pin_code_mismatch)
                        }
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enterTransition = ScreenTransition()
        returnTransition = ScreenTransition()
        exitTransition = ScreenTransition()
    }

}
