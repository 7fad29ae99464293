package world.earthbet.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import world.earthbet.android.data.Account
import world.earthbet.android.data.Game
import world.earthbet.android.data.GamesState
import world.earthbet.android.data.GamesViewModel

// SKELETON (UI 4/7): conversations, chat, ranking and settings.
@Composable
fun MessagesScreen(data: GamesState, onChat: (String) -> Unit, onOpenFriends: () -> Unit) {
}

@Composable
fun ChatScreen(
    id: String, data: GamesState, store: GamesViewModel, connected: Boolean, onQuick: (Game) -> Unit, onJoin: (String) -> Unit,
    onInvite: (Game) -> Unit, games: List<Game>, onClose: () -> Unit,
) {
}

@Composable
internal fun InviteCard(m: JSONObject, me: Boolean, games: List<Game>, connected: Boolean, onJoin: () -> Unit) {
}

@Composable
internal fun GifBubble(media: JSONObject, me: Boolean) {
}

internal fun reactToMessage(
    scope: CoroutineScope, store: GamesViewModel, id: String, messages: MutableState<List<JSONObject>>, error: MutableState<String>,
    m: JSONObject, emoji: String,
) {
}

@Composable
fun RankingScreen(data: GamesState, account: Account) {
}

@Composable
fun SettingsScreen(data: GamesState, store: GamesViewModel, onBack: () -> Unit) {
}
