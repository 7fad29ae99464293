package world.earthbet.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SportsScore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import world.earthbet.android.data.OnlineGames
import world.earthbet.android.data.OnlineState
import world.earthbet.android.data.rows

@Composable
private fun MatchResults(state: OnlineState, store: OnlineGames) {
    val table = state.table
    // Prefer the result's ranking rows. Otherwise rebuild rows from the table's list of user ids,
    // taking each score from the seat with that id, or 0 when no seat matches.
    val ranking = state.result?.rows("ranking")
        ?: (0 until (table.optJSONArray("ranking")?.length() ?: 0)).map { i ->
            val id = table.optJSONArray("ranking")!!.getString(i)
            val seat = table.rows("seats").firstOrNull { it.optString("userId") == id }
            JSONObject().put("userId", id).put("score", seat?.optInt("score") ?: 0)
        }
    val players = state.match?.rows("players") ?: emptyList()
    // A result with an xp object but no entry for my id yields 0 here. Only a missing result or
    // missing xp object falls back to the table's xp.
    val xp = state.result?.optJSONObject("xp")?.optInt(store.myId) ?: table.optInt("xp")
    // indexOfFirst gives -1 when my id is absent, so rank is 0 and the title falls through to
    // "Bien joué".
    val rank = ranking.indexOfFirst { it.optString("userId") == store.myId } + 1
    val title = when (rank) { 1 -> "Victoire !"; 2 -> "2e place"; 3 -> "3e place"; else -> "Bien joué" }
    val mine = ranking.firstOrNull { it.optString("userId") == store.myId }
    val gold = Color(0xFFE3B55B)

    // Held as lambdas so both layouts below place the same summary, list and actions.
    val resultsList: @Composable () -> Unit = {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(EB.surface)
                .border(1.dp, EB.hairline, RoundedCornerShape(24.dp)),
        ) {
            ranking.forEachIndexed { i, e ->
                if (i > 0) IosDivider(inset = 16.dp)
                val mineRow = e.optString("userId") == store.myId
                // Match the player by user id first, then by the row's seat index (its list
                // position when no seat is given). An empty name shows when neither matches.
                val name = players.firstOrNull { it.optString("userId") == e.optString("userId") }?.optString("name")
                    ?: players.getOrNull(e.optInt("seat", i))?.optString("name").orEmpty()
                Row(
                    Modifier.fillMaxWidth().height(64.dp)
                        .background(if (mineRow) EB.games.copy(alpha = 0.10f) else Color.Transparent)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Numbering follows list order, not a stored rank, and only the first row is
                    // gold.
                    Text("${i + 1}", Modifier.width(28.dp), style = displayStyle(16).copy(fontWeight = FontWeight.Bold),
                        color = if (i == 0) gold else EB.secondary)
                    Avatar(name, 42.dp)
                    Text(if (mineRow) "Toi" else name, Modifier.weight(1f), maxLines = 1,
                        style = bodyStyle(17, if (mineRow) FontWeight.Bold else FontWeight.SemiBold))
                    Text("${e.optInt("score")}", style = displayStyle(17).copy(fontWeight = FontWeight.ExtraBold),
                        color = if (mineRow) EB.games else Color.White)
                    Text("pts", style = bodyStyle(12), color = EB.tertiary)
                }
            }
        }
    }

    val summary: @Composable () -> Unit = {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(if (rank == 1) IosSymbols.crown else Icons.Filled.SportsScore,
                contentDescription = null, modifier = Modifier.size(36.dp),
                tint = if (rank == 1) gold else EB.games)
            Text(title, style = displayStyle(34), modifier = Modifier.padding(top = 10.dp))
            if (state.gameId == "quizbet") {
                mine?.let {
                    val correct = it.optInt("correct")
                    // The fallback chain only moves on when the parent object is null. A settings
                    // object without "rounds" gives 0, not the question total or 8.
                    val total = state.match?.optJSONObject("settings")?.optInt("rounds") ?: state.question?.optInt("total") ?: 8
                    Text("$correct / $total bonnes réponses", style = bodyStyle(15),
                        color = EB.secondary, modifier = Modifier.padding(top = 6.dp))
                }
            }
            Text(
                "+$xp XP",
                Modifier.padding(top = 12.dp).height(32.dp)
                    .background(EB.games.copy(alpha = 0.14f), CircleShape).padding(horizontal = 14.dp)
                    .wrapContentHeight(),
                style = displayStyle(15).copy(fontWeight = FontWeight.Bold), color = EB.games,
            )
        }
    }

    val actions: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Rematch is offered only in quick mode and needs a live connection. Leaving only
            // waits for the store not to be busy.
            if (state.match?.optString("mode") == "quick") {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 54.dp).background(EB.games, CircleShape)
                        .pressable(enabled = !state.busy && state.connected) { store.rematch() },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                ) {
                    Icon(Icons.Filled.Refresh, contentDescription = null,
                        modifier = Modifier.size(17.dp), tint = EB.bg)
                    Text("Revanche", style = bodyStyle(16, FontWeight.Bold), color = EB.bg)
                }
            }
            Box(
                Modifier.fillMaxWidth().heightIn(min = 54.dp).glass(CircleShape)
                    .pressable(enabled = !state.busy) { store.leave() },
                contentAlignment = Alignment.Center,
            ) {
                // Leaving goes back to the room when there is one, otherwise back to Games.
                Text(
                    if (state.room != null) "Retour au salon" else "Retour à Games",
                    color = Color.White,
                    style = bodyStyle(16, FontWeight.SemiBold),
                )
            }
        }
    }

    // Unobet puts summary and actions beside a scrolling results list.
    if (state.gameId == "unobet") {
        Row(
            Modifier.fillMaxSize().padding(horizontal = 34.dp, vertical = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(34.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                summary()
                actions()
            }
            Box(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
            ) { resultsList() }
        }
    } else {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 20.dp),
        ) {
            // The summary and list scroll together in the remaining height. The actions stay
            // pinned below, outside the scroll.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                summary()
                Spacer(Modifier.height(28.dp))
                resultsList()
            }
            Box(Modifier.padding(top = 12.dp, bottom = 20.dp)) { actions() }
        }
    }
}
