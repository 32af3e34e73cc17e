/*
 * Shows the stored employees in a searchable list and lets the user add them, wipe them all, or
 * sync them with a server over TLS with a client certificate. onCreate caches the context and
 * activity. onCreateView inflates the binding and gets the view model and the "settings"
 * preferences. onViewCreated then wires the adapter, the LiveData observer and the buttons, so
 * handlers rely on all three having run in that order. A confirmed sync launches syncEmployees on
 * an IO coroutine: it fetches changed employee records, enrolls each photo through FaceEnrollTask,
 * inserts the records through the view model, and finally deletes local employees the server no
 * longer lists. The shared MainActivity.isSyncRunning flag keeps syncs apart and blocks deletion
 * while one runs.
 */
package talravel.by.alcoshow.fragments

import adapters.EmployeeAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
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
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.transition.MaterialFadeThrough
import app.res.ColorRes
import app.res.DrawableIds
import app.res.DrawableRes
import app.res.PluralIds
import app.res.StyleIds
import app.res.ThemeIds
import app.ui.binding.SearchListBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import talravel.by.alcoshow.activities.MainActivity
import talravel.by.alcoshow.activities.SplashActivity
import talravel.by.alcoshow.data.Employer
import org.bouncycastle.util.io.pem.PemReader
import org.json.JSONArray
import viewmodels.EmployerViewModel
import java.io.ByteArrayInputStream
import java.io.File
import java.io.StringReader
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import java.security.spec.PKCS8EncodedKeySpec

class EmployersFragment : Fragment() {

    private lateinit var binding: SearchListBinding
    /**
     * Cached in onCreate; syncEmployees uses it from the IO coroutine for runOnUiThread, for
     * string lookups in the catch block and for the app data directory.
     */
    private lateinit var activity: Activity
    private lateinit var context: Context
    private lateinit var viewModel: EmployerViewModel
    /**
     * The "settings" file, which holds the server address keys and the sync_time watermark read at
     * the start of each sync.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Set only by EmployeesObserver, so syncEmployees can read it only after the LiveData has
     * emitted at least once; it is the local side of the missing-id check.
     */
    private lateinit var employeesIds: List<Long>

    // Built anew on every access
    private val sslContext: SSLContext
        get() = createSslContext()

    /**
     * Runs after onCreate and before onViewCreated, which needs the binding, the fragment-scoped
     * view model and the preferences created here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = SearchListBinding.inflate(inflater, container, false)
        viewModel = ViewModelProvider(this).get(EmployerViewModel::class.java)
        sharedPreferences = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = EmployeeAdapter(context)
        binding.listView.apply {
            this.adapter = adapter
            layoutManager = LinearLayoutManager(requireContext())
        }

        // Each emission replaces employeesIds and resubmits the list sorted by service number;
        // viewLifecycleOwner stops delivery once the view is destroyed.
        viewModel.getAllEmployers()
            .observe(viewLifecycleOwner, Observer(EmployeesObserver(adapter)))

        // Tapping the placeholder text swaps it for the search view, and closing search swaps them
        // back, so only one of the two is visible at a time.
        binding.emptyText.setOnClickListener { onSearchClick(it) }
        binding.searchView.setOnCloseListener { onSearchClose() }
        binding.searchView.setOnQueryTextListener(SearchQueryListener(adapter))
        binding.addButton.setOnClickListener { onAddClick(it) }
        binding.deleteBtn.setOnClickListener { onDeleteClick(it) }
        binding.syncBtn.setOnClickListener { onSyncClick(it) }
        setTouchAnimation(binding.deleteBtn)
        setTouchAnimation(binding.syncBtn)
    }

    /**
     * Runs before onCreateView, so context and activity are set before any view callback, dialog
     * or sync reads them; all four transitions use the same fade-through.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        context = requireContext()
        activity = requireActivity()
        enterTransition = MaterialFadeThrough()
        returnTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
        reenterTransition = MaterialFadeThrough()
    }

    /**
     * Only asks for confirmation; whether a sync is already running is checked later, inside
     * syncEmployees.
     */
    private fun onSyncClick(it: View) {
        showSyncDialog()
    }

    private fun onAddClick(it: View) {
        findNavController().navigate(DrawableIds.addEmployer)
    }

    /**
     * Deletion removes the face directory and every row, so it is refused while a sync may still
     * be inserting records.
     */
    private fun onDeleteClick(it: View) {
        if (!MainActivity.Companion.isSyncRunning) {
            showDeleteDialog()
        } else {
            MainActivity.Companion.snackBarManager.showMessage(
                "В данный момент удаление невозможно: идет синхронизация!",
                android.R.drawable.ic_dialog_alert
            )
        }
    }

    private fun onSearchClick(it: View) {
        // Acts only while the placeholder shows; focusing the search view before showSoftInput
        // lets the keyboard attach to it.
        if (binding.emptyText.visibility == View.VISIBLE) {
            binding.emptyText.visibility = View.INVISIBLE
            binding.searchView.visibility = View.VISIBLE
            binding.searchView.setIconified(false)
            binding.searchView.requestFocus()
            val inputMethodManager = activity
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(binding.searchView, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Returning true marks the close as handled, so SearchView skips its default clearing and
     * collapsing.
     */
    private fun onSearchClose(): Boolean {
        binding.emptyText.visibility = View.VISIBLE
        binding.searchView.visibility = View.INVISIBLE
        return true
    }

    /**
     * Loads the client certificate, the server certificate and the client's PEM key from raw
     * resources into an empty in-memory keystore of the default type. The key manager presents the
     * client certificate and key; the trust manager trusts the certificate entries of the same
     * keystore, so the server's chain must lead to one of them. The password given to setKeyEntry
     * and to KeyManagerFactory.init must be the same literal, or the key can't be recovered.
     */
    private fun createSslContext(): SSLContext {
        val cert = context.resources.openRawResource(PluralIds.clientCert).readBytes()
        val certServer = context.resources.openRawResource(PluralIds.serverCert).readBytes()
        val privateKeyPem = context.resources.openRawResource(PluralIds.clientKey).bufferedReader().use { it.readText() }

        val clientCert = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(cert)) as X509Certificate
        val serverCert = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(certServer)) as X509Certificate
        val clientKey = parsePrivateKey(privateKeyPem)

        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // load(null, null) initialises an empty keystore; without it the set*Entry calls throw
            // KeyStoreException.
            load(null, null)
            setCertificateEntry("client_cert", clientCert)
            setCertificateEntry("server_cert", serverCert)
            setKeyEntry("client_key", clientKey, "KEYSTORE_PASSWORD".toCharArray(), arrayOf(clientCert))
        }

        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(keyStore, "KEYSTORE_PASSWORD".toCharArray())
        }

        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(keyStore)
        }

        return SSLContext.getInstance("TLS").apply {
            init(keyManagerFactory.keyManagers, trustManagerFactory.trustManagers, SecureRandom())
        }
    }

    /**
     * Reads the first PEM block and treats its bytes as an unencrypted PKCS#8 RSA key; a block in
     * another encoding or holding a non-RSA key makes generatePrivate throw
     * InvalidKeySpecException.
     */
    private fun parsePrivateKey(pem: String): PrivateKey {
        return PemReader(StringReader(pem)).use { keyReader ->
            val pkcs8EncodedKeySpec = PKCS8EncodedKeySpec(keyReader.readPemObject().content)
            val keyFactory = KeyFactory.getInstance("RSA")
            keyFactory.generatePrivate(pkcs8EncodedKeySpec)
        }
    }

    private suspend fun syncEmployees() {
        try {
            // api_uri takes precedence and skud_uri is the fallback; orEmpty turns a missing key
            // into an empty string, so one emptiness check covers both.
            var addr = sharedPreferences.getString("api_uri", null).orEmpty()
            if (addr.isEmpty()) {
                addr = sharedPreferences.getString("skud_uri", null).orEmpty()
            }
            // Local wall-clock time shifted back three hours and read as UTC, in epoch seconds; it
            // is the default watermark when no sync_time is stored and, scaled, the value saved at
            // the end.
            val startTime = LocalDateTime.now().minusHours(3).toEpochSecond(ZoneOffset.UTC)
            var lastSyncTime = sharedPreferences.getLong(
                    "sync_time",
                    startTime
                )
            // The value stored at the end is seconds times 1_000_000_000, so dividing gives
            // seconds and multiplying by 1000 gives the milliseconds Date expects:
            // 1_700_000_000_000_000_000 becomes 1_700_000_000, then 1_700_000_000_000.
            Log.e("DDDSync", "Time: ${
                SimpleDateFormat("dd.MM.yyy HH:mm:ss", Locale.getDefault())
                    .format(Date(lastSyncTime / 1_000_000_000 * 1000))
            }")
            Log.e("DDDSync", "Sync: ${MainActivity.Companion.isSyncRunning}")
            // Returns before isSyncRunning is set, so this early exit leaves the flag untouched.
            if (addr.isEmpty()) {
                MainActivity.Companion.snackBarManager.showMessage(
                        getString(StyleIds.serverAddressMissing),
                        android.R.drawable.ic_dialog_alert
                    )
                return
            }
            Log.w("DDDSync", "Request")
            // The body is expected to be a single number; a non-numeric body makes toLong throw
            // and ends in the catch.
            var response = khttp.get("https://$addr/getemployeesmt", timeout = 5.0, sslContext = sslContext)
            Log.d("DDDSync", "Response: ${response.text}")
            // Stops when the stored watermark exceeds the server's number, e.g. 500 against 400,
            // or when another sync holds the flag; in both cases that flag is left as it is.
            if (lastSyncTime > response.text.trim().toLong() || MainActivity.Companion.isSyncRunning) {
                return
            }
            // The root response decides the path. Without an "api" key the ids are fetched once
            // and details are posted in batches of 30. Otherwise the paged path is used.
            // The flag is taken before the next request, so a second sync started meanwhile stops
            // at the check above.
            MainActivity.Companion.isSyncRunning = true
            response = khttp.get("https://$addr/", timeout = 5.0, sslContext = sslContext)
            // The coroutine runs off the main thread, and views may only be changed on it.
            activity.runOnUiThread { showStartProgress() }
            // Holds the ids reported as changed since lastSyncTime, whose size is the total shown
            // in progress; it is cleared and reused later for the full server list.
            val ids = mutableListOf<Long>()
            var page = 1
            val pageCount = 300
            if (!response.jsonObject.has("api")) {
                MainActivity.Companion.snackBarManager.showTimedMessage(
                    "У вас устаревшая версия серверного ПО. Для лучшей стабильности обновите! Синхронизация может идти дольше.",
                    android.R.drawable.ic_dialog_alert,
                    6000L
                )
                response = khttp.get(
                    "https://$addr/getemployees?flds=i&wn=$lastSyncTime",
                    timeout = 30.0,
                    sslContext = sslContext
                )
                for (index in 0 until response.jsonArray.length()) {
                    ids.add(response.jsonArray.getJSONObject(index).getLong("i"))
                }
                // One request per 30 ids, rounded up: 65 ids give ceil(2.17) = 3 batches.
                val syncCount = kotlin.math.ceil(ids.size/30.toDouble()).toInt()
                Log.e("DDDSync", "Sync Count: $syncCount")
                for (batchIndex in 0 until syncCount) {
                    val startIndex = if (batchIndex==0) 0 else batchIndex*30
                    // Clamps the last batch: with 65 ids, batch 2 starts at 60 and ends at 65, not
                    // 90.
                    val endIndex = if (startIndex+30 < ids.size) startIndex+30 else ids.size
                    val partIds = ids.subList(startIndex, endIndex)
                    // The batch ids go in the JSON body of this GET; flds names the fields read
                    // below.
                    response = khttp.get(
                            "https://$addr/getemployees?flds=mt,i,tn,c,f,p,d,ta,tt,l&wn=$lastSyncTime",
                            json = JSONArray(partIds),
                            timeout = 30.0,
                            sslContext = sslContext
                        )
                    val jsonArray = response.jsonArray
                    Log.e("DDDSync", "Size: ${jsonArray.length()}")
                    Log.d("DDDSync", "IDS: $partIds")
                    // An empty reply ends all remaining batches, not just this one.
                    if (jsonArray.length() == 0) {
                        break
                    }
                    for (index in 0 until jsonArray.length()) {
                        val employer = jsonArray.getJSONObject(index)
                        val data = employer.get("l")
                        // Field l holds a Base64 photo; bad Base64 throws, while bytes
                        // BitmapFactory can't decode give a null bitmap, which enrollFace turns
                        // into a null faceUuid.
                        val dataBytes = Base64.decode(data.toString(), Base64.DEFAULT)
                        val photoBitmap = BitmapFactory.decodeStream(ByteArrayInputStream(dataBytes))
                        // Enrollment runs inline on this coroutine, one employee at a time, before
                        // the record is inserted.
                        val uuid = enrollFace(
                                photoBitmap,
                                employer.get("tn").toString()
                            )
                        // ta and tt are numeric flags: only the value 1 sets the boolean, and any
                        // other value clears it.
                        viewModel.insert(
                                Employer(
                                    name = employer.getString("f"),
                                    serviceNumber = employer.getString("tn"),
                                    cardId = employer.getString("c"),
                                    faceUuid = uuid,
                                    isAlcoTest = employer.getInt("ta") == 1,
                                    isTempTest = employer.getInt("tt") == 1,
                                    id = employer.getLong("i")
                                )
                            )
                        activity.runOnUiThread { showPageProgress(index, startIndex, ids) }
                    }
                }
            } else {
                // Collects changed ids in pages of 300 until a page comes back short; when the
                // last page holds exactly 300 ids, one more request returns none.
                do {
                    response = khttp.get(
                        "https://$addr/getemployees?flds=i&wn=$lastSyncTime&pg=$page:$pageCount",
                        timeout = 5.0,
                        sslContext = sslContext
                    )
                    for (index in 0 until response.jsonArray.length()) {
                        ids.add(response.jsonArray.getJSONObject(index).getLong("i"))
                    }
                    page++
                } while (response.jsonArray.length() == pageCount)
                page = 1
                // The page size for full records comes from sharedPreferences2, with 30 as the
                // default, and it also drives the stop check at the end of the loop.
                val pageCount2 = MainActivity.Companion.sharedPreferences2.getLong("page_count", 30L).toInt()
                // Always page 1: "wn" moves forward with the last received modification time
                while (true) {
                    response = khttp.get(
                        "https://$addr/getemployees?flds=mt,i,tn,c,f,p,d,ta,tt,l&ord=mt:a&wn=$lastSyncTime&pg=1:$pageCount2",
                        timeout = 30.0,
                        sslContext = sslContext
                    )
                    Log.d("DDDSync", "Response: ${response.text}")
                    val jsonArray = response.jsonArray
                    for (index in 0 until jsonArray.length()) {
                        val employer = jsonArray.getJSONObject(index)
                        val data = employer.get("l")
                        val dataBytes = Base64.decode(data.toString(), Base64.DEFAULT)
                        val photoBitmap = BitmapFactory.decodeStream(ByteArrayInputStream(dataBytes))
                        val uuid = enrollFace(
                                photoBitmap,
                                employer.get("tn").toString()
                            )
                        viewModel.insert(
                                Employer(
                                    name = employer.getString("f"),
                                    serviceNumber = employer.getString("tn"),
                                    cardId = employer.getString("c"),
                                    faceUuid = uuid,
                                    isAlcoTest = employer.getInt("ta") == 1,
                                    isTempTest = employer.getInt("tt") == 1,
                                    id = employer.getLong("i")
                                )
                            )
                        // With ord=mt:a the records arrive oldest change first, so the last item
                        // read carries the largest mt; it is written to sharedPreferences2 after
                        // each item.
                        lastSyncTime = employer.getLong("mt")
                        MainActivity.Companion.sharedPreferences2.edit().putLong("sync_time", lastSyncTime).apply()
                        activity.runOnUiThread { showItemProgress(page, pageCount2, index, ids) }
                    }
                    // Suspends for 100 ms between pages without holding the IO thread.
                    delay(100L)
                    page++
                    if (response.jsonArray.length() != pageCount2) {
                        break
                    }
                }
            }
            // Lists every id the server has, with no wn filter, in pages of 300, so the comparison
            // below sees the whole server set.
            page = 1
            val pageCount3 = 300
            ids.clear()
            while (true) {
                activity.runOnUiThread { showCheckProgress() }
                response = khttp.get(
                    "https://$addr/getemployees?flds=i&pg=$page:$pageCount3",
                    timeout = 5.0,
                    sslContext = sslContext
                )
                for (index in 0 until response.jsonArray.length()) {
                    ids.add(response.jsonArray.getJSONObject(index).getLong("i"))
                }
                page++
                if (response.jsonArray.length() != pageCount3) {
                    break
                }
            }
            Log.d("DDDSync", "Json ids size: ${ids.size}")
            val missingList = mutableListOf<Long>()
            // Any local id the server no longer returns is queued for removal; contains is a
            // linear scan, so the cost grows with local times server ids.
            for (id in employeesIds) {
                if (!ids.contains(id)) missingList.add(id)
            }
            Log.e("DDDSync", "Miss: $missingList")
            if (missingList.isNotEmpty()) {
                // The directory FaceEnrollTask writes to, passed so the view model can remove the
                // files of deleted employees.
                val facesDir = File("${activity.applicationInfo.dataDir}/fsdk/faces")
                viewModel.deleteMissing(missingList, facesDir)
            }
            // Stores startTime, taken before any request, multiplied by 1_000_000_000:
            // 1_700_000_000 is saved as 1_700_000_000_000_000_000, which still fits in a Long.
            sharedPreferences.edit().putLong("sync_time", 1_000_000_000 * startTime).apply()
            Log.e("DDDSync", "${response.statusCode}")
            activity.runOnUiThread { hideProgressAfterPage() }
            // Cleared only after the final UI post, so deletion stays blocked for the whole run.
            MainActivity.Companion.isSyncRunning = false
        } catch (e: Exception) {
            Log.e("DDDSync", "Sync (Main Activity): ", e)
            activity.runOnUiThread { hideProgressAfterError() }
            MainActivity.Companion.isSyncRunning = false
            // The activity's string, since this fragment may be detached by now.
            MainActivity.Companion.snackBarManager.showMessage(
                activity.getString(StyleIds.syncError),
                android.R.drawable.ic_dialog_alert
            )
        }
    }

    /**
     * The status text lives in MainActivity's binding, so progress shows on the host screen; the
     * sync button here is tinted active.
     */
    private fun showStartProgress() {
        MainActivity.Companion.binding.syncStatusText.visibility = View.VISIBLE
        MainActivity.Companion.binding.syncStatusText.text = "Синхронизация..."
        binding.syncBtn.imageTintList = ContextCompat.getColorStateList(context, ColorRes.syncActive)
    }

    /**
     * pageCursor counts pages requested and itemIndex restarts at 0 on each page: page 2, size 30,
     * item 4 shows (2-1)*30+4+1 = 35 out of the changed-id total.
     */
    private fun showItemProgress(pageCursor: Int, pageSize: Int, itemIndex: Int, allIds: List<Long>) {
        MainActivity.Companion.binding.syncStatusText.visibility = View.VISIBLE
        MainActivity.Companion.binding.syncStatusText.text = "Синхронизация ${(pageCursor - 1) * pageSize + itemIndex + 1}/${allIds.size}"
    }

    /**
     * index restarts at 0 in every batch, so the batch start is added: item 4 of the batch
     * starting at 60 shows 4+60+1 = 65.
     */
    private fun showPageProgress(index: Int, startIndex: Int, allIds: List<Long>) {
        MainActivity.Companion.binding.syncStatusText.visibility = View.VISIBLE
        MainActivity.Companion.binding.syncStatusText.text = "Синхронизация ${index + startIndex + 1}/${allIds.size}"
    }

    private fun showCheckProgress() {
        MainActivity.Companion.binding.syncStatusText.visibility = View.VISIBLE
        MainActivity.Companion.binding.syncStatusText.text = "Проверка синхронизации"
    }

    private fun hideProgressAfterPage() {
        MainActivity.Companion.binding.syncStatusText.visibility = View.INVISIBLE
    }

    private fun hideProgressAfterError() {
        MainActivity.Companion.binding.syncStatusText.visibility = View.INVISIBLE
    }

    /**
     * Confirming only starts the sync; either button closes the dialog.
     */
    private fun showSyncDialog() {
        MaterialAlertDialogBuilder(requireContext(), ThemeIds.alertDialog)
            .setTitle(StyleIds.syncConfirm)
            .setMessage(StyleIds.syncConfirmDetails)
            .setPositiveButton("OK") { dialog, which ->
                onSyncConfirmed(dialog, which)
            }
            .setNegativeButton(StyleIds.cancel) { dialog, which ->
                dismissSyncDialog(dialog, which)
            }
            .create().show()
    }

    private fun onSyncConfirmed(dialog: DialogInterface, which: Int) {
        startSync()
    }

    private fun dismissSyncDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * The scope is created per call and not tied to the fragment's lifecycle, so the sync keeps
     * running after the fragment or its view is gone.
     */
    private fun startSync() {
        CoroutineScope(Dispatchers.IO).launch {
            syncEmployees()
        }
    }

    private fun showDeleteDialog() {
        val builder = MaterialAlertDialogBuilder(requireContext(), ThemeIds.alertDialog)
        builder
            .setTitle(StyleIds.deleteConfirm)
            .setMessage(StyleIds.deleteConfirmDetails)
            .setPositiveButton("OK") { dialog, which ->
                onDeleteConfirmed(builder, dialog, which)
            }
            .setNegativeButton(StyleIds.cancel) { dialog, which ->
                dismissDialog(dialog, which)
            }
            .create()
            .show()
    }

    /**
     * Resets sync_time to the shifted current time in plain epoch seconds, unscaled, then deletes
     * every face file and row, so the next sync fetches only records changed after this point.
     */
    private fun onDeleteConfirmed(builder: MaterialAlertDialogBuilder, dialog: DialogInterface, which: Int) {
        val syncTime = LocalDateTime
            .now()
            .minusHours(3)
            .toEpochSecond(ZoneOffset.UTC)

        val facesDir = File(requireContext().applicationInfo.dataDir + "/fsdk/faces")
        if (facesDir.exists()) {
            facesDir.deleteRecursively()
        }

        sharedPreferences.edit().putLong("sync_time", syncTime).apply()
        viewModel.deleteAll()

        MainActivity.Companion
            .snackBarManager
            .showMessage(
                builder.context.getString(StyleIds.employeesDeleted),
                DrawableRes.deletedIcon,
                true
            )
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Shrinks the view to 80% on press and restores it on release, each over 100 ms; returning
     * false leaves the event unconsumed so click listeners still fire.
     */
    private fun setTouchAnimation(view: View) {
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    val scaleX = ObjectAnimator.ofFloat(v, "scaleX", 0.8f)
                    val scaleY = ObjectAnimator.ofFloat(v, "scaleY", 0.8f)
                    AnimatorSet().apply {
                        duration = 100L
                        playTogether(scaleX, scaleY)
                    }.start()
                }
                MotionEvent.ACTION_UP -> {
                    val scaleX = ObjectAnimator.ofFloat(v, "scaleX", 1f)
                    val scaleY = ObjectAnimator.ofFloat(v, "scaleY", 1f)
                    AnimatorSet().apply {
                        duration = 100L
                        playTogether(scaleX, scaleY)
                    }.start()
                }
            }
            false
        }
    }

    /**
     * Returns null when there is no bitmap or the SDK can't build a context; otherwise the
     * FaceEnrollTask result, run through SplashActivity.runSynchronized, becomes the Employer's
     * faceUuid.
     */
    private fun enrollFace(bitmap: Bitmap?, serviceNumber: String): String? {
        if (bitmap == null) {
            return null
        }

        val faceContext = createFaceContext(bitmap)
        return faceContext?.let {
            SplashActivity.Companion.runSynchronized(
                FaceEnrollTask(
                    faceContext = faceContext,
                    fragment = this@EmployersFragment,
                    name = serviceNumber,
                    bitmap = bitmap
                )
            )
        }
    }

    /**
     * Gives FaceEnrollTask the cached activity so it can build the faces directory path.
     */
    internal fun hostActivityForFace(): Activity = activity

    /**
     * getPixels yields packed ARGB ints; each is split into three bytes and alpha is dropped, so
     * 0xFF336699 becomes 0x33, 0x66, 0x99. The buffer holds width*height*3 bytes, e.g. 921,600 for
     * 640×480.
     */
    private fun createFaceContext(bitmap: Bitmap): com.vdt.face_recognition.sdk.Context? {
        val width = bitmap.width
        val height = bitmap.height
        val pixelCount = width * height
        val pixels = IntArray(pixelCount)
        val rgbImage = ByteArray(pixelCount * 3)

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        for (index in 0 until pixelCount) {
            val base = index * 3
            val color = pixels[index]
            rgbImage[base + 0] = (color shr 16 and 0xFF).toByte()
            rgbImage[base + 1] = (color shr 8 and 0xFF).toByte()
            rgbImage[base + 2] = (color shr 0 and 0xFF).toByte()
        }

        return SplashActivity.service.createContextFromFrame(
                rgbImage,
                width,
                height,
                com.vdt.face_recognition.sdk.Context.Format.FORMAT_RGB,
                0
            )
    }

    /**
     * Written as a Function1 and wrapped in Observer through its SAM constructor in onViewCreated.
     */
    private inner class EmployeesObserver(
            private val adapter: EmployeeAdapter
        ) : Function1<List<Employer>, Unit> {

        override fun invoke(employers: List<Employer>) {
            employeesIds = employers.map { it.id }
            Log.w("DDD1", "Emp id size: ${employeesIds.size}")
            // Service numbers compare as strings, so "10" sorts before "9".
            adapter.submitEmployers(employers.sortedWith(ServiceNumberComparator()))
        }
    }
}
