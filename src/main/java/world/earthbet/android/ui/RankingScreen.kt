/*
 * Shows the ranking held in GamesState: a heading with the user's own rank and XP when the ranking
 * has a "me" object, then one striped row per player. The user's row is found by comparing each
 * player id with account.id. That row is tinted, its XP uses the accent colour, and "(toi)" is
 * added to its name.
 */
package world.earthbet.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import world.earthbet.android.data.Account
import world.earthbet.android.data.GamesState
import world.earthbet.android.data.rows

/** The players by XP from GET ranking, the user's own place in the heading and marked in the list. */
@Composable
fun RankingScreen(data: GamesState, account: Account) {
    val players = rows(data.ranking, "players")
    // "me" is optional; without it the heading shows the generic subtitle instead of a place.
    val me = data.ranking.optJSONObject("me")
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 12.dp, bottom = LocalTabBarPadding.current + 20.dp)) {
        item {
            GamesHeading("Classement", me?.let { "Ta place : n°${it.optInt("rank")} · ${it.optInt("xp")} XP" } ?: "Les joueurs par expérience.")
            SectionLabel("Joueurs", Modifier.padding(top = 24.dp, bottom = 8.dp))
        }
        // Keying rows by player id keeps each row's identity when players change places between
        // loads. This needs ids to be unique within the list.
        itemsIndexed(players, key = { _, p -> p.optString("id") }) { i, p ->
            val mine = p.optString("id") == account.id
            val rank = p.optInt("rank")
            // The user's row is tinted wherever it falls. Other rows alternate, with even indices
            // filled with the surface colour, starting from the first row.
            Row(
                Modifier.padding(horizontal = 20.dp).fillMaxWidth()
                    .background(if (mine) EB.games.copy(alpha = 0.16f) else if (i % 2 == 0) EB.surface else Color.Transparent, RoundedCornerShape(16.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Ranks 1 to 3 use the accent colour. The fixed 28 dp width keeps the avatars in
                // one column across rows.
                Text("$rank", Modifier.width(28.dp), color = if (rank <= 3) EB.games else EB.secondary, style = bodyStyle(16, FontWeight.Bold))
                Avatar(p.optString("name"), 38.dp)
                Column(Modifier.weight(1f)) {
                    Text(if (mine) "${p.optString("name")} (toi)" else p.optString("name"), style = bodyStyle(16, FontWeight.SemiBold), maxLines = 1)
                    Text("Niveau ${p.optInt("level")}", color = EB.secondary, style = bodyStyle(13))
                }
                Text("${p.optInt("xp")} XP", color = if (mine) EB.games else Color.White, style = bodyStyle(14, FontWeight.SemiBold))
            }
        }
    }
}
