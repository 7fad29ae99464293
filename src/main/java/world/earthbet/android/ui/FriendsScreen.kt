package world.earthbet.android.ui

import android.content.Context
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import world.earthbet.android.data.GamesState
import world.earthbet.android.data.GamesViewModel

// SKELETON (UI 3/7): friends, requests, suggestions, activity, adding a friend, a player's profile sheet.
@Composable
fun FriendsScreen(data: GamesState, store: GamesViewModel, onChat: (String) -> Unit, onOpenFacebook: () -> Unit, onCreateRoom: () -> Unit) {
}

@Composable
fun FriendRow(f: JSONObject, isFavorite: Boolean, onOpen: () -> Unit, onToggleFav: () -> Unit, onChat: () -> Unit, onRemove: () -> Unit) {
}

fun toggleFavorite(context: Context, favs: MutableState<Set<String>>, id: String) {
}

fun share(context: Context, store: GamesViewModel) {
}

fun playing(f: JSONObject): Boolean = false

@Composable
fun FeedRow(f: JSONObject, onReact: () -> Unit) {
}

@Composable
internal fun SuggestionItemContent(suggestion: JSONObject, sent: Set<String>, profile: MutableState<String?>, store: GamesViewModel, hidden: MutableState<Set<String>>) {
}

@Composable
internal fun FriendRequestsGroupContent(
    list: List<JSONObject>, view: View, onOpen: (String) -> Unit, scope: CoroutineScope, store: GamesViewModel,
    tab: MutableIntState, requests: MutableState<JSONObject?>, error: MutableState<String?>,
) {
}

internal fun loadRequests(scope: CoroutineScope, store: GamesViewModel, requests: MutableState<JSONObject?>, error: MutableState<String?>, tab: MutableIntState) {
}

@Composable
internal fun PlayerProfileMenuContent(p: JSONObject?, menu: MutableState<Boolean>, dialog: MutableState<String?>) {
}

internal fun playerProfileLoad(scope: CoroutineScope, store: GamesViewModel, id: String, person: MutableState<JSONObject?>, error: MutableState<String?>) {
}

internal fun relativeTime(iso: String): String? = null

internal fun playerProfileAction(
    scope: CoroutineScope, busy: MutableState<Boolean>, store: GamesViewModel, onDismiss: () -> Unit, error: MutableState<String?>,
    path: String, method: String = "POST", body: JSONObject = JSONObject(), close: Boolean = true,
) {
}
