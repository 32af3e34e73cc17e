/*
 * Shows the stored result records for one source and lets the user resend or delete all of them,
 * or only the selected ones, from a bottom sheet. The page string picks the source: "skud" uses
 * the skud preferences file and resend call, and any other value uses the Telegram ones. onCreate
 * captures the context and activity, and onViewCreated loads the JSON array, builds the adapter
 * and the sheet, and wires the buttons. The results array is the shared state: delete edits it in
 * place and writes it back, while resend replaces it with the array the activity hands to the
 * callback.
 */
package app.employer

import adapters.ResultsAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.res.DrawableRes
import app.res.StyleIds
import app.ui.binding.CoordinatorContentBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.transition.MaterialSharedAxis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import talravel.by.alcoshow.activities.MainActivity
import org.json.JSONArray
import org.json.JSONObject

class ResultsFragment(private val page: String) : Fragment() {

    // ====== View Binding ======
    private lateinit var binding: CoordinatorContentBinding

    // ====== ResultsAdapter ======
    private lateinit var adapter: ResultsAdapter

    // ====== Bottom Sheet ======
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    // 0 — сброшено, 1 — действия для всех записей, 2 — для выбранных
    private var sheetState = 0

    // ====== Данные ======
    private lateinit var context: Context
    /**
     * Assigned in onCreate; onResendClick casts it to MainActivity, so the cast fails if the host
     * is any other activity.
     */
    private lateinit var activity: Activity
    private lateinit var preferences: SharedPreferences
    private lateinit var results: JSONArray

    // ====== Coroutines ======
    private val mainScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)

    // ====== Утилита для анимации нажатий ======
    private fun attachTouchAnimation(view: View) {
        view.setOnTouchListener { v, event -> onTouchScale(v, event) }
    }

    /**
     * Returning false leaves the event unconsumed, so the view's click listener still fires after
     * the 100 ms shrink to 80% on press and restore to full size on release.
     */
    private fun onTouchScale(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.8f)
                val scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.8f)
                AnimatorSet().apply { duration = 100; playTogether(scaleX, scaleY); start() }
            }
            MotionEvent.ACTION_UP -> {
                val scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f)
                val scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f)
                AnimatorSet().apply { duration = 100; playTogether(scaleX, scaleY); start() }
            }
        }
        return false
    }


    // ====== Режим выбора ======
    private fun onEditClick(view: View) {
        // The first tap enters selection mode and shows the "all" titles; a later tap only reloads
        // the adapter from results and resets sheetState.
        if (!adapter.isSelectionMode()) {
            adapter.setSelectionMode(true)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            updateSheetTitles(0)
        } else {
            adapter.updateItems(results)
            sheetState = 0
        }
    }

    private fun updateSheetTitles(state: Int) {
        // A state of 0 means nothing is selected, and any other value means a selection exists;
        // the sheetState check skips rewriting titles already shown. For example, with sheetState
        // 1, a state of 3 switches the sheet to the "selected" titles and sets sheetState to 2,
        // and a following state of 2 changes nothing.
        if ((state == 0) && (sheetState != 1)) {
            binding.countText.text = "Переотправить все"
            binding.footerText.text = "Удалить все"
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            sheetState = 1
        } else if (state != 0 && sheetState != 2) {
            binding.countText.text = "Переотправить выбранные"
            binding.footerText.text = "Удалить выбранные"
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            sheetState = 2
        }
    }

    // ====== BottomSheet Setup и кнопки ======
    private fun setupSheet() {
        val sheet = binding.linearContainer
        sheet.visibility = View.VISIBLE
        bottomSheetBehavior = BottomSheetBehavior.from(sheet)
        // With dragging and hiding both off, the user cannot swipe the sheet away; only code that
        // sets its state moves it.
        bottomSheetBehavior.isDraggable = false
        bottomSheetBehavior.isHideable = false

        binding.sheetResendBtn.setOnClickListener { onResendClick(it) }
        binding.sheetDeleteBtn.setOnClickListener { onDeleteClick(it) }
        binding.firstPanel.setOnClickListener { onCancelClick(it) }
    }

    // ====== onclicks ======
    private fun onResendClick(view: View) {
        val mainActivity = activity as MainActivity
        // This fragment sets the flag but never clears it here; while it is set, every tap only
        // shows the in-progress message.
        if (!mainActivity.isResendInProgress()) {
            mainActivity.setResendInProgress(true)

            if (page == "skud") {
                mainActivity.resendSkudResults(
                    resultsJsonArray = results,
                    itemsPositions = adapter.selectedPositions()
                ) { err ->
                    mainScope.launch {
                        binding.titleText.visibility = if (results.length() == 0) View.VISIBLE else View.INVISIBLE
                        adapter.updateItems(err)
                        // From now on the fragment works on the array the activity returned, so a
                        // later delete edits that array and not the one loaded from preferences.
                        results = err
                        sheetState = 0
                    }
                }
            } else {
                mainActivity.resendTelegramResults(
                    resultsJsonArray = results,
                    itemsPositions = adapter.selectedPositions()
                ) { err ->
                    mainScope.launch {
                        binding.titleText.visibility = if (results.length() == 0) View.VISIBLE else View.INVISIBLE
                        adapter.updateItems(err)
                        results = err
                        sheetState = 0
                    }
                }
            }
        } else {
            MainActivity.notifier().showResourceMessage(StyleIds.resendInProgress, android.R.drawable.ic_dialog_alert)
        }
    }



    private fun onDeleteClick(view: View) {
        var selected = adapter.selectedPositions()
        // An empty selection means every index, so the same loop deletes all records.
        if (selected.isEmpty()) selected = (0 until results.length()).toList()
        // после каждого удаления индексы следующих записей сдвигаются на единицу
        var i = 0
        // Each removal shifts later items left by one, so i counts the removals already made and
        // is subtracted from each position. For example, selecting [1, 3, 4] in six items removes
        // index 1, then 3-1=2, then 4-2=2. This works only when the positions arrive in ascending
        // order.
        selected.forEach { x ->
            val index = x - i
            // Positions that fall outside the array are skipped without increasing the shift.
            if (index < results.length() && index >= 0) {
                results.remove(index)
                i++
            }
        }
        var sharedPreferences: SharedPreferences = when (page) {
            "skud" -> context.getSharedPreferences("skud_results", Context.MODE_PRIVATE)
            else -> context.getSharedPreferences("telegram_results", Context.MODE_PRIVATE)
        }
        // The whole array is stored as one string under "results" in the page's file, which is the
        // same key that loadResults reads.
        sharedPreferences.edit().putString("results", "$results").apply()
        binding.titleText.visibility = if (results.length() == 0) View.VISIBLE else View.INVISIBLE
        adapter.updateItems(results)
        sheetState = 0
        MainActivity.notifier().showMessage("Записи успешно удалены", DrawableRes.success, true)
    }


    /**
     * Cancelling does not change the data; it only resets sheetState and refreshes the list.
     */
    private fun onCancelClick(view: View) {
        sheetState = 0
        adapter.updateItems(results)
    }

    // ====== RecyclerView Setup ======
    private fun setupRecycler() {
        // onItemClick passes the adapter's selection state straight to updateSheetTitles, and
        // onExpand logs the expanded record.
        adapter = ResultsAdapter(
            context = context,
            onExpand = LogCallback,
            onItemClick = ::onItemSelected,
                page = page
        )

        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
    }

    private fun onItemSelected(state: Int) {
        updateSheetTitles(state)
    }

    // Callback для onExpand — пишет запись в лог
    private object LogCallback : (JSONObject) -> Unit {
        override fun invoke(json: JSONObject) {
            logJson(json)
        }

        fun logJson(json: JSONObject) {
            Log.d("DDD1", json.toString())
        }
    }

    // ====== Загрузка результатов ======
    private fun loadResults() {
        var sharedPreferences = when (page) {
            "skud" -> context.getSharedPreferences("skud_results", Context.MODE_PRIVATE)
            else -> context.getSharedPreferences("telegram_results", Context.MODE_PRIVATE)
        }
        // If the key is missing, the "[]" default gives an empty array, so results is always set
        // after this call.
        results = JSONArray(sharedPreferences.getString("results","[]"))
    }

    // ====== Lifecycle Methods ======
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CoordinatorContentBinding.inflate(inflater, container, false)
        return binding.root
    }
    override fun onStart() {
        super.onStart()
        preferences = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // results must be loaded before the visibility check below, and the sheet must exist
        // before any click handler touches bottomSheetBehavior.
        loadResults()
        setupRecycler()
        setupSheet()


        attachTouchAnimation(binding.editButton)
        attachTouchAnimation(binding.sheetResendBtn)
        attachTouchAnimation(binding.sheetDeleteBtn)

        binding.editButton.setOnClickListener { view -> onEditClick(view) }
        binding.subtitleText.text = if (page == "skud") "СКУД" else "Telegram"
        binding.titleText.visibility = if (results.length() == 0) View.VISIBLE else View.INVISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
        reenterTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
        // These are captured here, before onViewCreated, because loading, adapter creation and the
        // click handlers all read these fields.
        context = requireContext()
        activity = requireActivity()
    }


}
