package world.earthbet.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import world.earthbet.android.data.OnlineState
import world.earthbet.android.data.rows

// The MatchPreparation screen: a header, a glyph and countdown, and the list of
// players.
@Composable
private fun MatchPreparation(state: OnlineState, onQuit: () -> Unit) {
    // Any other gameId falls back to the quiz title.
    val title = when (state.gameId) {
        "unobet" -> "THE ONE"
        "intrubet" -> "IMPOSTOR"
        else -> "QUIZ"
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        MatchHeader(title, "Prépare-toi", onQuit)
        // Weight 1 fills the space left under the header, so the glyph and countdown are centred
        // there.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            GameGlyph(state.gameId, 96.dp)
            // Clamped at 1 so the countdown never shows 0 or a negative number, whatever
            // matchRemaining returns.
            val n = matchRemaining(3.0, state.receivedAt).coerceAtLeast(1)
            Text("$n", style = displayStyle(100), color = EB.games, modifier = Modifier.padding(24.dp))
            Text("La partie commence…", style = bodyStyle(16), color = EB.secondary)
            Row(Modifier.padding(20.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // A missing match or players list leaves this row empty instead of failing.
                state.match?.rows("players")?.forEach { p ->
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Avatar(p.optString("name"), 40.dp); Text(p.optString("name"), style = bodyStyle(12))
                    }
                }
            }
        }
    }
}
