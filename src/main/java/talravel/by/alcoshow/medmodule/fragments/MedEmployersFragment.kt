/*
 * Shows the locally stored employees in a searchable list and lets the user add one, wipe local
 * data, or pull employees from a server. Sync runs on an IO coroutine. It checks the server's
 * latest change value, downloads changed records in id batches or in ordered pages, enrolls each
 * photo into the face SDK objects held by SplashActivity, and inserts an Employer through
 * EmployerViewModel. A final full id listing is compared with employeesIds, which the LiveData
 * observer fills, to remove employees the server no longer lists.
 * MainActivity.Companion.isSyncRunning gates both sync and deletion.
 */
package talravel.by.alcoshow.medmodule.fragments

import adapters.EmployeeAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.vdt.face_recognition.sdk.Context as FaceContext
import app.ui.binding.SearchListBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.transition.MaterialFadeThrough
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.StringReader
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import talravel.by.alcoshow.R
import talravel.by.alcoshow.activities.MainActivity
import talravel.by.alcoshow.activities.SplashActivity
import talravel.by.alcoshow.data.Employer
import talravel.by.alcoshow.medmodule.activities.MedMainActivity
import net.HttpRequestHelper
import org.bouncycastle.util.io.pem.PemReader
import org.json.JSONArray
import app.prefs.SettingsViewModel
import app.prefs.SettingsViewModelFactory
import viewmodels.EmployerViewModel

/**
 * context and activity are captured once in onCreate, so callbacks that run later, including the
 * IO coroutine and buildSslContext, use them without calling requireContext() at that moment.
 */
class MedEmployersFragment : Fragment() {
    private lateinit var viewModel: EmployerViewModel
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var context: Context
    private lateinit var activity: Activity
    /**
     * Assigned only by the observer in onViewCreated. A sync that reaches the final id check
     * before the first emission hits an uninitialized lateinit. That throws, and the catch block
     * in runSyncCoroutine reports it as a sync error.
     */
    private lateinit var employeesIds: List<Long>
    private lateinit var binding: SearchListBinding
    private lateinit var medSettingsViewModel: SettingsViewModel

    /**
     * Used in the observer to order the list by serviceNumber through compareValues before the
     * list reaches the adapter.
     */
    class ServiceNumberComparator : Comparator<Employer> {
        override fun compare(o1: Employer, o2: Employer): Int {
            return compareValues(o1.serviceNumber, o2.serviceNumber)
        }
    }

    /**
     * Submit and every text change both pass the text to adapter.filter, so the list narrows on
     * each keystroke. Returning true marks the event as handled, so SearchView runs no default
     * action.
     */
    class SearchQueryListener(private val adapter: EmployeeAdapter) : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(s: String): Boolean {
            adapter.filter(s)
            return true

        }
        override fun onQueryTextChange(s: String): Boolean {
            adapter.filter(s)
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Context, activity and the fade-through transitions for all four directions are set here,
        // before any view exists.
        context = requireContext()
        activity = requireActivity()
        enterTransition = MaterialFadeThrough()
        returnTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
        reenterTransition = MaterialFadeThrough()
    }

    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View {
        binding = SearchListBinding.inflate(inflater, container, false)
        // ViewModelProvider(this) scopes the EmployerViewModel to this fragment instance. It
        // survives configuration changes but not the fragment's removal.
        viewModel = ViewModelProvider(this).get(EmployerViewModel::class.java)
        // The "settings" file supplies api_uri, skud_uri and sync_time to runSyncCoroutine. It
        // also backs SettingsViewModel through its factory.
        sharedPreferences = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
        val medSettingsViewModelFactory = SettingsViewModelFactory(sharedPreferences)
        medSettingsViewModel = ViewModelProvider(this, medSettingsViewModelFactory).get(SettingsViewModel::class.java)
        return binding.root
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = EmployeeAdapter(context)
        binding.listView.adapter = adapter
        binding.listView.layoutManager = LinearLayoutManager(requireContext())
        // Bound to viewLifecycleOwner, so emissions stop with the view. Each emission replaces
        // employeesIds, which the delete check at the end of sync uses, and sends a
        // serviceNumber-sorted copy to the adapter.
        viewModel.employers().observe(viewLifecycleOwner) { employers ->
            employeesIds = employers.map { it.id }
            Log.w("DDD1", "Emp id size: ${employeesIds.size}")
            adapter.setItems(employers.sortedWith(ServiceNumberComparator()))
        }

        // emptyText works as the entry point to search. Tapping it swaps it for the SearchView.
        binding.emptyText.setOnClickListener(::onSearchClick)
        binding.searchView.setOnCloseListener(::onSearchClose)
        binding.searchView.setOnQueryTextListener(SearchQueryListener(adapter))
        binding.addButton.setOnClickListener(::onAddClick)
        binding.deleteBtn.setOnClickListener(::onDeleteClick)
        binding.syncBtn.setOnClickListener(::onSyncClick)
        // Only the delete and sync buttons get the scale-on-press animation.
        setPressFeedback(binding.deleteBtn)
        setPressFeedback(binding.syncBtn)
    }

    private fun onSearchClick(ignoredView: View){
        // The visibility guard makes a tap on emptyText do nothing while search is already open.
        if (binding.emptyText.visibility == View.VISIBLE) {
            binding.emptyText.visibility = View.INVISIBLE
            binding.searchView.visibility = View.VISIBLE
            // isIconified = false expands the field. Focus is requested before showSoftInput,
            // because the keyboard attaches to the focused view.
            binding.searchView.isIconified = false
            binding.searchView.requestFocus()
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(binding.searchView, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Returning true overrides SearchView's own close handling. The visibility swap here is what
     * hides the field and shows emptyText again.
     */
    private fun onSearchClose() : Boolean{
        binding.emptyText.visibility = View.VISIBLE
        binding.searchView.visibility = View.INVISIBLE
        return true
    }

    private fun onAddClick(ignoredView: View) {
        findNavController().navigate(R.id.addEmployerFragment)
    }

    private fun onDeleteClick(ignoredView: View) {
        val mainActivity = MainActivity.Companion
        // Deletion is refused while a sync runs, because sync inserts rows and writes face files
        // in the same places that clearLocalData wipes.
        if (!mainActivity.isSyncRunning) {
            showClearDataDialog()
        } else {
            mainActivity.snackBarManager.showMessage("В данный момент удаление невозможно: идет синхронизация!", android.R.drawable.ic_dialog_alert)
        }
    }

    private fun onSyncClick(ignoredView: View) {
        showSyncDialog()
    }

    private fun showClearDataDialog() {
        val builder = MaterialAlertDialogBuilder(requireContext(), R.style.DialogTheme)
        builder.setTitle(R.string.delete_dialog_title)
        builder.setMessage(R.string.delete_dialog_message)
        // The builder is passed along so clearLocalData can load the success string from
        // builder.context.
        builder.setPositiveButton("OK") { dialog, which -> clearLocalData(builder, dialog, which) }
        builder.setNegativeButton(R.string.cancel) { dialog, which -> dismissDialog(dialog, which) }
        val alertDialog: Dialog = builder.create()
        alertDialog.show()
    }

    private fun clearLocalData(builder: MaterialAlertDialogBuilder, dialog: DialogInterface, ignoredWhich: Int) {
        // Epoch seconds of now minus three hours, read as UTC. It is stored unscaled, as plain
        // seconds. runSyncCoroutine computes the same expression as its default for sync_time.
        val startTime = LocalDateTime.now().minusHours(3).toEpochSecond(ZoneOffset.UTC)

        // Face templates (.bin) and photos (.jpg) live under dataDir/fsdk/faces.
        // enrollFaceFromBitmap and the cleanUp step of sync use the same path.
        val faceDirectory = File(requireContext().applicationInfo.dataDir + "/fsdk/faces")

        if (faceDirectory.exists()) {
            faceDirectory.deleteRecursively()
        }

        sharedPreferences.edit()
            .putLong("sync_time", startTime)
            .apply()

        viewModel.clearAll()

        MainActivity.Companion.snackBarManager.showMessage(
            builder.context.getString(R.string.data_deleted),
            R.drawable.ic_success, true
        )
    }

    private fun dismissDialog(dialog: DialogInterface, ignoredWhich: Int) {
        dialog.dismiss()
    }


    private fun showSyncDialog() {
        val builder = MaterialAlertDialogBuilder(requireContext(), R.style.DialogTheme)
        builder.setTitle(R.string.sync_dialog_title)
        builder.setMessage(R.string.sync_dialog_message)
        builder.setPositiveButton("OK") { dialog, which -> confirmSync(dialog, which) }
        builder.setNegativeButton(R.string.cancel) { dialog, which -> dismissSyncDialog(dialog, which) }
        val alertDialog: Dialog = builder.create()
        alertDialog.show()
    }

    private fun confirmSync(ignoredDialog: DialogInterface, ignoredWhich: Int) {
        startSync()
    }

    private fun dismissSyncDialog(dialog: DialogInterface, ignoredWhich: Int) {
        dialog.dismiss()
    }

    /**
     * A new CoroutineScope on Dispatchers.IO is not tied to the fragment's lifecycle, so the sync
     * keeps running after the view is gone. For that reason, UI updates go through
     * activity.runOnUiThread and the activity-level syncText view.
     */
    private fun startSync() {
        CoroutineScope(Dispatchers.IO).launch {
            runSyncCoroutine()
        }
    }

    private suspend fun runSyncCoroutine() {
        try {
            // api_uri takes priority and skud_uri is the fallback. If neither is set, uri ends up
            // empty and the method returns below.
            var uri = sharedPreferences.getString("api_uri",null) ?: ""
            if (uri.isEmpty()) {
                uri = sharedPreferences.getString("skud_uri",null) ?: ""
            }
            Log.e("DDD1", "URI SHARED: ${uri}")
            Log.e("DDD1", "URI VIEWMODEL: ${medSettingsViewModel.skudUri}")
            val startTime = LocalDateTime.now().minusHours(3).toEpochSecond(ZoneOffset.UTC)
            // change is the lower bound ("wn") for every changed-record request. The paged branch
            // also moves it forward per record.
            var change = sharedPreferences.getLong("sync_time", startTime)

            // Only used for the log line below. Example: change 5_000_000_000 gives time 5, then
            // Date(5000) milliseconds, which is then formatted.
            val time = change / 1_000_000_000
            val timeInMilSeconds = Date(time * 1000)
            val dateFormat = SimpleDateFormat("dd.MM.yyy HH:mm:ss", Locale.getDefault())
            val syncDateTime = dateFormat.format(timeInMilSeconds)
            Log.e("DDDSync", "Time: $syncDateTime")

            Log.e("DDDSync", "Sync: ${MainActivity.Companion.isSyncRunning}")

            if (uri.isEmpty()) {
                MainActivity.Companion.snackBarManager.showMessage(
                    getString(R.string.server_address_missing),
                    android.R.drawable.ic_dialog_alert
                )
                return
            }

            // sync only when the server has changes newer than the last sync
            Log.w("DDDSync", "Request")
            // The body must be a plain integer. trim().toLong() throws NumberFormatException on
            // anything else, and the catch block turns that into a sync error.
            var timeRequest = HttpRequestHelper.request(
                url = "https://${uri}/getemployeesmt",
                sslContext = buildSslContext(),
                timeout = 5.0
            )
            Log.d("DDDSync", "Response: ${timeRequest.body()}")
            // Example: a stored change of 100 and a server value of 150 start a sync, and equal
            // values also do. A server value of 90 skips everything silently, with no UI change.
            if (change <= timeRequest.body().trim().toLong() && !MainActivity.Companion.isSyncRunning) {

                // Set before the next request, so a second sync started meanwhile stops at the
                // check above. It is cleared only at the end of reconciliation or in the catch. The
                // early return above for a missing address leaves it untouched.
                MainActivity.Companion.isSyncRunning = true

                // The JSON of the root request chooses the protocol: the paged branch if it has an
                // "api" key, the legacy batch branch otherwise.
                val request = HttpRequestHelper.request(
                    url = "https://${uri}/",
                    sslContext = buildSslContext(),
                    timeout = 5.0
                )

                // Views must be touched on the main thread. This coroutine runs on an IO thread.
                activity.runOnUiThread {
                    this.showSyncStart()
                }

                // jsonIds first collects the changed ids, so progress can show a total. After the
                // download it is cleared and reused for the full server id list.
                val jsonIds = ArrayList<Long>()
                var page = 1
                var pageSize = 300

                when (request.jsonObject().has("api")) {
                    false -> {
                        MainActivity.Companion.snackBarManager.showTimedMessage(
                            "У вас устаревшая версия серверного ПО. Для лучшей стабильности обновите! Синхронизация может идти дольше.",
                            android.R.drawable.ic_dialog_alert, 6000L
                        )
                        // Legacy servers return all changed ids in one request with a 30 second
                        // timeout. Only the "i" field of each element is used.
                        val responseIds = HttpRequestHelper.request(
                            url = "https://${uri}/getemployees?flds=i&wn=$change",
                            sslContext = buildSslContext(),
                            timeout = 30.0
                        )
                        jsonIds += (0 until responseIds.jsonArray().length()).map {
                            responseIds.jsonArray().getJSONObject(it).getLong("i") }

                        // Example: 65 ids gives ceil(2.17) = 3 batches, covering [0,30), [30,60)
                        // and [60,65). The clamp below cuts the last batch short.
                        val batchCount = ceil(jsonIds.size / 30.0).toInt()
                        Log.e("DDDSync", "Sync Count: $batchCount")

                        for (currentPage in 0 until batchCount) {
                            val startPage = if (currentPage == 0) 0 else currentPage * 30
                            var endPage = startPage + 30
                            if (endPage >= jsonIds.size) {
                                endPage = jsonIds.size
                            }
                            val  ids = jsonIds.subList(startPage, endPage)
                            // The batch's ids travel as a JSON array body. Each returned object
                            // supplies name, numbers, flags and the Base64 photo used below.
                            val response = HttpRequestHelper.request(
                                url = "https://${uri}/getemployees?flds=mt,i,tn,c,f,p,d,ta,tt,l&wn=${change}",
                                sslContext = buildSslContext(),
                                timeout = 30.0,
                                body = JSONArray(ids)
                            )

                            Log.e("DDDSync", "Size: ${response.jsonArray().length()}")
                            Log.d("DDDSync", "IDS: $ids")

                            // An empty response stops all remaining batches, not just the current
                            // one.
                            if (response.jsonArray().length() == 0) break

                            for (i in 0 until response.jsonArray().length()) {
                                val json = response.jsonArray().getJSONObject(i)
                                // BitmapFactory.decodeStream returns null when the bytes are not
                                // an image. enrollFaceFromBitmap then returns null, and the
                                // employee is still inserted, with no faceId.
                                val photoBytes = Base64.decode(json.get("l").toString(), Base64.DEFAULT)
                                val photoBitmap = BitmapFactory.decodeStream(photoBytes.inputStream())
                                val faceId = enrollFaceFromBitmap(photoBitmap, json.get("tn").toString())
                                // The boolean arguments are true only when "ta" or "tt" equals
                                // exactly 1. Any other integer gives false.
                                val employer = Employer(json.getString("f"), json.getString("tn"), json.getString("c"), faceId, json.getInt("ta") == 1, json.getInt("tt") == 1, json.getLong("i"))
                                viewModel.insert(employer);
                                activity.runOnUiThread {
                                    // Progress position is startPage + i + 1. For example, i = 4
                                    // in the second batch (startPage 30) shows 35/65.
                                    updateSyncCount(i, startPage, jsonIds)
                                }
                            }
                        }
                    }
                    true -> {
                        //region Ids
                        do {
                            // Id pages hold 300 each, and the loop repeats while a page comes back
                            // full. Example: 650 ids means requests returning 300, 300 and 50.
                            // With exactly 600 ids, a third request returns 0 and ends the loop.
                            val responseIds = HttpRequestHelper.request(
                                url = "https://${uri}/getemployees?flds=i&wn=$change&pg=$page:$pageSize",
                                sslContext = buildSslContext(),
                                timeout = 5.0
                            )
                            jsonIds += (0 until responseIds.jsonArray().length()).map {
                                responseIds.jsonArray().getJSONObject(it).getLong("i") }
                            page++
                        } while(responseIds.jsonArray().length() == pageSize)

                        // Record pages use the "page_count" value from sharedPreferences2, default
                        // 30, instead of the 300 used for ids.
                        pageSize = MainActivity.Companion.sharedPreferences2.getLong("page_count", 30L).toInt()
                        var ifMoreChange = true
                        // page now only feeds the progress text. The request itself always asks
                        // for page 1.
                        page = 1

                        //endregion

                        while (ifMoreChange) {
                            //region Response
                            // always the first page: "wn" moves forward with the last received change
                            val response = HttpRequestHelper.request(
                                url = "https://${uri}/getemployees?flds=mt,i,tn,c,f,p,d,ta,tt,l&ord=mt:a&wn=$change&pg=1:$pageSize",
                                sslContext = buildSslContext(),
                                timeout = 30.0
                            )

                            Log.d("DDDSync", "Response: ${response.body()}")

                            //endregion

                            //region Parse
                            for (i in 0 until response.jsonArray().length()) {
                                val json = response.jsonArray().getJSONObject(i)
                                val photoBytes =
                                    Base64.decode(json.get("l").toString(), Base64.DEFAULT)
                                val photoBitmap =
                                    BitmapFactory.decodeStream(photoBytes.inputStream())

                                //region Template Faces
                                val faceId = enrollFaceFromBitmap(photoBitmap, json.get("tn").toString())
                                //endregion
                                val employer = Employer(
                                    json.getString("f"),
                                    json.getString("tn"),
                                    json.getString("c"),
                                    faceId,
                                    json.getInt("ta") == 1,
                                    json.getInt("tt") == 1,
                                    json.getLong("i")
                                )

                                //region DB
                                viewModel.insert(employer);

                                // Each record's "mt" becomes the new change and is saved to
                                // sharedPreferences2 at once. The next page request filters with
                                // this value.
                                change = json.getLong("mt")
                                MainActivity.Companion.sharedPreferences2.edit().putLong("sync_time", change).apply()
                                activity.runOnUiThread {
                                    // Progress is (page - 1) * pageSize + i + 1. For example, page
                                    // 2, pageSize 30 and i = 9 shows 40/jsonIds.size.
                                    updateSyncProgress(page, pageSize, i, jsonIds)
                                }
                                //endregion
                            }
                            //endregion

                            //region New Cycle
                            delay(100)
                            page++
                            if (response.jsonArray().length() != pageSize) {
                                // A short page ends the loop. A page exactly pageSize long
                                // triggers one more request, which may come back empty.
                                ifMoreChange = false
                            }
                            //endregion
                        }
                    }
                }

                // Both branches end in this reconciliation. It lists every server id, with no "wn"
                // filter, in pages of 300.
                var ifMoreChange = true
                pageSize = 300
                page = 1
                jsonIds.clear()

                while (ifMoreChange) {
                    activity.runOnUiThread {
                        showCheckingProgress()
                    }
                    val response = HttpRequestHelper.request(
                        url = "https://${uri}/getemployees?flds=i&pg=$page:$pageSize",
                        sslContext = buildSslContext(),
                        timeout = 5.0
                    )

                    jsonIds += (0 until response.jsonArray().length()).map {
                        response.jsonArray().getJSONObject(it).getLong("i") }

                    if (response.jsonArray().length() != pageSize) {
                        ifMoreChange = false
                        Log.d("DDDSync", "Json ids size: ${jsonIds.size}")
                        // Local ids missing from the server list are removed. Example: local [1,
                        // 2, 3] and server [1, 3] give miss = [2].
                        val miss = employeesIds.filter { it !in jsonIds }
                        Log.e("DDDSync", "Miss: $miss")
                        if (miss.isNotEmpty()) {
                            val dir = activity.applicationInfo.dataDir + "/fsdk/faces"
                            // cleanUp receives the missing ids and the faces directory, so both
                            // rows and face files can be handled there.
                            viewModel.cleanUp(miss, File(dir))
                        }
                        // Stores this run's startTime times 1_000_000_000. The division by
                        // 1_000_000_000 at the start of the next run reverses that scaling.
                        sharedPreferences.edit().putLong("sync_time", startTime * 1_000_000_000).apply()
                        Log.e("DDDSync", "${response.statusCode()}")
                        activity.runOnUiThread {
                            this.hideSyncProgress()
                        }
                        // The flag is cleared only here, after the hide is posted, so delete and
                        // sync stay blocked through the whole reconciliation.
                        MainActivity.Companion.isSyncRunning = false
                    } else {
                        page++
                    }
                }

            }

        } catch (e: Exception) {
            // Any exception from the whole routine lands here: network, number parsing, JSON, SDK
            // or file errors. The progress text is hidden and the flag released.
            Log.e("DDDSync", "Sync (Main Activity): ", e)
            activity.runOnUiThread {
                this.hideSyncProgressOnError()
            }
            MainActivity.Companion.isSyncRunning = false
            // The activity's string, since this fragment may be detached by now.
            MainActivity.Companion.snackBarManager.showMessage(activity.getString(R.string.sync_error), android.R.drawable.ic_dialog_alert)
        }
    }

    /**
     * The progress helpers write to MedMainActivity's shared binding, not this fragment's views.
     * Every caller posts them through runOnUiThread.
     */
    private fun updateSyncProgress(page: Int, pageSize: Int, i: Int, jsonIds: ArrayList<Long>) {
        val sync = MedMainActivity.Companion.binding.syncText
        sync.visibility = View.VISIBLE
        sync.text = "Синхронизация ${(page - 1) * pageSize + i + 1}/${jsonIds.size}"
    }

    private fun showCheckingProgress() {
        val sync = MedMainActivity.Companion.binding.syncText
        sync.visibility = View.VISIBLE
        sync.text = "Проверка синхронизации"
    }

    private fun hideSyncProgress() {
        val sync = MedMainActivity.Companion.binding.syncText
        sync.visibility = View.INVISIBLE
    }

    private fun hideSyncProgressOnError() {
        val sync = MedMainActivity.Companion.binding.syncText
        sync.visibility = View.INVISIBLE
    }

    /**
     * Besides showing the text, this tints the sync button with sync_active through this
     * fragment's binding.
     */
    private fun showSyncStart() {
        val sync = MedMainActivity.Companion.binding.syncText
        sync.visibility = View.VISIBLE
        sync.text = "Синхронизация..."
        binding.syncBtn.imageTintList = ContextCompat.getColorStateList(context, R.color.sync_active)
    }

    private fun updateSyncCount(i: Int, startPage: Int, ids: List<Long>) {
        val sync = MedMainActivity.Companion.binding.syncText
        sync.visibility = View.VISIBLE
        sync.text = "Синхронизация ${i + startPage + 1}/${ids.size}"
    }


    /**
     * Returns the template uuid, or null when the bitmap is null, when the tabel number would put
     * a file outside the faces directory, or when the photo does not show exactly one face. On
     * success it adds the template to SplashActivity.templateIndex and writes <tabelNumber>.bin
     * and <tabelNumber>.jpg.
     */
    private fun enrollFaceFromBitmap(bitmap: Bitmap?, tabelNumber: String): String? {
        if (bitmap != null) {
            val faceDirectory = File(activity.applicationInfo.dataDir + "/fsdk/faces")
            // Example: a tabel number of "../x" resolves outside fsdk/faces, so the method returns
            // null before running any detection.
            if (!isInsideDirectory(faceDirectory, File(faceDirectory, "$tabelNumber.bin")) ||
                !isInsideDirectory(faceDirectory, File(faceDirectory, "$tabelNumber.jpg"))) {
                return null
            }
            val image = createFaceContext(bitmap) ?: return null

            // The detector, fitter, extractor and templateIndex from SplashActivity are used only
            // inside this runSynchronized block. The block's value becomes the method's result.
            return SplashActivity.runSynchronized {
                SplashActivity.faceDetector.process(image)
                val faceCount = image.get("objects").size().toInt()

                // faceCount != 0 combined with size() <= 1 means exactly one face. Zero faces or
                // several faces fall through to null, and no file is written.
                if (faceCount != 0 && image.get("objects").size() <= 1) {
                    SplashActivity.faceFitter.process(image)
                    SplashActivity.faceTemplateExtractor.process(image)

                    val contextTemplate = image.get("objects").get(0).get("face_template").get("template").contextTemplate
                    val uuid = image.get("objects").get(0).get("face_template").get("uuid").string
                    // The template enters the index before any file is written. An exception while
                    // writing the .bin file propagates out of this method to the caller's catch.
                    SplashActivity.templateIndex.addContextTemplate(contextTemplate,uuid)

                    val dir = activity.applicationInfo.dataDir + "/fsdk/faces"

                    val directory = File(dir)
                    if (!directory.exists()) {
                        directory.mkdirs()
                    }

                    val file = File(directory, "$tabelNumber.bin")
                    val os = FileOutputStream(file)
                    // use closes the stream even if save throws.
                    os.use { contextTemplate.save(it) }

                    //region Jpg Saving
                    val jpgFile = File(directory, "$tabelNumber.jpg")
                    // A failed JPEG write is only logged. The uuid is still returned and the .bin
                    // file stays.
                    try {
                        val jpgStream = FileOutputStream(jpgFile)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpgStream)
                        jpgStream.close()
                    } catch (e: java.lang.Exception) {
                        Log.e("DDD1","Add Face To File:",e)
                    }
                    //endregion
                    return@runSynchronized uuid
                }
                null
            }
        }
        return null
    }

    private fun isInsideDirectory(directory: File, file: File): Boolean {
        // The trailing separator stops sibling prefixes from matching. "/d/fsdk/faces2/a.bin" does
        // not start with "/d/fsdk/faces/". Canonical paths also resolve "..".
        val basePath = directory.canonicalPath + File.separator
        return file.canonicalPath.startsWith(basePath)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setPressFeedback(view: View) {
        // Returning false leaves the event unconsumed, so the click listeners set in onViewCreated
        // still fire.
        view.setOnTouchListener { _: View?, motionEvent: MotionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Pressing shrinks the view to 80% in 100 ms. ACTION_UP animates it back to
                    // full size.
                    val scaleDownX = ObjectAnimator.ofFloat(view, "scaleX", 0.8f)
                    val scaleDownY = ObjectAnimator.ofFloat(view, "scaleY", 0.8f)
                    val scaleDown = AnimatorSet()
                    scaleDown.duration = 100
                    scaleDown.playTogether(scaleDownX, scaleDownY)
                    scaleDown.start()
                }
                MotionEvent.ACTION_UP -> {
                    val scaleDownX = ObjectAnimator.ofFloat(view, "scaleX", 1f)
                    val scaleDownY = ObjectAnimator.ofFloat(view, "scaleY", 1f)
                    val scaleDown = AnimatorSet()
                    scaleDown.duration = 100
                    scaleDown.playTogether(scaleDownX, scaleDownY)
                    scaleDown.start()
                }
            }
            false
        }
    }

    //region SSL
    private fun parsePrivateKey(pemKey: String): PrivateKey {
        // Reads the first PEM block and treats its content as unencrypted PKCS#8 RSA key bytes.
        // Other key encodings fail in generatePrivate with InvalidKeySpecException.
        PemReader(StringReader(pemKey)).use { pemParser ->
            val pemObject = pemParser.readPemObject()
            val encoded = pemObject.content
            val keySpec = PKCS8EncodedKeySpec(encoded)
            val keyFactory = KeyFactory.getInstance("RSA")
            return keyFactory.generatePrivate(keySpec)
        }
    }

    private fun createFaceContext(bitmap: Bitmap): FaceContext? {
        val width = bitmap.width
        val height = bitmap.height

        // Memory grows with the image. A 1000×1000 photo needs 4 MB of ints plus 3 MB of RGB
        // bytes.
        val pixels = IntArray(width * height)
        val rgbData = ByteArray(width * height * 3)

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        for (i in pixels.indices) {
            // toByte keeps the low 8 bits after each shift, so alpha is dropped. Example: pixel
            // 0xFF336699 becomes the bytes 0x33, 0x66, 0x99.
            rgbData[i * 3 + 0] = (pixels[i] shr 16).toByte()
            rgbData[i * 3 + 1] = (pixels[i] shr 8).toByte()
            rgbData[i * 3 + 2] = (pixels[i] shr 0).toByte()
        }

        // The packed RGB buffer, width and height must agree with FORMAT_RGB for the SDK to build
        // the frame. The method returns the SDK's result unchanged.
        return SplashActivity.service.createContextFromFrame(
            rgbData,
            width,
            height,
            FaceContext.Format.FORMAT_RGB,
            0
        )
    }

    /**
     * Builds a new mutual-TLS context from three raw resources on every call, so each HTTP request
     * re-reads the certificates and key. The client certificate and key authenticate this app. The
     * trust managers come from the same store's certificate entries.
     */
    private fun buildSslContext() : SSLContext {
        val clientCert = context.resources.openRawResource(R.raw.client_cert).readBytes()
        val serverCert = context.resources.openRawResource(R.raw.ca_cert).readBytes()

        val privateKeyPEM = context.resources.openRawResource(R.raw.client_key).bufferedReader(Charsets.UTF_8).use {
            it.readText()
        }

        val certificateFactory = CertificateFactory.getInstance("X.509")
        val inputStreamCert = ByteArrayInputStream(clientCert)

        val inputStreamCaCert = ByteArrayInputStream(serverCert)

        val certificate = certificateFactory.generateCertificate(inputStreamCert) as X509Certificate
        val caCertificate = CertificateFactory.getInstance("X.509").generateCertificate(inputStreamCaCert) as X509Certificate
            val privateKey = parsePrivateKey(privateKeyPEM)

        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())

        // load(null, null) creates an empty in-memory store. Entries cannot be set on a KeyStore
        // that was never loaded.
        keyStore.load(null, null)

        keyStore.setCertificateEntry("client_cert", certificate)

        keyStore.setCertificateEntry("server_cert", caCertificate)
        // The password given here must match the one passed to kmf.init. Otherwise the key manager
        // cannot recover the private key.
        keyStore.setKeyEntry("client_key", privateKey, "KEYSTORE_PASSWORD".toCharArray(), arrayOf(certificate))

        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, "KEYSTORE_PASSWORD".toCharArray())

        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(keyStore)

        // SSLContext "TLS" lets the provider negotiate the TLS version. SecureRandom seeds the
        // handshake randomness.
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(kmf.keyManagers, tmf.trustManagers,
            SecureRandom()
        )

        return sslContext
    }

    //endregion
}
