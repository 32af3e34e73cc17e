/*
 * A screen for registering an employee. The user fills in the name, surname and card fields, takes
 * a face photo from a CameraX analysis stream, and saves. On save, the photo is turned into an RGB
 * frame and run through the SDK detector, fitter and template extractor. The result is then
 * matched against SplashActivity.templateIndex. The extracted template is kept in contextTemplate
 * so that, after the view model reports "OK", it can be added to the index and written to disk
 * with the photo. capturePending links a click handler to the analyzer thread: the click sets it,
 * and the next frame uses it and clears it.
 */
package talravel.by.alcoshow.fragments

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.vdt.face_recognition.sdk.Context.Format
import com.vdt.face_recognition.sdk.ContextTemplate
import app.ui.binding.CameraFormBinding
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import talravel.by.alcoshow.R
import talravel.by.alcoshow.activities.MainActivity
import talravel.by.alcoshow.activities.SplashActivity
import talravel.by.alcoshow.data.Employer
import app.core.FaceContextDisposer
import viewmodels.EmployerViewModel
import com.google.android.material.transition.MaterialFadeThrough

class AddEmployerFragment : Fragment() {
    private lateinit var binding: CameraFormBinding
    /**
     * These two fields hide the Fragment members of the same name. They are set in onCreate, so
     * nothing may read them before that runs.
     */
    private lateinit var context: Context
    private lateinit var activity: Activity

    /**
     * Set as a side effect of detectFace and read later in the "OK" branch of saveEmployer, so
     * detection must run before the result arrives.
     */
    private var contextTemplate: ContextTemplate? = null
    private lateinit var viewModel: EmployerViewModel

    /**
     * Front by default. Terminal mode switches it to back in onViewCreated, before the user can
     * trigger startCamera.
     */
    private var lensFacing = CameraSelector.LENS_FACING_FRONT

    /**
     * Null until the analyzer has captured a frame. It is assigned on the main thread.
     */
    private var faceBitmap: Bitmap? = null
    /**
     * Written by a click on the main thread, then read and cleared on the analyzer executor.
     */
    private var capturePending = false

    private lateinit var sharedPreferences: SharedPreferences

    @Suppress("RedundantSamConstructor")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CameraFormBinding.inflate(inflater, container, false)
        val rootView = binding.root
        // The ViewModel is scoped to this fragment instance.
        viewModel = ViewModelProvider(this).get(EmployerViewModel::class.java)
        return rootView
    }

    @Suppress("MissingInflatedId", "DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Resizes the window for the soft keyboard so the form fields stay reachable.
        requireActivity().window.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)

        sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

        // In terminal mode the preview is flipped vertically if the preference is set, otherwise
        // horizontally. The back lens is used in this mode.
        if (SplashActivity.isTerminalMode) {
            if (sharedPreferences.getBoolean("vertical_mirror_switch", false)) {
                binding.previewView.setScaleY(-1f)
            } else {
                binding.previewView.setScaleX(-1f)
            }

            lensFacing = CameraSelector.LENS_FACING_BACK
        }

        binding.startButton.setOnClickListener {
            saveEmployer()

        }

        // This is the only caller of startCamera here. It shows the camera area again, hides the
        // form, clears the thumbnail and rebinds the camera.
        binding.stopButton.setOnClickListener{
            binding.innerLayout.visibility = VISIBLE
            binding.scrollView.visibility = GONE
            binding.cameraIcon.setImageBitmap(null)
            startCamera()
        }


        // Asks the analyzer to take the next frame as the photo.
        binding.switchButton.setOnClickListener {
            capturePending = true
        }

        // Returns from the camera view to the form, and offers switchButton for a new capture.
        binding.captureButton.setOnClickListener {
            binding.innerLayout.visibility = GONE
            binding.scrollView.visibility = VISIBLE
            binding.captureButton.visibility = GONE
            binding.switchButton.visibility = VISIBLE
        }

        binding.attachBtn.setOnClickListener{
            showCardInputDialog()
        }

        // Tapping the label text toggles the matching checkbox.
        binding.statusText.setOnClickListener{
            binding.enableCheckBox.isChecked = !binding.enableCheckBox.isChecked
        }

        binding.helpText.setOnClickListener{
            binding.flashCheckBox.isChecked = !binding.flashCheckBox.isChecked
        }

        MainActivity.attachPressAnimation(binding.attachBtn)
    }

    /**
     * Checks that the fields are filled, runs face detection on the captured photo, then saves
     * through the view model. Files are written only after the view model accepts the record.
     */
    private fun saveEmployer(){
        if (!isFormFilled()) {
            MainActivity.snackBarManager.showMessage(R.string.fill_all_fields, R.drawable.snackbar_icon)
            return
        }


        val name = binding.inputTwo.text.toString()
        val surname = binding.inputThree.text.toString()
        val cardId = binding.inputOne.text.toString()
        val isEnabled = binding.enableCheckBox.isChecked
        val isFlash = binding.flashCheckBox.isChecked

        // Returns null when no photo was captured. Null matches none of the checks below, so the
        // employer is saved with a null faceUuid and the "OK" branch skips the template and file
        // steps.
        val faceUuid = detectFace(faceBitmap)

        // detectFace returns either a UUID or one of these marker strings, compared by value.
        if(faceUuid == "empty"){
            MainActivity.snackBarManager.showMessage("На фото нет человека", R.drawable.snackbar_icon)
            return
        }
        if(faceUuid == "more"){
            MainActivity.snackBarManager.showMessage("На фото больше одного человека", R.drawable.snackbar_icon)
            return
        }

        if(faceUuid == "exists"){
            MainActivity.snackBarManager.showMessage("Сотрудник с таким лицом уже существует", R.drawable.snackbar_icon)
            return
        }

        val employer = Employer(name, surname, cardId, faceUuid, isEnabled, isFlash)

        // Result strings other than "OK", "Card" and "ServiceNumber" produce no message.
        viewModel.addEmployer(employer).observe(viewLifecycleOwner){ result ->
            when(result){
                "OK" -> {
                    // contextTemplate comes from the detectFace call made by this same save.
                    if(employer.faceUuid != null && contextTemplate != null && faceBitmap != null) {
                        SplashActivity.templateIndex.addContextTemplate(contextTemplate, employer.faceUuid)

                        val path = context.applicationInfo.dataDir + "/fsdk/faces"

                        val directory = File(path)
                        if (!directory.exists()) {
                            directory.mkdirs()
                        }

                        // Both files are named after the surname under dataDir/fsdk/faces: the
                        // template as .bin and the photo as .jpg.
                        val templateFile =  File(directory,"$surname.bin")
                        FileOutputStream(templateFile).use { contextTemplate?.save(it) }

                        val file =  File(directory,"$surname.jpg")
                        try {
                            val out = FileOutputStream(file)
                            // The photo is stored as JPEG at quality 100. A failure here is only
                            // logged and does not undo the record.
                            faceBitmap?.compress(Bitmap.CompressFormat.JPEG, 100, out)
                            out.close()
                        } catch (e: Exception) {
                            Log.e("DDD1", "Add Face To File:", e)
                        }

                    }
                    MainActivity.snackBarManager.showMessage(R.string.employer_added, R.drawable.snackbar_icon, true)
                    // The screen closes only after a successful save.
                    findNavController().popBackStack()
                }
                "Card" -> MainActivity.snackBarManager.showMessage("Сотрудник с таким номером карты уже существует", R.drawable.snackbar_icon)
                "ServiceNumber" -> MainActivity.snackBarManager.showMessage("Сотрудник с таким табельным номером уже существует", R.drawable.snackbar_icon)
            }
        }
    }

    /**
     * Only the three text inputs are required. The photo is optional.
     */
    private fun isFormFilled(): Boolean = binding.inputTwo.text.isNotEmpty() &&
            binding.inputThree.text.isNotEmpty() &&
            binding.inputOne.text.isNotEmpty()


    /**
     * Returns null if there is no bitmap or frame, "more" or "empty" for face counts other than
     * one, "exists" for a close match, and otherwise the new template's UUID.
     */
    private fun detectFace(faceBitmap: Bitmap?): String? {
        if(faceBitmap == null)
            return null

        val context = createSdkFrame(faceBitmap)
        if(context == null)
            return null

        try {

           // Runs inside SplashActivity.runSynchronized. Its lambda result is cast to String.
           return SplashActivity.runSynchronized {
                SplashActivity.faceDetector.process(context)

                // Two or more detected objects are rejected before fitting and extraction.
                if (context["objects"].size() > 1L) {
                    return@runSynchronized "more"
                }
                if (context["objects"].size().toInt() == 0) {
                    return@runSynchronized "empty"
                }

                SplashActivity.faceFitter.process(context)
                SplashActivity.faceTemplateExtractor.process(context)

                // Taking object 0 is valid because exactly one object remains at this point.
                contextTemplate = context["objects"].get(0)["face_template"]["template"].contextTemplate

                val uuid = context["objects"].get(0)["face_template"]["uuid"].string

                val templateIndexContext = SplashActivity.service.createContext()

                try {
                    templateIndexContext["template_index"].setDynamicTemplateIndex(SplashActivity.templateIndex)
                    templateIndexContext["queries"].setContextTemplate(contextTemplate)
                    SplashActivity.matcherModule.process(templateIndexContext)

                    // The score is read from the first match result.
                    val score = templateIndexContext["results"][0]["score"].double

                    val percentage = score * 100.0

                    // For example, a score of 0.9 gives 90, which is above 85, so the result is
                    // "exists". A score of 0.85 gives exactly 85, which is not above it, so the
                    // new UUID is returned.
                    return@runSynchronized if (percentage > 85) "exists" else uuid
                }
                finally {
                    // Disposal sits in finally so the matcher context is handed back whether the
                    // block returns or throws. The frame context is handled the same way in the
                    // outer finally.
                    FaceContextDisposer.INSTANCE.dispose(templateIndexContext)
                }
            } as String
        }
        finally {
            FaceContextDisposer.INSTANCE.dispose(context)
        }
    }

    /**
     * Packs the bitmap into a tightly packed 3-byte-per-pixel buffer, which is the format
     * createContextFromFrame is told to expect.
     */
    private fun createSdkFrame(faceBitmap: Bitmap): com.vdt.face_recognition.sdk.Context?{
        val bitmap = faceBitmap
        val width = bitmap.width
        val height = bitmap.height
        // For example, a 640x480 bitmap gives 307200 ints and 921600 bytes.
        val pixels = IntArray(width * height)
        val frameData = ByteArray(pixels.size * 3)

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            // getPixels returns ARGB ints, and toByte keeps the low 8 bits. So pixel 0xFF336699
            // becomes the bytes 0x33, 0x66, 0x99, and alpha is dropped.
            frameData[i * 3 + 0] = (pixels[i] shr 16).toByte()
            frameData[i * 3 + 1] = (pixels[i] shr 8).toByte()
            frameData[i * 3 + 2] = (pixels[i] shr 0).toByte()
        }

        return SplashActivity.service.createContextFromFrame(frameData, width, height, Format.FORMAT_RGB, 0)
    }

    @Suppress("DEPRECATION")
    private fun showCardInputDialog() {
        val builder = AlertDialog.Builder(requireContext())
        // Invisible input that receives the card reader's keystrokes
        val input = EditText(requireContext())

        // The text is transparent and the cursor hidden, so characters typed by the card reader
        // never show.
        input.requestFocus()
        input.setBackgroundColor(Color.TRANSPARENT)
        input.setTextColor(Color.TRANSPARENT)
        input.setCursorVisible(false)
        input.setInputType(InputType.TYPE_NULL)
        input.setNextFocusDownId(R.id.card_input_next)

        builder.setView(input)
        builder.setTitle(R.string.card_input_title)

        val dialog = builder.create()

        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    // Reacts only when the text is exactly 10 characters long. For example,
                    // "0012345678" fills the card field and closes the dialog. substringBefore
                    // removes a trailing newline if one falls inside those 10 characters.
                    if(it.length == 10) {
                        val result = it.toString()
                        val resultWithoutNewLine = result.substringBefore('\n')
                        binding.inputOne.setText(resultWithoutNewLine)
                        dialog.dismiss()
                    }
                }
            }
        })

        dialog.show()

        // A second card source. The value is reset to "" after use so it is not applied again, and
        // the same card read later still counts as new.
        MainActivity.stateLiveData.observe(viewLifecycleOwner){ cardValue ->
            if(cardValue.isNotEmpty()){
                binding.inputOne.setText(cardValue)
                dialog.dismiss()
                MainActivity.stateLiveData.value = ""
            }
        }

        // Removes every stateLiveData observer tied to viewLifecycleOwner, so each dialog leaves
        // none behind.
        dialog.setOnDismissListener {
            MainActivity.stateLiveData.removeObservers(viewLifecycleOwner)
        }

    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Captured here because onViewCreated and startCamera read these fields.
        context = requireContext()
        activity = requireActivity()
        enterTransition = MaterialFadeThrough()
        returnTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
    }




    private fun startCamera(){
            val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
            // The listener runs on the main executor, so touching binding here happens on the UI
            // thread.
            cameraProviderFuture.addListener({
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()
            // Each startCamera call creates its own single-thread executor for analysis.
            val cameraExecutor = Executors.newSingleThreadExecutor()

            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(binding.previewView.surfaceProvider)
            }

            // Frames arriving while one is being analyzed are dropped, and only the newest one is
            // kept.
            val imageAnalysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also {
                    it.setAnalyzer(cameraExecutor) { image ->
                        if(capturePending) {

                            // Rotates by the frame's rotationDegrees, then mirrors on the same
                            // axis the preview uses, chosen by the vertical_mirror_switch
                            // preference.
                            val matrix: Matrix = Matrix().apply {
                                postRotate(image.imageInfo.rotationDegrees.toFloat())
                                if (sharedPreferences.getBoolean("vertical_mirror_switch", false)) {
                                    postScale(1.0f, -1.0f)
                                } else {
                                    postScale(-1.0f, 1.0f)
                                }
                            }

                            val rotatedFace = Bitmap.createBitmap(
                                image.toBitmap(),
                                0,
                                0,
                                image.width,
                                image.height,
                                matrix,
                                false
                            )

                            // Views and faceBitmap are updated on the main thread. The capture
                            // flag is cleared right away on the analyzer thread so the following
                            // frame is not captured as well.
                            CoroutineScope(Dispatchers.Main).launch {
                                binding.cameraIcon.setImageBitmap(rotatedFace)
                                binding.overlayImage.setImageBitmap(rotatedFace)
                                faceBitmap = rotatedFace
                                binding.switchButton.visibility = GONE
                                binding.captureButton.visibility = VISIBLE
                            }

                            capturePending = false
                        }
                        // Every frame must be closed, captured or not. Otherwise CameraX stops
                        // delivering new ones.
                        image.close()
                    }
                }

            val cameraSelector = CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build()

                try {
                        // Unbinding first means repeated stopButton presses replace the earlier
                        // use cases instead of adding more.
                        cameraProvider.unbindAll()
                        cameraProvider.bindToLifecycle(viewLifecycleOwner, cameraSelector, preview, imageAnalysis)
                } catch (e: Exception) {
                    // Binding failures are only logged. The preview then stays blank.
                    Log.e("DDD1", "", e)
                }
            }, ContextCompat.getMainExecutor(context))

    }

}
