/*
 * Composables for the impostor board. Seats are `JSONObject`s read with `opt` accessors, so a
 * missing field falls back: name "", seat 0, alive true, voted false, role "". Callers pass the
 * highlight colour as `tint` or `accent`, and `mine` to show "Toi". `TurnTable` places any
 * per-seat content around an oval with a custom `Layout`; `SeatToken` and `Mug` are portraits to
 * put in it. `BoardCompact` pairs clues to seats through the seat number `nameFor` returns.
 */
package world.earthbet.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject

// The impostor board's parts: the clue board, the round table and its seats.

/** The seats still in play over the clues given so far (newest last); [nameFor] gives a clue's seat number. */
@Composable
fun BoardCompact(seats: List<JSONObject>, items: List<JSONObject>, nameFor: (JSONObject) -> Int, textFor: (JSONObject) -> String, tint: Color) {
    // The seat row sits above the clue panel, and the panel takes the rest of the height.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // `SpaceEvenly` spreads the avatars across the row whatever their number.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Seats appear in the order of `seats`.
            seats.forEach { s ->
                // A seat with a clue on the board wears a check.
                Box {
                    // Avatars are 34.dp here.
                    Avatar(s.optString("name"), 34.dp)
                    // The check shows when any clue's seat number equals this seat's `seat` value.
                    // Every clue is scanned for every seat.
                    if (items.any { nameFor(it) == s.optInt("seat") }) {
                        // The icon's `EB.bg` circle separates it from the avatar beneath.
                        Icon(Icons.Default.Check, null, Modifier.align(Alignment.BottomEnd).size(12.dp).background(EB.bg, CircleShape), tint)
                    }
                }
            }
        }
        // `weight(1f)` gives the panel the remaining height. The scroll comes last, so the rounded
        // background stays put while the clues scroll inside it.
        Column(
            Modifier.fillMaxWidth().weight(1f).background(EB.surface, RoundedCornerShape(18.dp)).padding(14.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // This placeholder shows only while `items` is empty.
            if (items.isEmpty()) Text("Aucun indice pour l'instant", color = EB.tertiary, style = bodyStyle(13))
            // Clues appear in the order of `items`.
            items.forEach { c ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The name is found by seat number. A clue whose seat matches no entry in
                    // `seats` shows an empty name.
                    Text(seats.firstOrNull { it.optInt("seat") == nameFor(c) }?.optString("name").orEmpty(), color = tint, style = bodyStyle(13, FontWeight.Bold))
                    // The clue text comes from `textFor`.
                    Text(textFor(c), style = bodyStyle(13))
                }
            }
        }
    }
}

/** An oval table with [seats] placed around it, the first at the bottom; a single seat sits in the middle. */
@Composable
fun <T> TurnTable(seats: List<T>, accent: Color, content: @Composable (T) -> Unit) {
    // The table and the seat layout are stacked in one full-size `Box`.
    Box(Modifier.fillMaxSize()) {
        // `RoundedCornerShape(50)` rounds the corners by 50%, giving an oval. The padding insets
        // it, so seats placed at the layout's edge overlap its rim.
        Box(
            Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 30.dp)
                .background(Brush.radialGradient(listOf(accent.copy(alpha = .12f), EB.surface)), RoundedCornerShape(50))
                .border(1.dp, accent.copy(alpha = .18f), RoundedCornerShape(50)),
        )
        // Every seat column is a fixed 84.dp wide.
        Layout({
            // Seats are emitted in list order, which sets their place on the table.
            seats.forEach { s ->
                Column(Modifier.width(84.dp), horizontalAlignment = Alignment.CenterHorizontally) { content(s) }
            }
        }, Modifier.fillMaxSize()) { measurables, c ->
            val placeables = measurables.map { it.measure(c.copy(minWidth = 0, minHeight = 0)) }
            // The seats are measured with zero minimum constraints so each keeps its natural size.
            // The layout then fills the maximum space.
            layout(c.maxWidth, c.maxHeight) {
                // The angle starts at π/2, on screen the bottom, and steps evenly. With four
                // seats, seat 0 is bottom centre, seat 1 at a = π is left middle (x = 0), then
                // top, then right.
                placeables.forEachIndexed { i, p ->
                    val a = i * 2 * PI / placeables.size + PI / 2
                    // A single seat gets radius 0, which puts it at the centre.
                    val r = if (placeables.size == 1) 0.0 else 1.0
                    // Each seat is placed inside the free space, the layout size minus the seat's
                    // size, so it never spills past the edge. With r = 1 and cos a = 1 it sits
                    // flush right.
                    p.place(((c.maxWidth - p.width) / 2 * (1 + r * cos(a))).toInt(), ((c.maxHeight - p.height) / 2 * (1 + r * sin(a))).toInt())
                }
            }
        }
    }
}

/** A seat to vote for: its avatar (ringed when [selected]), its name or "Toi", and a check once it voted. */
@Composable
fun SeatToken(seat: JSONObject, selected: Boolean, tint: Color, mine: Boolean, onClick: () -> Unit) {
    // Seats with `alive` false are dimmed to 0.4; the field defaults to alive.
    Column(
        Modifier.alpha(if (seat.optBoolean("alive", true)) 1f else .4f).pressable(onClick = onClick).semantics { this.selected = selected }
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The border is transparent when unselected, so selecting a seat never shifts the layout.
        Box(Modifier.border(2.dp, if (selected) tint else Color.Transparent, CircleShape).padding(3.dp)) {
            // The avatar is 40.dp inside the 3.dp ring padding.
            Avatar(seat.optString("name"), 40.dp)
        }
        // The seat's own token reads "Toi" instead of its name.
        Text(if (mine) "Toi" else seat.optString("name"), color = tint, maxLines = 1, style = bodyStyle(12, FontWeight.SemiBold))
        // The check carries the description "A voté" for accessibility.
        if (seat.optBoolean("voted")) Icon(Icons.Default.Check, "A voté", Modifier.size(12.dp), EB.bright)
    }
}

/**
 * A player's portrait: the avatar (ringed in [spotlight], dimmed once out), a speech bubble when [showBubble], a
 * question mark while its role is unknown and [showSuspect], its name, [caption], and with [showRole] and
 * [showWordText] its revealed role.
 */
@Composable
fun Mug(
    seat: JSONObject?, spotlight: Boolean = false, caption: String = "", showBubble: Boolean = false, showSuspect: Boolean = true,
    showRole: Boolean = false, showWordText: Boolean = false, tint: Color, mine: Boolean,
) {
    // A null seat or a missing role gives an empty role.
    val role = seat?.optString("role").orEmpty()
    // The portrait stacks, in order: avatar with badges, name, caption and role.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Only an explicit `alive` false dims the portrait, to 0.5. A null seat stays at full
        // opacity.
        Box(Modifier.alpha(if (seat?.optBoolean("alive", true) == false) .5f else 1f)) {
            // The ring shows only in spotlight, again keeping the same size either way.
            Box(Modifier.border(2.dp, if (spotlight) tint else Color.Transparent, CircleShape).padding(3.dp)) {
                // The spotlight avatar is 52.dp against 40.dp otherwise.
                Avatar(seat?.optString("name").orEmpty(), if (spotlight) 52.dp else 40.dp)
            }
            // One badge modifier, at the top end, is shared by the bubble and the question mark.
            val badge = Modifier.align(Alignment.TopEnd).size(18.dp).background(EB.bg, CircleShape)
            // The bubble wins over the question mark. The mark shows only with `showSuspect` and
            // an empty role.
            if (showBubble) Icon(Icons.Default.ChatBubble, null, badge.padding(3.dp), tint)
            else if (showSuspect && role.isEmpty()) Text("?", badge, color = tint, style = bodyStyle(12, FontWeight.Bold), textAlign = TextAlign.Center)
        }
        // The name line reads "Toi" for the player's own seat and is empty for a null seat.
        Text(if (mine) "Toi" else seat?.optString("name").orEmpty(), maxLines = 1, style = bodyStyle(12, FontWeight.SemiBold))
        // The caption line is left out when empty.
        if (caption.isNotEmpty()) Text(caption, color = EB.secondary, style = bodyStyle(11))
        // Both `showRole` and `showWordText` must be set, and the role known.
        if (showRole && showWordText && role.isNotEmpty()) {
            // Any role other than "civil" or "fantome" is labelled "Imposteur".
            val label = when (role) { "civil" -> "Civil"; "fantome" -> "Fantôme"; else -> "Imposteur" }
            // Civilians are shown in the secondary colour, other roles in the tint.
            Text(label, color = if (role == "civil") EB.secondary else tint, style = bodyStyle(11, FontWeight.Bold))
        }
    }
}

/** The match's main action: a full-width accent pill, dimmed while not [enabled]. */
@Composable
fun PlayButton(title: String, enabled: Boolean, onClick: () -> Unit) {
    // Alpha comes before the background, so a disabled pill is dimmed as a whole, and `pressable`
    // gets the same `enabled` flag.
    Text(
        title,
        Modifier.fillMaxWidth().heightIn(min = 52.dp).alpha(if (enabled) 1f else .4f).background(EB.games, CircleShape)
            .pressable(enabled = enabled, onClick = onClick).padding(14.dp),
        color = EB.bg, style = bodyStyle(16, FontWeight.Bold), textAlign = TextAlign.Center,
    )
}
