package talravel.by.alcoshow.medmodule.activities

import core.SessionManager
import kotlin.jvm.internal.Ref

/**
 * Обрабатывает массив результатов: если флаг установлен, массив не пуст, переотправка не идёт и сессия есть — переотправляет.
 */
internal class ArrayResultHandler(
    private val autoTelegram: Ref.BooleanRef,
    private val array: org.json.JSONArray,
    private val activity: MedMainActivity
) : (org.json.JSONArray) -> Unit {
    override fun invoke(results: org.json.JSONArray) {
        // The results argument is not used. The captured array is what gets resent, and only when
        // all four conditions hold.
        if (autoTelegram.element && array.length() > 0 &&
            !activity.isResendInProgress && SessionManager.current() != null
        ) {
            activity.resendTelegramResultsWithDefaults(array)
        }
    }
}
