/*
 * Initialises ACRA crash reporting for the process and closes or restarts the app when
 * MainActivity leaves the screen. ACRA starts in attachBaseContext, and the same call registers
 * this object for the lifecycle callbacks of every activity. The shared static flags
 * MainActivity.settingsRequested and SplashActivity.isTerminalMode decide each case. Outside
 * terminal mode, stopping MainActivity ends the process. In terminal mode, stopping or destroying
 * it relaunches SplashActivity in a new, cleared task and calls
 * MainActivity.switchLightMode(null).
 */
package talravel.by.alcoshow.crashes

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import talravel.by.alcoshow.activities.MainActivity
import talravel.by.alcoshow.activities.SplashActivity
import org.acra.ACRA
import org.acra.BuildConfig
import org.acra.ReportField
import org.acra.annotation.AcraCore
import org.acra.annotation.AcraDialog
import org.acra.data.StringFormat
import kotlin.system.exitProcess

/**
 * Logcat is limited to the last 10000 lines and only the listed tags; "*:S" silences every other
 * tag. Reports go out as JSON through ReportSaverFactory once the user sends them from CrashDialog.
 */
@AcraCore(
    buildConfigClass = BuildConfig::class,
    logcatArguments = [
        "-t",
        "10000",
        "DDD1:*",
        "D1le:*",
        "B02:*",
        "DDDSync:*",
        "BlockerManager:*",
        "NewHomeFragment:*",
        "*:S"
    ],
    reportContent = [
        ReportField.STACK_TRACE,
        ReportField.BRAND,
        ReportField.PHONE_MODEL,
        ReportField.ANDROID_VERSION,
        ReportField.APP_VERSION_NAME,
        ReportField.APP_VERSION_CODE,
        ReportField.LOGCAT,
        ReportField.CUSTOM_DATA,
    ],
    reportFormat = StringFormat.JSON,
    reportSenderFactoryClasses = [ReportSaverFactory::class]
)
@AcraDialog(reportDialogClass = CrashDialog::class)
class CrashHandler : Application(), Application.ActivityLifecycleCallbacks {

    //    Init ACRA
    override fun attachBaseContext(base: Context) {
        // The base context must be attached first, because the registration and ACRA.init below
        // both run on this Application. Running ACRA.init here, before onCreate, lets it catch
        // crashes that happen later in startup.
        super.attachBaseContext(base)
        // Registers this object as its own listener, so the overrides below receive events from
        // every activity in the process.
        registerActivityLifecycleCallbacks(this)
        ACRA.init(this)
        Log.i("DDD1", "Acra inited")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {
        if (activity is MainActivity) {
            Log.d("DDD1", "Activity paused")
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // When settingsRequested is true, MainActivity stopped because the settings screen was
        // opened, and the app is left running.
        if (activity is MainActivity &&
            !MainActivity.settingsRequested) {
            Log.d("DDD1", "Activity stopped")

            SplashActivity.disposeAll()
            Log.w("DDD1", "Is terminal: ${SplashActivity.isTerminalMode}")

            Log.w("DDD1", "Is SOF: ${MainActivity.settingsRequested}")

            // Outside terminal mode the process exits with status 0, so the next launch starts
            // from scratch.
            if (!SplashActivity.isTerminalMode) {
                exitProcess(0)
            } else {
                // Restart from the splash screen in a fresh task
                startActivity(
                    Intent(
                        this, SplashActivity::class.java
                    ).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )
                )
                // The scope is created for this single call and is not kept, so nothing cancels
                // this job.
                CoroutineScope(Dispatchers.Main).launch { MainActivity.switchLightMode(null) }
            }
        }
    }


    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle
    ) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        Log.i("DDD1", "Activity Destroyed")
        // This also covers the case where settingsRequested made onActivityStopped skip the
        // restart.
        if (activity is MainActivity && SplashActivity.isTerminalMode) {
            Log.i("DDD1", "Main Activity destroyed")
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from an Application context.
            // CLEAR_TASK drops the task's existing activities, which leaves SplashActivity alone
            // in the task.
            startActivity(
                Intent(
                    this, SplashActivity::class.java,
                ).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
            )
            CoroutineScope(Dispatchers.Main).launch {
                MainActivity.switchLightMode(null)
            }
        }
    }
}
