/*
 * Guards navigation behind the stored PIN by comparing the four digits typed into the field with
 * the "pin_code" preference. When no PIN is saved, it falls back to "1111". The "paid" flag from
 * the fragment's arguments is passed on unchanged to the next screen. On a match, the back stack
 * is popped to the module's start screen, chosen by SplashActivity.isMedModule, and the matching
 * action is navigated. A mismatch clears the field and shows an error.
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
import app.ui.binding.PinCodeBinding
import talravel.by.alcoshow.activities.SplashActivity
import res.R
import com.google.android.material.transition.MaterialFadeThrough as ScreenTransition

class PinCodeFragment : Fragment() {

    private lateinit var binding: PinCodeBinding

    /**
     * Default used when "settings" has no "pin_code"; replaced in onCreateView.
     */
    private var pinCode: String = "1111"

    private var paid: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = PinCodeBinding.inflate(inflater, container, false)

        val sharedPreferences = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE)

        // toString() turns the nullable String? result into a non-null String.
        pinCode = sharedPreferences.getString("pin_code", pinCode).toString()

        // Missing arguments and a missing key both yield false.
        paid = arguments?.getBoolean("paid") == true

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        binding.pinInput.requestFocus()
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.pinInput, InputMethodManager.SHOW_IMPLICIT)

        binding.pinInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Acts only at exactly four characters; clearing the field on a mismatch fires
                // this again at length zero, which is ignored.
                if (binding.pinInput.text?.length == 4) {
                    if (binding.pinInput.text?.toString() == pinCode) {
                        val bundle = Bundle().apply {
                            putBoolean("paid", paid)
                        }

                        if (SplashActivity.isMedModule) {
                            // With inclusive false the start screen stays on the stack, so the
                            // navigate that follows places the next screen above it.
                            findNavController().popBackStack(R.id.medStartFragment, false)
                            findNavController().navigate(R.id.action_welcomeFragment, bundle)
                        } else {
                            findNavController().popBackStack(R.id.nav_home, false)
                            findNavController().navigate(R.id.action_homeFragment, bundle)
                        }

                    } else {
                        binding.pinInput.setText("")
                        binding.messageText.text = resources.getString(R.string.error_pin_code)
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
