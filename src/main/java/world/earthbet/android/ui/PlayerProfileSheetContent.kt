/*
 * Renders a player's profile sheet from a JSON object held in the caller's `person` state, laid
 * out inside a column that takes 92% of the available height. While `person` is null it shows a
 * spinner, or the error text with a retry that calls `playerProfileLoad`. Once the profile is
 * loaded it shows the avatar, name and level, a presence line, three stat cards, the favourite
 * game, and action buttons. The caller owns every MutableState. This function writes `menu` and
 * `sent`, and passes `person`, `error`, `busy`, `menu` and `dialog` on to `playerProfileLoad`,
 * `playerProfileAction` and `PlayerProfileMenuContent`. The `isFriend` flag chooses between the
 * Message and Play buttons and the friend-request button.
 */
package world.earthbet.android.ui

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PersonAddAlt1
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import world.earthbet.android.data.GamesViewModel

/**
 * `id` is the player's id, used for reloading and for the request endpoints. A null
 * `onPlayTogether` hides the play button, and `view` is only used for haptic feedback on taps.
 */
@Composable
fun ColumnScope.PlayerProfileSheetContent(
    person: MutableState<JSONObject?>,
    scope: CoroutineScope,
    store: GamesViewModel,
    id: String,
    menu: MutableState<Boolean>,
    dialog: MutableState<String?>,
    error: MutableState<String?>,
    onChat: () -> Unit,
    onPlayTogether: (() -> Unit)?,
    view: View,
    onDismiss: () -> Unit,
    sent: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // Reading `person.value` during composition means the sheet recomposes when the profile is
    // later set. `name` falls back to an empty string while nothing is loaded.
    val p = person.value
    val name = p?.optString("name") ?: ""
    Column(
        Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.92f)
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The Box anchors the dropdown to the options button, so the menu opens beside it.
            // Tapping the button only sets `menu`; the dropdown reads that same state and clears
            // it on dismiss.
            Box(contentAlignment = Alignment.TopStart) {
                GlassCircleButton(Icons.Filled.MoreHoriz, "Plus d'options") { menu.value = true }
                DropdownMenu(
                    expanded = menu.value,
                    onDismissRequest = { menu.value = false },
                    containerColor = EB.surfaceHigh,
                ) {
                    // This receives `p` even while it is still null, because the menu row is drawn
                    // before the loaded check.
                    PlayerProfileMenuContent(p, menu, dialog)
                }
            }
        }

        // A null profile means either still loading or a failed load. A non-null `error` tells the
        // two apart.
        if (p == null) {
            Spacer(Modifier.height(60.dp))
            if (error.value != null) {
                Text(
                    "${error.value} · Réessayer",
                    modifier = Modifier.pressable {
                        // A retry reuses the same id and states, so whatever the load writes into
                        // `person` or `error` replaces this branch on the next recomposition.
                        playerProfileLoad(scope, store, id, person, error)
                    },
                    color = EB.games,
                    style = bodyStyle(14),
                )
            } else {
                CircularProgressIndicator(color = EB.games)
            }
        } else {
            val status = p.optJSONObject("status")
            // Any status kind other than "offline", including "playing" or an empty kind, marks
            // the avatar online. A missing status object counts as offline.
            val online = status != null && status.optString("kind") != "offline"
            Avatar(name, size = 104.dp, online = online)
            Text(
                name,
                Modifier.padding(top = 16.dp),
                style = displayStyle(28),
            )
            // The handle is built from the lowercased display name. The level falls back to 1 when
            // the key is absent, for example "@alice · Niveau 1".
            Text(
                "@" + name.lowercase() + " · Niveau " + p.optInt("level", 1),
                Modifier.padding(top = 5.dp),
                color = EB.secondary,
                style = bodyStyle(15),
            )
            // The branches are checked in order. Any status object whose kind is neither online
            // nor playing lands in the offline text. The mutual-friends count is only reached when
            // there is no status at all; a null result draws no line.
            val presence = when {
                status?.optString("kind") == "online" -> "En ligne" to EB.bright
                status?.optString("kind") == "playing" -> "Joue à ${status.optString("game")}" to EB.games
                status != null -> {
                    // When `relativeTime` returns null, only "Hors ligne" is shown, without the
                    // separator.
                    val seen = relativeTime(status.optString("lastSeen"))
                    ("Hors ligne" + if (seen != null) " · $seen" else "") to EB.tertiary
                }
                p.optInt("mutual") > 0 -> {
                    // The plural "s" is added only above one: 1 gives "1 ami en commun", 3 gives
                    // "3 amis en commun".
                    val n = p.optInt("mutual")
                    ("$n ami" + (if (n > 1) "s" else "") + " en commun") to EB.secondary
                }
                else -> null
            }
            if (presence != null) {
                Text(
                    presence.first,
                    Modifier.padding(top = 7.dp),
                    color = presence.second,
                    style = bodyStyle(13, FontWeight.Medium),
                )
            }
            Row(
                Modifier
                    .padding(top = 26.dp, start = 20.dp, end = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Missing keys read as 0, which is what the zero-games guard below relies on.
                val games = p.optInt("games")
                val wins = p.optInt("wins")
                for ((value, label) in listOf(
                    "$games" to "Parties",
                    "$wins" to "Victoires",
                    "${if (games > 0) (wins * 100 / games) else 0} %" to "Réussite",
                )) {
                    // `weight(1f)` on each of the three cards splits the row width equally between
                    // them.
                    Column(
                        Modifier
                            .weight(1f)
                            .heightIn(min = 80.dp)
                            .background(EB.surface, RoundedCornerShape(20.dp))
                            .border(1.dp, EB.hairline, RoundedCornerShape(20.dp)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    ) {
                        Text(value, style = displayStyle(22))
                        Text(label, color = EB.secondary, style = bodyStyle(13))
                    }
                }
            }
            // The `isNull` guard keeps a JSON null from being shown as text. An absent or empty
            // value also yields null, which hides the card.
            val favorite = p.optString("favorite").takeIf { !p.isNull("favorite") && it.isNotEmpty() }
            if (favorite != null) {
                Row(
                    Modifier
                        .padding(horizontal = 20.dp)
                        .padding(top = 12.dp)
                        .fillMaxWidth()
                        .heightIn(min = 68.dp)
                        .background(EB.surface, RoundedCornerShape(22.dp))
                        .border(1.dp, EB.hairline, RoundedCornerShape(22.dp))
                        .padding(horizontal = 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = gameIcon(favorite),
                        contentDescription = null,
                        modifier = Modifier.size(26.dp),
                        tint = EB.games,
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            "JEU PRÉFÉRÉ",
                            color = EB.secondary,
                            style = bodyStyle(10, FontWeight.SemiBold),
                            letterSpacing = 1.2.sp,
                        )
                        // The game id is resolved to a title from the store's game list. If the id
                        // is not found, the id itself is shown uppercased.
                        Text(
                            store.games.firstOrNull { it.id == favorite }?.title ?: favorite.uppercase(),
                            style = displayStyle(17).copy(fontWeight = FontWeight.ExtraBold),
                        )
                    }
                }
            }
            // This weighted spacer takes the leftover height, so the action buttons sit at the
            // bottom of the 92% column.
            Spacer(Modifier.weight(1f))
            Column(
                Modifier
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Friends get Message and optionally Play; everyone else gets a single request
                // button whose state is toggled by taps.
                if (p.optBoolean("isFriend")) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 54.dp)
                            .background(EB.games, CircleShape)
                            .pressable { onChat() },
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(IosSymbols.bubble, null, Modifier.size(18.dp), EB.bg)
                        Text("Message", color = EB.bg, style = bodyStyle(16, FontWeight.Bold))
                    }
                    if (onPlayTogether != null) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 54.dp)
                                .glass(CircleShape)
                                .pressable {
                                    // The haptic fires before the callback, so feedback comes even
                                    // if the callback dismisses the sheet.
                                    Haptics.medium(view)
                                    onPlayTogether()
                                },
                            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(IosSymbols.gameControllerOutline, null, Modifier.size(20.dp), Color.White)
                            Text("Jouer ensemble", color = Color.White, style = bodyStyle(16, FontWeight.SemiBold))
                        }
                    }
                } else {
                    // The local `sent` flag or the server's `requested` flag is enough to show the
                    // pending state. If only the server flag was true, the flip below sets `sent`
                    // to false, and the button keeps its sent look until `person` holds a profile
                    // whose `requested` is false.
                    val requested = sent.value || p.optBoolean("requested")
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 54.dp)
                            .background(if (requested) EB.surfaceHigh else EB.games, CircleShape)
                            .pressable(enabled = !busy.value) {
                                Haptics.soft(view)
                                // Cancels the pending request or sends a new one.
                                if (requested) {
                                    // Cancelling targets the request path for this id with DELETE.
                                    // `close = false` keeps the sheet open, and `person` and `id`
                                    // are passed so the profile can be reloaded.
                                    playerProfileAction(scope, busy, store, onDismiss, error, "friends/requests/$id", "DELETE", close = false, person = person, id = id)
                                } else {
                                    // Sending posts a body carrying `userId` to the shared
                                    // requests path, with no explicit method argument, and also
                                    // keeps the sheet open.
                                    playerProfileAction(scope, busy, store, onDismiss, error, "friends/requests", body = JSONObject().put("userId", id), close = false, person = person, id = id)
                                }
                                // Flips the local flag in the same click that starts the action.
                                // The profile reloaded once the action succeeds brings the server's flag.
                                sent.value = !requested
                            },
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon, tint and label below all switch on the same `requested` value,
                        // so the check mark and "Demande envoyée" always appear together.
                        Icon(
                            imageVector = if (requested) Icons.Filled.Check else Icons.Filled.PersonAddAlt1,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = if (requested) Color.White else EB.bg,
                        )
                        Text(
                            if (requested) "Demande envoyée" else "Ajouter en ami",
                            color = if (requested) Color.White else EB.bg,
                            style = bodyStyle(16, FontWeight.Bold),
                        )
                    }
                }
                // The close text exists only in the loaded branch. While loading or after an
                // error, the sheet can only be left by `onDismiss` from the caller.
                Text(
                    "Fermer",
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .pressable(onClick = onDismiss)
                        .wrapContentHeight(),
                    color = EB.secondary,
                    textAlign = TextAlign.Center,
                    style = bodyStyle(15, FontWeight.Medium),
                )
            }
        }
    }
}
