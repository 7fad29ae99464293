/*
 * Suspending wrapper that hands its arguments unchanged to personalInformationLoad, so a caller
 * can launch the load as a single coroutine.
 */
package world.earthbet.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject
import world.earthbet.android.data.AuthViewModel

internal suspend fun personalInformationLoadCoroutine(
    auth: AuthViewModel,
    keys: List<String>,
    account: MutableState<JSONObject?>,
    original: SnapshotStateMap<String, String>,
    values: SnapshotStateMap<String, String>,
    error: MutableState<String?>
) {
    // The account, original, values and error holders are Compose state objects passed by
    // reference, so any writes the loader makes to them reach the caller's composition.
    personalInformationLoad(auth, keys, account, original, values, error)
}
