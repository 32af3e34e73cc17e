/*
 * Edits an existing employer record: it prefills the form from navigation arguments, can capture a
 * new face photo with CameraX, and saves the changes through EmployerViewModel. On save, the photo
 * is run through the SplashActivity face detector, fitter, template extractor and matcher, which
 * gives either a new face UUID or a rejection code. After the view model reports success, the face
 * template and photo are written under the app's fsdk/faces folder, named by service number. The
 * fields resultCode, faceBitmap and contextTemplate carry face state from the camera callback to
 * the save step.
 */
package talravel.by.alcoshow.fragments

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavArgsLazy
import androidx.navigation.fragment.findNavController
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.transition.MaterialFadeThrough
import com.vdt.face_recognition.sdk.ContextTemplate
import app.ui.binding.FormScreenBinding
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
import app.employer.UpdateEmployerFragmentArgs
import app.core.FaceContextDisposer
import viewmodels.EmployerViewModel

/**
 * Holds the editing state for one employer across camera capture, validation and the save
 * callback.
 */
class UpdateEmployerFragment : Fragment() {

    private lateinit var binding: FormScreenBinding
    private lateinit var viewModel: EmployerViewModel
    /**
     * Set in onCreate, which runs before onCreateView reads it for SharedPreferences. This field
     * hides the Fragment's own context property inside this class.
     */
    private lateinit var context: Context
    private lateinit var activity: Activity
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Set only by computeFaceResult. A non-null value on a successful save means a newly extracted
     * template must be indexed and written to disk.
     */
    private var contextTemplate: ContextTemplate? = null
    /**
     * Front camera by default; terminal mode switches to the back lens in onCreateView, before
     * startCamera can run.
     */
    private var lensFacing = CameraSelector.LENS_FACING_FRONT
    /**
     * Holds either the stored photo of the employer or the last captured frame. It is written on
     * the main thread from the analyzer's coroutine.
     */
    private var faceBitmap: Bitmap? = null
    /**
     * Set on the main thread by the capture button and cleared on the analyzer thread after
     * exactly one frame has been turned into a bitmap.
     */
    private var captureRequested = false
    /**
     * Null means no face result has been worked out yet. Otherwise it holds a face UUID, either
     * the stored one or a newly extracted one, or one of the codes "more", "empty" or "exists",
     * which saveEmployer clears again.
     */
    private var resultCode: String? = null

    /**
     * Reads UpdateEmployerFragmentArgs from the arguments bundle on first access and reuses the
     * result after that. It throws if the fragment was opened without arguments.
     */
    private val employerModelDelegate = NavArgsLazy(UpdateEmployerFragmentArgs::class) {
        arguments ?: throw IllegalStateException("Fragment $this has null arguments")
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        binding = FormScreenBinding.inflate(inflater, group, false)

        viewModel = ViewModelProvider(this).get(EmployerViewModel::class.java)

        sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

        // In terminal mode the preview is flipped on one axis: vertically if the
        // vertical_mirror_switch setting is on, otherwise horizontally. The analyzer applies the
        // same setting to captured frames.
        if (SplashActivity.isTerminalMode) {
            if (sharedPreferences.getBoolean("vertical_mirror_switch", false)) {
                binding.previewView.scaleY = -1.0f
            } else {
                binding.previewView.scaleX = -1.0f
            }
            lensFacing = CameraSelector.LENS_FACING_BACK
        }

        binding.secondEdit.setText(getEmployerModel().currentEmployer.name)
        binding.thirdEdit.setText(getEmployerModel().currentEmployer.serviceNumber)
        binding.firstEdit.setText(getEmployerModel().currentEmployer.cardId)
        binding.optionCheckBox.setChecked(getEmployerModel().currentEmployer.isAlcoTest)
        binding.secondCheckBox.setChecked(getEmployerModel().currentEmployer.isTempTest)

        // An employer who already has a card ID cannot attach a new card, because the card field
        // and the scan button are hidden. The field still holds the old ID, so isFormFilled
        // passes.
        if (getEmployerModel().currentEmployer.cardId != null) {
            binding.attachBtn.setVisibility(View.GONE)
            binding.firstEdit.setVisibility(View.GONE)
        }

        // A stored face is loaded from the JPEG named by the current service number. Its UUID is
        // put into resultCode so that saving without a new photo skips face recognition. The
        // reset-photo button is hidden in this case.
        getEmployerModel().currentEmployer.faceUuid?.let {
            val dir = File("${context.applicationInfo.dataDir}/fsdk/faces")
            val fileName = "${getEmployerModel().currentEmployer.serviceNumber}.jpg"
            val bitmap = BitmapFactory.decodeFile(File(dir, fileName).path)
            binding.secondImage.setImageBitmap(bitmap)
            faceBitmap = bitmap
            binding.primaryButton.setVisibility(View.GONE)
            resultCode = getEmployerModel().currentEmployer.faceUuid
        }

        return binding.root
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        binding.submitButton.setOnClickListener { onSaveClick(it) }
        binding.secondaryButton.setOnClickListener { onDeleteClick(it) }
        binding.primaryButton.setOnClickListener { onResetPhotoClick(it) }
        binding.cancelButton.setOnClickListener { onCaptureClick(it) }
        binding.actionButton.setOnClickListener { onShowPreviewClick(it) }
        binding.attachBtn.setOnClickListener { onCardClick(it) }
        // Tapping anywhere on the row toggles its checkbox, so the whole row acts as a larger
        // touch target.
        binding.optionRow.setOnClickListener {
            binding.optionCheckBox.setChecked(!binding.optionCheckBox.isChecked)
        }
        binding.secondRow.setOnClickListener {
            binding.secondCheckBox.setChecked(!binding.secondCheckBox.isChecked)
        }

        MainActivity.attachPressAnimation(binding.attachBtn)
    }

    /**
     * Runs before onCreateView, so context and activity are ready when the view is inflated.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        context = requireContext()
        activity = requireActivity()

        enterTransition = MaterialFadeThrough()
        returnTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
    }

    private fun onSaveClick(view: View) {
        saveEmployer()
    }

    private fun onDeleteClick(view: View) {
        // Deletion is refused while MainActivity reports a sync in progress. A snackbar is shown
        // and no dialog appears.
        if (MainActivity.isSyncing()) {
            MainActivity.snackbarHelper().show("В данный момент удаление невозможно: идет синхронизация!", android.R.drawable.ic_dialog_alert)
            return
        }
        showDeleteConfirm()
    }

    /**
     * Switches from the form to the camera layout and clears the old capture thumbnail before
     * starting the preview.
     */
    private fun onResetPhotoClick(view: View) {
        binding.contentLayout.setVisibility(View.VISIBLE)
        binding.scrollView.setVisibility(View.GONE)
        binding.thirdImage.setImageBitmap(null)
        startCamera()
    }

    /**
     * Capture is asynchronous: this only raises a flag, and the next frame the analyzer receives
     * becomes the photo.
     */
    private fun onCaptureClick(view: View) {
        captureRequested = true
    }

    private fun onCardClick(view: View) {
        showCardScanDialog()
    }

    /**
     * Returns from the camera layout to the form and swaps the preview button for the capture
     * button.
     */
    private fun onShowPreviewClick(view: View) {
        binding.contentLayout.setVisibility(View.GONE)
        binding.scrollView.setVisibility(View.VISIBLE)
        binding.actionButton.setVisibility(View.GONE)
        binding.cancelButton.setVisibility(View.VISIBLE)
    }

    private fun getEmployerModel(): UpdateEmployerFragmentArgs {
        return employerModelDelegate.value
    }

    private fun startCamera() {
        // Запускаем камеру
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        // The listener runs on the main executor once the camera provider future completes, so the
        // binding and the lifecycle owner are touched on the main thread.
        cameraProviderFuture.addListener(
            {
                val processCameraProvider = cameraProviderFuture.get()

                val backgroundExecutor = Executors.newSingleThreadExecutor()

                val preview = Preview.Builder()
                    .build()
                    .also {
                        it.setSurfaceProvider(binding.previewView.surfaceProvider)
                    }

                // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so a capture uses a
                // recent frame rather than a queued one.
                val imageAnalyzer = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also {
                        it.setAnalyzer(backgroundExecutor) { image ->
                            if (captureRequested) {
                                // Rotates by the frame's rotation and then mirrors it, matching
                                // the preview flip in onCreateView. For example, a 270-degree
                                // frame is rotated upright and then flipped horizontally, unless
                                // the vertical mirror setting is on.
                                val matrix = Matrix().apply {
                                    postRotate(image.imageInfo.rotationDegrees.toFloat())
                                    if (sharedPreferences.getBoolean("vertical_mirror_switch", false)) {
                                        postScale(1f, -1f)
                                    } else {
                                        postScale(-1f, 1f)
                                    }
                                }

                                // Transforms the whole frame; the rotation can swap the output
                                // width and height.
                                val rotatedBitmap = Bitmap.createBitmap(
                                    image.toBitmap(),
                                    0,
                                    0,
                                    image.width,
                                    image.height,
                                    matrix,
                                    false
                                )

                                // View and field updates are posted to the main thread because
                                // this block runs on the analyzer executor.
                                CoroutineScope(Dispatchers.Main).launch {
                                    binding.thirdImage.setImageBitmap(rotatedBitmap)
                                    binding.secondImage.setImageBitmap(rotatedBitmap)
                                    faceBitmap = rotatedBitmap
                                    binding.cancelButton.visibility = View.GONE
                                    binding.actionButton.visibility = View.VISIBLE
                                }

                                captureRequested = false
                            }
                            // Each frame is closed whether or not it was captured; ImageAnalysis
                            // delivers no further frames until the current one is closed.
                            image.close()
                        }
                    }

                val cameraSelector = CameraSelector.Builder()
                    .requireLensFacing(lensFacing)
                    .build()

                try {
                    // Unbinding first lets startCamera be called again, for example after a second
                    // photo reset, without the old use cases still being bound.
                    processCameraProvider.unbindAll()

                    // Binding to the view lifecycle stops the camera when the fragment's view is
                    // destroyed.
                    processCameraProvider.bindToLifecycle(
                        viewLifecycleOwner,
                        cameraSelector,
                        *arrayOf(preview, imageAnalyzer)
                    )
                } catch (e: Exception) {
                    // A binding failure is only logged, which leaves the preview blank.
                    Log.e("DDD1", "", e)
                }
            },
            ContextCompat.getMainExecutor(context)
        )
    }

    private fun saveEmployer() {
        if (!isFormFilled()) {
            MainActivity.snackbarHelper().show(context.getString(R.string.fill_required_fields), R.drawable.ic_info)
            return
        } else {
            val name = binding.secondEdit.text.toString()
            val serviceNumber = binding.thirdEdit.text.toString()
            val cardId = binding.firstEdit.text.toString()
            val isAlcoTest = binding.optionCheckBox.isChecked
            val isTempTest = binding.secondCheckBox.isChecked

            // Face recognition runs at most once per photo. A rejection code is cleared below so
            // that the next save attempt runs it again.
            if (resultCode == null) {
                resultCode = computeFaceResult(faceBitmap)
            }

            val code = resultCode
            if (code != null) {
                // Each rejection code shows a message and ends the save. Nothing is sent to the
                // view model.
                when (code) {
                    "more" -> {
                        MainActivity.snackbarHelper().show("На фото больше одного человека", R.drawable.ic_info)
                        resultCode = null
                        return
                    }
                    "empty" -> {
                        MainActivity.snackbarHelper().show("На фото нет человека", R.drawable.ic_info)
                        resultCode = null
                        return
                    }
                    "exists" -> {
                        MainActivity.snackbarHelper().show("Сотрудник с таким лицом уже существует", R.drawable.ic_info)
                        resultCode = null
                        return
                    }
                }
            }

            // resultCode here is either null, meaning no face, or a valid UUID, because the
            // rejection codes have already caused a return.
            val employer = Employer(
                name,
                serviceNumber,
                cardId,
                resultCode,
                isAlcoTest,
                isTempTest,
                getEmployerModel().currentEmployer.id
            )

            // Files are named by service number, so changing the number means moving the stored
            // face files.
            val needToRemove = serviceNumber != getEmployerModel().currentEmployer.serviceNumber

            // The view model answers through LiveData: "ServiceNumber" means the number is taken,
            // and "OK" goes on to write the face files. Any other value is ignored.
            viewModel.updateEmployer(employer, needToRemove).observe(viewLifecycleOwner) { result ->
                if (result == "ServiceNumber") {
                    MainActivity.snackbarHelper().show("Сотрудник с таким табельным номером уже существует", R.drawable.ic_info)
                } else if (result == "OK") {
                    val uuid = resultCode
                    val template = contextTemplate
                    val bitmap = faceBitmap
                    // No new template means either no face at all or the stored face left
                    // unchanged. Only the second case, with a renamed service number, needs the
                    // files moved.
                    if (uuid == null || template == null || bitmap == null) {
                        if (needToRemove && resultCode != null) {
                            val facesDir = File(context.dataDir, "fsdk/faces")

                            val oldImage = File(facesDir, "${getEmployerModel().currentEmployer.serviceNumber}.jpg")
                            val oldFile  = File(facesDir, "${getEmployerModel().currentEmployer.serviceNumber}.bin")
                            val newImage = File(facesDir, "$serviceNumber.jpg")
                            val newFile  = File(facesDir, "$serviceNumber.bin")

                            // Copy and then delete works as a rename of both the photo and the
                            // template, replacing any files already at the new name.
                            oldImage.copyTo(newImage, true)
                            oldFile.copyTo(newFile, true)

                            oldFile.delete()
                            oldImage.delete()
                        }
                    } else {
                        // A new face goes into the shared in-memory template index and is written
                        // as a .bin template and a .jpg photo under the new service number.
                        SplashActivity.templateIndex.addContextTemplate(template, uuid)
                        val faceDir = File("${context.applicationInfo.dataDir}/fsdk/faces")
                        if (!faceDir.exists()) {
                            faceDir.mkdirs()
                        }
                        val outputStream = FileOutputStream(File(faceDir, "$serviceNumber.bin"))
                        outputStream.use { template.save(it) }

                        val photoFile = File(faceDir, "$serviceNumber.jpg")
                        try {
                            val fileOutputStream = FileOutputStream(photoFile)
                            // Quality 100 is the highest JPEG quality setting.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                            fileOutputStream.close()
                        } catch (e: Exception) {
                            Log.e("DDD1", "Add Face To File:", e)
                        }
                    }
                    MainActivity.snackbarHelper().showRes(R.string.employer_updated, R.drawable.ic_info, true)
                    // The screen closes only after a successful update; a duplicate service number
                    // leaves the user on the form.
                    findNavController().popBackStack()
                }
            }
        }
    }

    /**
     * All three text fields are required.
     */
    private fun isFormFilled(): Boolean {
        return binding.secondEdit.text.isNotEmpty() && binding.thirdEdit.text.isNotEmpty() && binding.firstEdit.text.isNotEmpty()
    }

    /**
     * Returns null when there is no bitmap or no context could be created. Otherwise it returns
     * "more", "empty", "exists", or the UUID of the extracted template.
     */
    private fun computeFaceResult(bitmap: Bitmap?): String? {
        val bmp = bitmap ?: return null
        val faceContext = createFaceContext(bmp) ?: return null
        return try {
            // The detector, fitter, extractor and matcher are shared SplashActivity objects, so
            // the whole pipeline runs inside runSynchronized.
            SplashActivity.runSynchronized {
                SplashActivity.faceDetector.process(faceContext)
                if (faceContext.get("objects").size() > 1) {
                    return@runSynchronized "more"
                }
                if (faceContext.get("objects").size().toInt() == 0) {
                    return@runSynchronized "empty"
                }
                // The fitter and the extractor need the detected objects, so they run only after
                // the detector and only when there is exactly one face.
                SplashActivity.faceFitter.process(faceContext)
                SplashActivity.faceTemplateExtractor.process(faceContext)
                val ctx = faceContext.get("objects").get(0).get("face_template").get("template").getContextTemplate()
                // The template is stored even when the result turns out to be "exists". A later
                // successful save indexes it only if resultCode then holds a UUID.
                contextTemplate = ctx
                val faceUuid = faceContext.get("objects").get(0).get("face_template").get("uuid").getString()
                val queryContext = SplashActivity.service.createContext()
                return@runSynchronized try {
                    queryContext.get("template_index").setDynamicTemplateIndex(SplashActivity.templateIndex)
                    queryContext.get("queries").setContextTemplate(ctx)
                    SplashActivity.matcherModule.process(queryContext)
                    // Лицо считается уже известным при совпадении более 85%
                    val score = queryContext.get("results").get(0).get("score").getDouble() * 100.0
                    if (score > 85.0) "exists" else faceUuid
                } finally {
                    // The query context is released on every path, including exceptions from the
                    // matcher.
                    FaceContextDisposer.INSTANCE.dispose(queryContext)
                }
            }
        } finally {
            // The frame context is released even when the lambda returns early with "more" or
            // "empty".
            FaceContextDisposer.INSTANCE.dispose(faceContext)
        }
    }

    /**
     * The bitmap is packed into a tightly packed RGB byte buffer for the SDK. For example, a 640
     * by 480 bitmap gives 307200 pixels and 921600 bytes.
     */
    private fun createFaceContext(bitmap: Bitmap): com.vdt.face_recognition.sdk.Context? {
        val width = bitmap.width
        val height = bitmap.height
        val intArray = IntArray(width * height)
        val array = ByteArray(intArray.size * 3)
        bitmap.getPixels(intArray, 0, width, 0, 0, width, height)
        // ARGB-пиксели переводятся в байты RGB
        for (i in intArray.indices) {
            val pixel = intArray[i]
            val base = i * 3
            // Shifting and then converting to Byte keeps the low 8 bits, so the three bytes are
            // red, green and blue. The alpha channel is dropped.
            array[base + 0] = (pixel shr 16).toByte()
            array[base + 1] = (pixel shr 8).toByte()
            array[base + 2] = (pixel shr 0).toByte()
        }
        return SplashActivity.service.createContextFromFrame(array, width, height, com.vdt.face_recognition.sdk.Context.Format.FORMAT_RGB, 0)
    }

    private fun showDeleteConfirm() {
        val builder = MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
        builder.setTitle(R.string.delete_employer_title)
        builder.setMessage(R.string.delete_employer_message)
        // Confirming deletes the employer through the view model, passing the faces folder, and
        // then leaves the screen.
        builder.setPositiveButton("OK") { dialogInterface: DialogInterface, i: Int ->
            val directory = File(builder.context.applicationInfo.dataDir + "/fsdk/faces")
            viewModel.deleteEmployer(getEmployerModel().currentEmployer, directory)
            MainActivity.snackbarHelper().showRes(R.string.employer_deleted, R.drawable.ic_info, true)
            findNavController().popBackStack()
        }
        builder.setNegativeButton(R.string.cancel) { dialogInterface: DialogInterface, _: Int ->
            dialogInterface.dismiss()
        }
        builder.create().show()
    }


    /**
     * Card numbers reach the form in two ways. A card reader can type into a hidden, transparent
     * EditText, or MainActivity can publish a number through cardNumberData. Whichever arrives
     * first fills the card field and closes the dialog.
     */
    private fun showCardScanDialog() {
        val builder = AlertDialog.Builder(requireContext())
        val hiddenEdit = EditText(requireContext())
        hiddenEdit.requestFocus()
        hiddenEdit.setBackgroundColor(Color.TRANSPARENT)
        hiddenEdit.setTextColor(Color.TRANSPARENT)
        hiddenEdit.setCursorVisible(false)
        // TYPE_NULL keeps the soft keyboard from opening over the dialog.
        hiddenEdit.setInputType(InputType.TYPE_NULL)
        hiddenEdit.setNextFocusDownId(R.id.card_scan_focus)
        builder.setView(hiddenEdit)
        builder.setTitle(R.string.scan_card_title)
        val dialog = builder.create()
        hiddenEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // The code acts only once exactly 10 characters are present, so a partial entry
                // from the reader is ignored.
                if (editable == null || editable.length != 10) return

                val s = editable.toString()
                // Cuts off at a line break if one is present; otherwise the full 10 characters are
                // kept.
                val value = s.substringBefore('\n')

                binding.firstEdit.setText(value)
                dialog.dismiss()
            }
        })
        dialog.show()
        // After it is used, the shared value is reset to an empty string so that the same number
        // is not applied again when the observer is next attached.
        MainActivity.cardNumberData().observe(viewLifecycleOwner) { result ->
            if (result.isNotEmpty()) {
                binding.firstEdit.setText(result)
                dialog.dismiss()
                MainActivity.cardNumberData().value = ""
            }
        }
        // Dismissing the dialog, by scan or by the user, removes every cardNumberData observer
        // tied to this view lifecycle.
        dialog.setOnDismissListener { MainActivity.cardNumberData().removeObservers(viewLifecycleOwner) }
    }
}
