/*
 * Renders one chat message as a row of a lazy list, picked by index from an already-ordered list.
 * The class holds the list, the shared state and the callbacks, so each row call passes only its
 * index. Gestures on the bubble write back to shared state: a long press puts the message into
 * `reacting`, and a double-tap sends a heart reaction through `reactToMessage`. The message kind
 * chooses an invite card, a GIF bubble or a plain text bubble. Reactions appear as a pill
 * overlapping the bubble's lower corner, and a read label can follow the newest own message.
 */
package world.earthbet.android.ui

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import world.earthbet.android.data.Game
import world.earthbet.android.data.GamesViewModel
import world.earthbet.android.data.rows

/**
 * `messages`, `error` and `reacting` are state owned by the caller; rows change them only through
 * the gesture handlers.
 */
internal class ChatMessageItem(
    private val ordered: List<JSONObject>,
    private val view: View,
    private val coroutineScope: CoroutineScope,
    private val store: GamesViewModel,
    private val messages: MutableState<List<JSONObject>>,
    private val id: String,
    private val error: MutableState<String>,
    private val lastMine: JSONObject?,
    private val reacting: MutableState<JSONObject?>,
    private val games: List<Game>,
    private val connected: Boolean,
    private val onJoin: (String) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // `index` must be within `ordered`'s bounds; no check is made here.
        val m = ordered[index]
        val me = m.optBoolean("fromMe")
        // For example, if entries 3 and 4 both have `fromMe` true, row 3 gets no top padding and
        // sits tight against its neighbour. The last entry is never grouped, so it keeps 8dp. A
        // missing `fromMe` reads as false.
        val groupedWithNext =
            index < ordered.lastIndex && ordered[index + 1].optBoolean("fromMe") == me
        // A non-empty reaction list adds 12dp of bottom padding to the bubble box and draws the
        // reaction pill.
        val reactions = m.rows("reactions")
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = if (groupedWithNext) 0.dp else 8.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = if (me) Alignment.End else Alignment.Start,
        ) {
            // Long-press opens the reaction picker; double-tap sends a heart.
            Box(
                modifier = Modifier
                    .padding(start = if (me) 56.dp else 0.dp, end = if (me) 0.dp else 56.dp, bottom = if (reactions.isEmpty()) 0.dp else 12.dp)
                    .combinedClickable(
                        interactionSource = null,
                        indication = null,
                        onLongClick = remember(view, m) { { Haptics.medium(view); reacting.value = m } },
                        onDoubleClick = remember(view, coroutineScope, store, messages, id, error, m) { {
                            // The haptic tick fires before the reaction request starts.
                            Haptics.soft(view)
                            // The message is sent with the shared state, so the outcome can
                            // surface in `messages` or `error`.
                            reactToMessage(coroutineScope, store, id, messages, error, m, "❤️")
                        } },
                        onClick = remember { {} },
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // A missing `kind` gives an empty string and falls through to the plain text
                // bubble.
                when (m.optString("kind")) {
                    "invite" -> InviteCard(m, me, games, connected, remember(onJoin, m) { { onJoin(m.getString("roomCode")) } })
                    "gif" -> {
                        // A GIF message without a `media` object shows fallback text instead of a
                        // bubble.
                        val media = m.optJSONObject("media")
                        if (media == null) Text("GIF indisponible", color = EB.secondary)
                        else GifBubble(media, me)
                    }
                    else -> Text(
                        m.optString("text"),
                        color = if (me) EB.bg else Color.White,
                        style = bodyStyle(16),
                        modifier = Modifier
                            .clip(RoundedCornerShape(21.dp))
                            .background(if (me) EB.games else EB.surfaceHigh)
                            .border(1.dp, if (me) Color.Transparent else EB.hairline, RoundedCornerShape(21.dp))
                            .padding(horizontal = 15.dp, vertical = 10.dp),
                    )
                }
                if (reactions.isNotEmpty()) {
                    // The pill sits in the bottom corner nearer the screen centre and is pushed
                    // 13dp down, mostly into the 12dp bottom padding reserved above.
                    Row(
                        modifier = Modifier
                            .align(if (me) Alignment.BottomStart else Alignment.BottomEnd)
                            .offset(x = if (me) (-8).dp else 8.dp, y = 13.dp)
                            .height(24.dp)
                            .background(EB.surfaceHigh, CircleShape)
                            .border(2.dp, EB.bg, CircleShape)
                            .padding(horizontal = 7.dp),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) { reactions.forEach { Text(it.optString("emoji"), style = bodyStyle(13)) } }
                }
            }
            // The "Lu" label shows only on own messages whose id matches `lastMine` and whose
            // `readAt` is present and not JSON null. When `lastMine` is null, the left side is
            // null and never equals the id string.
            if (me && lastMine?.optString("id") == m.optString("id") && !m.isNull("readAt")) {
                Text("Lu", color = EB.tertiary, style = bodyStyle(11, FontWeight.SemiBold), modifier = Modifier.padding(end = 6.dp))
            }
        }
    }
}
