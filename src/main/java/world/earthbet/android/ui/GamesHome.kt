package world.earthbet.android.ui

import androidx.compose.runtime.Composable
import world.earthbet.android.data.Game
import world.earthbet.android.data.GamesState
import world.earthbet.android.data.OnlineGames
import world.earthbet.android.data.OnlineState

// SKELETON (UI 2/7): catalogue, search, families and a game's page.
@Composable
fun GamesHome(
    games: List<Game>, data: GamesState, onPick: (String) -> Unit, onSearch: () -> Unit, onFamily: (String) -> Unit,
    onStakeInfo: (String) -> Unit, onOpenStake: () -> Unit, onQuick: (String) -> Unit,
) {
}

@Composable
fun GameSearch(games: List<Game>, query: String, onQuery: (String) -> Unit, onPick: (String) -> Unit, onFamily: (String) -> Unit, onBack: () -> Unit) {
}

@Composable
fun FamilyPage(id: String, games: List<Game>, onPick: (String) -> Unit, onBack: () -> Unit) {
}

@Composable
fun GameDetail(game: Game, data: GamesState, online: OnlineState, live: OnlineGames, onBack: () -> Unit, onInfo: (String) -> Unit) {
}
