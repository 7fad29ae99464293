package world.earthbet.android.ui

import android.view.View

/** Toggles one friend by id with a soft haptic. */
internal class ToggleFriendAction(
    private val view: View,
    private val onToggle: (String) -> Unit,
    private val id: String?,
) : () -> Unit {
    override fun invoke() {
        // The haptic plays first, even when a null id then throws.
        Haptics.soft(view)
        onToggle(id!!)
    }
}
