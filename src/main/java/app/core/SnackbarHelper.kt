package app.core

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import app.res.ColorRes
import app.res.LayoutIds
import app.ui.binding.ImageTextItemBinding
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snackbar.SnackbarType

class SnackbarHelper(val context: Context, val view: View) {

    companion object {
        /** Shows a message on the activity's own content view. */
        @JvmStatic
        fun showMessage(activity: Activity, message: String, iconRes: Int) =
            SnackbarHelper(activity, activity.findViewById(android.R.id.content)).showMessage(message, iconRes)
    }

    // The names the screens call the three methods under.
    fun show(message: String, iconRes: Int, isSuccess: Boolean = false) = showMessage(message, iconRes, isSuccess)

    fun showIconMessage(message: String, iconRes: Int) = showMessage(message, iconRes)

    fun showMessage(messageRes: Int, iconRes: Int, isSuccess: Boolean = false) =
        showResourceMessage(messageRes, iconRes, isSuccess)

    fun showRes(messageRes: Int, iconRes: Int, isSuccess: Boolean = false) =
        showResourceMessage(messageRes, iconRes, isSuccess)

    fun showResource(messageRes: Int, iconRes: Int) = showResourceMessage(messageRes, iconRes)

    fun showLong(message: String, iconRes: Int, duration: Long) = showTimedMessage(message, iconRes, duration)

    fun showNotice(message: String, type: SnackbarType, isSuccess: Boolean = false) =
        showMessage(message, type.icon, isSuccess)

    fun showTimedNotice(message: String, type: SnackbarType, duration: Long, isSuccess: Boolean = false) =
        showTimedMessage(message, type.icon, duration, isSuccess)

    /**
     * Queue of (snackbar, auto-dismiss ms); the head is the one on screen. It is touched only
     * inside Dispatchers.Main coroutines, so all reads and writes run on one thread. A duration of
     * 0 means the Snackbar's own LENGTH_SHORT timeout ends it.
     */
    private val pendingSnackbars = mutableListOf<Pair<Snackbar, Long>>()

    /**
     * messageRes is resolved with context.getString inside the coroutine, so an invalid id throws
     * there rather than at the call site.
     */
    fun showResourceMessage(messageRes: Int, iconRes: Int, isSuccess: Boolean = false) {
        CoroutineScope(Dispatchers.Main).launch {
            // The text stays empty; the message is shown by the custom layout inserted at index 0.
            val snackbar = Snackbar.make(view, "", Snackbar.LENGTH_SHORT)
            val snackbarView = snackbar.view
            // Allow swiping in any direction
            val behavior = BaseTransientBottomBar.Behavior()
            // A Behavior must be set before show() for the swipe direction to take effect.
            behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY)
            snackbar.behavior = behavior
            // Inflate the layout using the generated binding
            val customLayoutView = LayoutInflater.from(context).inflate(LayoutIds.imageTextItem, null)
            val binding = ImageTextItemBinding.bind(customLayoutView)
            binding.root.isFocusable = false

            binding.imageView.setImageResource(iconRes)
            binding.textView.text = context.getString(messageRes)
            // Callers pass true for a success and nothing (or false) for a warning or an error
            if (isSuccess) {
                binding.imageView.setColorFilter(context.getColor(ColorRes.normal))
            } else {
                binding.imageView.setColorFilter(context.getColor(ColorRes.error))
            }

            // Throws ClassCastException if the Snackbar view is not a SnackbarLayout.
            val snackbarLayout = snackbarView as Snackbar.SnackbarLayout

            // Remove default background and padding
            snackbarLayout.setBackgroundColor(Color.TRANSPARENT)
            snackbarLayout.setPadding(0, 0, 0, 0)

            // Insert the custom layout at the top of the Snackbar view
            snackbarLayout.addView(customLayoutView, 0)

            snackbar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)

                    // Each shown snackbar fires onDismissed once and was added once, so popping
                    // index 0 drops exactly the one just dismissed. On an empty list removeAt(0)
                    // throws IndexOutOfBoundsException.
                    CoroutineScope(Dispatchers.Main).launch {
                        // Remove the current snackbar from the list
                        pendingSnackbars.removeAt(0)

                        // If there are more snackbars in the list, show the next one
                        if (pendingSnackbars.isNotEmpty()) {
                            val (nextSnackbar, duration) = pendingSnackbars[0]
                            nextSnackbar.show()
                            // Only entries from showTimedMessage carry a non-zero duration. They
                            // use LENGTH_INDEFINITE, so they need an explicit dismiss; 3000 hides
                            // one after 3 s.
                            if (duration != 0L) {
                                delay(duration)
                                nextSnackbar.dismiss()
                            }
                        }
                    }
                }
            })

            // Show the first snackbar if there are no other snackbars waiting
            if (pendingSnackbars.isEmpty()) {
                snackbar.show()
            }

            // Add the snackbar to the list of pending snackbars
            pendingSnackbars.add(Pair(snackbar, 0L))
        }
    }

    fun showMessage(message: String, iconRes: Int, isSuccess: Boolean = false) {
        CoroutineScope(Dispatchers.Main).launch {
            val snackbar = Snackbar.make(view, "", Snackbar.LENGTH_SHORT)
            val snackbarView = snackbar.view
            // Allow swiping in any direction
            val behavior = BaseTransientBottomBar.Behavior()
            behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY)
            snackbar.behavior = behavior
            // Inflate the layout using the generated binding
            val customLayoutView = LayoutInflater.from(context).inflate(LayoutIds.imageTextItem, null)
            val binding = ImageTextItemBinding.bind(customLayoutView)
            binding.root.isFocusable = false

            binding.imageView.setImageResource(iconRes)
            binding.textView.text = message
            // Callers pass true for a success and nothing (or false) for a warning or an error
            if (isSuccess) {
                binding.imageView.setColorFilter(context.getColor(ColorRes.normal))
            } else {
                binding.imageView.setColorFilter(context.getColor(ColorRes.error))
            }

            val snackbarLayout = snackbarView as Snackbar.SnackbarLayout

            // Remove default background and padding
            snackbarLayout.setBackgroundColor(Color.TRANSPARENT)
            snackbarLayout.setPadding(0, 0, 0, 0)

            // Insert the custom layout at the top of the Snackbar view
            snackbarLayout.addView(customLayoutView, 0)

            snackbar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)

                    CoroutineScope(Dispatchers.Main).launch {
                        // Remove the current snackbar from the list
                        pendingSnackbars.removeAt(0)

                        // If there are more snackbars in the list, show the next one
                        if (pendingSnackbars.isNotEmpty()) {
                            val (nextSnackbar, duration) = pendingSnackbars[0]
                            nextSnackbar.show()
                            if (duration != 0L) {
                                delay(duration)
                                nextSnackbar.dismiss()
                            }
                        }
                    }
                }
            })

            // Show the first snackbar if there are no other snackbars waiting
            if (pendingSnackbars.isEmpty()) {
                snackbar.show()
            }

            // Add the snackbar to the list of pending snackbars
            pendingSnackbars.add(Pair(snackbar, 0L))

            Log.d("DDD1", "SnackBar: ${pendingSnackbars.size}")
        }
    }

    fun showTimedMessage(message: String, iconRes: Int, duration: Long, isSuccess: Boolean = false) {
        CoroutineScope(Dispatchers.Main).launch {
            // LENGTH_INDEFINITE means only a swipe or the dismiss call below ends this snackbar.
            val snackbar = Snackbar.make(view, "", BaseTransientBottomBar.LENGTH_INDEFINITE)
            val snackbarView = snackbar.view
            // Allow swiping in any direction
            val behavior = BaseTransientBottomBar.Behavior()
            behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY)
            snackbar.behavior = behavior
            // Inflate the layout using the generated binding
            val customLayoutView = LayoutInflater.from(context).inflate(LayoutIds.imageTextItem, null)
            val binding = ImageTextItemBinding.bind(customLayoutView)
            binding.root.isFocusable = false

            binding.imageView.setImageResource(iconRes)
            binding.textView.text = message
            // Callers pass true for a success and nothing (or false) for a warning or an error
            if (isSuccess) {
                binding.imageView.setColorFilter(context.getColor(ColorRes.normal))
            } else {
                binding.imageView.setColorFilter(context.getColor(ColorRes.error))
            }

            val snackbarLayout = snackbarView as Snackbar.SnackbarLayout

            // Remove default background and padding
            snackbarLayout.setBackgroundColor(Color.TRANSPARENT)
            snackbarLayout.setPadding(0, 0, 0, 0)

            // Insert the custom layout at the top of the Snackbar view
            snackbarLayout.addView(customLayoutView, 0)

            snackbar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)

                    CoroutineScope(Dispatchers.Main).launch {
                        // Remove the current snackbar from the list
                        pendingSnackbars.removeAt(0)

                        // If there are more snackbars in the list, show the next one
                        if (pendingSnackbars.isNotEmpty()) {
                            val (nextSnackbar, nextDuration) = pendingSnackbars[0]
                            nextSnackbar.show()
                            // A zero here means a LENGTH_SHORT entry that the library dismisses on
                            // its own.
                            if (nextDuration != 0L) {
                                delay(nextDuration)
                                nextSnackbar.dismiss()
                            }
                        }
                    }
                }
            })

            // Show the first snackbar if there are no other snackbars waiting
            if (pendingSnackbars.isEmpty()) {
                snackbar.show()
            }

            // Add the snackbar to the list of pending snackbars
            pendingSnackbars.add(Pair(snackbar, duration))

            // A snackbar shown at once is dismissed after its duration here; for example, 2000
            // means 2 s. One queued behind another gets its time when onDismissed shows it.
            if (pendingSnackbars.size == 1) {
                delay(duration)
                snackbar.dismiss()
            }
        }
    }

}
