package world.earthbet.android.ui

import android.content.Context
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Haptic feedback used through the app, gated by a user preference that is
 * read fresh on every call.
 */
object Haptics {
    // SharedPreferences key of the haptics preference.
    const val KEY = "haptics"

    /** True unless the user has opted out — defaults on. */
    private fun on(view: View): Boolean =
        view.context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
            .getBoolean(KEY, true)

    /** A quiet tap: CONFIRM where available, a virtual-key tap below API 30. */
    fun soft(view: View) {
        // Read per call, so toggling the preference affects the very next tap.
        if (on(view)) {
            view.performHapticFeedback(
                if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM
                else HapticFeedbackConstants.VIRTUAL_KEY,
            )
        }
    }

    /** A weighted confirmation: a keyboard tap. */
    fun medium(view: View) {
        if (on(view)) {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }
    }

    /** A selection tick: SEGMENT_FREQUENT_TICK from API 34, a clock tick below it. */
    fun selection(view: View) {
        if (on(view)) {
            view.performHapticFeedback(
                if (Build.VERSION.SDK_INT >= 34) HapticFeedbackConstants.SEGMENT_FREQUENT_TICK
                else HapticFeedbackConstants.CLOCK_TICK,
            )
        }
    }
}
