/*
 * Renders one table view from JSON game state inside a BoxWithConstraints and turns seat taps into
 * vote messages. An oval backdrop is always drawn. When writing is false, the seats form a ring
 * scaled to maxWidth and maxHeight, with a centre caption chosen by phase. When writing is true,
 * it shows a scrolling list of recent clues instead. The only outgoing action is
 * store.send("intru_vote") carrying the tapped seat's index as target.
 */
package world.earthbet.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject
import world.earthbet.android.data.OnlineGames
import world.earthbet.android.data.OnlineState
import world.earthbet.android.data.rows

@Composable
internal fun BoxWithConstraintsScope.IntruRoundTable(
    table: JSONObject,
    writing: Boolean,
    seats: List<JSONObject>,
    mine: Int,
    phase: String,
    alive: Boolean,
    state: OnlineState,
    store: OnlineGames,
    speaker: Int,
) {
    // This oval backdrop is emitted first, so the seats and caption emitted after it draw on top.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(horizontal = 42.dp, vertical = 28.dp)
                .background(
                    Brush.radialGradient(
                        listOf(EB.games.copy(alpha = .12f), EB.surface),
                    ),
                    RoundedCornerShape(50),
                ).border(1.dp, EB.games.copy(alpha = .18f), RoundedCornerShape(50)),
    )
    // Clues are read once here because both branches use them: the ring shows the newest clue and
    // the writing list shows the last six.
    val clues = rows(table, "clues")
    if (!writing) {
        seats.forEachIndexed { i, sc ->
            val n = seats.size
            // Seats go around the table, the local player at the bottom
            val ang = ((i - mine + n) % n) * 2 * PI / n + PI / 2
            // Subtracting 32.dp, half the 64.dp column width, centres each seat column
            // horizontally on its point on the ellipse.
            val cx = maxWidth / 2 + (maxWidth / 2 - 34.dp) * cos(ang).toFloat() - 32.dp
            val cy = maxHeight / 2 + (maxHeight / 2 - 38.dp) * sin(ang).toFloat() - 30.dp
            // The local player is treated as having voted once any vote row has from equal to
            // mine, which then disables every seat.
            val iVoted = rows(table, "votes").any { it.optInt("from") == mine }
            Column(
                modifier =
                    Modifier
                        .offset(cx, cy)
                        .width(64.dp)
                        .alpha(if (sc.optBoolean("alive")) 1f else .4f)
                        .clickable(
                            enabled =
                                phase == "vote" &&
                                    alive &&
                                    i != mine &&
                                    sc.optBoolean("alive") &&
                                    !iVoted &&
                                    (table.optJSONArray("candidates")?.let { c -> (0 until c.length()).any { j -> c.optInt(j) == i } } != false) &&
                                    state.connected,
                        ) { JSONObject().put("target", i).let { p -> store.send("intru_vote", p) } },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Avatar(sc.optString("name"), 42.dp)
                Text(
                    if (i == mine) "Toi" else sc.optString("name"),
                    color = if (speaker == i) EB.games else Color.White,
                    maxLines = 1,
                    style = bodyStyle(11, FontWeight.SemiBold),
                )
                // The check mark relies only on the seat's own voted flag, not on the votes rows.
                if (sc.optBoolean("voted")) {
                    Icon(
                        Icons.Default.Check,
                        "A voté",
                        Modifier.size(12.dp),
                        tint = EB.bright,
                    )
                }
            }
        }
        Column(
            modifier = Modifier.align(Alignment.Center).width(160.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val lastClue = clues.lastOrNull()
            // Branches are tested in order, so the round result overrides the vote prompt and the
            // prompt overrides the last clue. In any other case the centre stays empty.
            when {
                phase == "roundOver" -> {
                    Text(
                        table.optJSONObject("result")?.optString("civil") ?: "",
                        style = displayStyle(22),
                        textAlign = TextAlign.Center,
                    )
                }

                phase == "vote" -> {
                    Text(
                        "Touche le joueur que tu suspectes",
                        color = EB.secondary,
                        style = bodyStyle(14, FontWeight.SemiBold),
                        textAlign = TextAlign.Center,
                    )
                }

                lastClue != null -> {
                    Text(lastClue.optString("text"), style = displayStyle(22), textAlign = TextAlign.Center)
                }
            }
        }
    } else {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // getOrNull means a clue whose seat index is outside seats yields no name instead of
            // throwing.
            clues.takeLast(6).forEach { c ->
                Text(
                    "${seats.getOrNull(c.optInt("seat"))?.optString("name")}: ${c.optString("text")}",
                    style = bodyStyle(13),
                )
            }
        }
    }
}
