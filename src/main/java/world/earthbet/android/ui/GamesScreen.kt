package world.earthbet.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import world.earthbet.android.data.AuthViewModel
import world.earthbet.android.data.GamesState
import world.earthbet.android.data.GamesViewModel

/** The games that OnlineGames can play. */
val playableGames = setOf("quizbet", "unobet", "intrubet")

// SKELETON (UI 2/7): the Games world's screen, tab bar and sheets.
@Composable
fun GamesScreen(vm: AuthViewModel, onBack: () -> Unit) {
}

// SKELETON (UI 2/7)
@Composable
internal fun GamesErrorContent(store: GamesViewModel, data: State<GamesState>) {
}
