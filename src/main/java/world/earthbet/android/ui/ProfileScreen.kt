package world.earthbet.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject
import world.earthbet.android.data.Account
import world.earthbet.android.data.AuthViewModel
import world.earthbet.android.data.Game
import world.earthbet.android.data.GamesState
import world.earthbet.android.data.GamesViewModel

// SKELETON (UI 5/7): the profile tab and personal information.
@Composable
fun ProfileScreen(
    data: GamesState, account: Account, auth: AuthViewModel, store: GamesViewModel, personalGames: List<Game>,
    highlightActiveGames: Boolean, onBack: () -> Unit, onSettings: () -> Unit, onInfo: (String) -> Unit, onLogout: () -> Unit,
) {
}

@Composable
fun PersonalInformation(store: AuthViewModel, onBack: () -> Unit) {
}

internal suspend fun personalInformationLoad(
    auth: AuthViewModel, keys: List<String>, account: MutableState<JSONObject?>, original: SnapshotStateMap<String, String>,
    values: SnapshotStateMap<String, String>, error: MutableState<String?>,
) {
}
