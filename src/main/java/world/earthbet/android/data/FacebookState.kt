/*
 * An immutable snapshot of the link status, the friend rows and whether a connect is in progress.
 */
package world.earthbet.android.data

import org.json.JSONObject

data class FacebookState(
    val linked: Boolean = false,
    val friends: List<JSONObject> = emptyList(),
    val busy: Boolean = false
)
