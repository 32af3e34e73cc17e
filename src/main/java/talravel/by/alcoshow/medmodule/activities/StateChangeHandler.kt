package talravel.by.alcoshow.medmodule.activities

import android.view.View
import androidx.navigation.NavController
import app.core.CaptureState
import app.res.DrawableIds

/**
 * Обрабатывает смену состояния замера: при Blow/Wait на главном или тестовом экране — переход на экран замера
 * и скрытие лоадера, при Result — показ лоадера.
 */
internal class StateChangeHandler(
    private val navController: NavController
) : (CaptureState?) -> Unit {
    override fun invoke(state: CaptureState?) {
        val isCorrectState = state == CaptureState.Blow || state == CaptureState.Wait
        val currentDestId = navController.currentDestination?.id
        val isCorrectScreen = currentDestId == DrawableIds.homeScreen || currentDestId == DrawableIds.testScreen

        // The screen switches only from the home or test screen. Blow or Wait anywhere else leaves
        // the loader unchanged. A null state or null destination matches no branch.
        if (isCorrectState && isCorrectScreen) {
            navController.navigate(DrawableIds.measurementScreen)
            MedMainActivity.binding.loader.setVisibility(View.INVISIBLE)
        } else if (state == CaptureState.Result) {
            MedMainActivity.binding.loader.setVisibility(View.VISIBLE)
        }
    }
}
