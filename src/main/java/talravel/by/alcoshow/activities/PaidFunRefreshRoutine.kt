package talravel.by.alcoshow.activities

/** Re-checks paid features without a serial number. */
internal class PaidFunRefreshRoutine(private val activity: MainActivity) {
    suspend operator fun invoke() {
        // Unlike the check routine, this passes no serial number.
        activity.paidFunViewModel.checkPaidFunctions(activity, "")
    }
}
