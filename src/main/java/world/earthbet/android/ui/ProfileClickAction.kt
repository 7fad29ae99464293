/*
 * Click handler that gives selection haptic feedback, then sets the shared profile state to the
 * friend's id.
 */
package world.earthbet.android.ui

import android.view.View
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ProfileClickAction(
    private val view: View,
    private val friend: JSONObject,
    private val profile: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        Haptics.selection(view)
        // If the friend has no id, optString gives an empty string rather than null.
        profile.value = friend.optString("id")
    }
}
