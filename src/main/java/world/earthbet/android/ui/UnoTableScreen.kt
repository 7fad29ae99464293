/*
 * Composable extension on BoxWithConstraintsScope that draws an Uno table from a JSONObject table
 * snapshot plus per-seat objects, and sends player actions as string commands through store.send.
 * All geometry comes from maxWidth and maxHeight: card width, pile size and the vertical centre cy
 * are computed first, and the direction ring, seat row, piles and status panel are placed relative
 * to them. Opponent seats write their centre, relative to origin, into seatPos and set pickerSeat
 * when tapped. The discard pile, status panel and buttons read phase, turn, mustDraw, pending and
 * the table's "drawn" and "call" fields. The hand itself is delegated to handRow with the computed
 * card width.
 */
package world.earthbet.android.ui

import android.view.View
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BackHand
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import world.earthbet.android.R
import world.earthbet.android.data.OnlineGames
import world.earthbet.android.data.OnlineState

// Board of the Uno match, laid out inside the match's BoxWithConstraints: the seats,
// the draw and discard piles, the status panel, the player's hand and the action buttons.
@Composable
internal fun BoxWithConstraintsScope.UnoTableScreen(
    table: JSONObject,
    seats: List<JSONObject>,
    mine: Int,
    view: View,
    players: List<JSONObject>,
    seatPos: SnapshotStateMap<Int, Offset>,
    origin: MutableState<Offset>,
    pickerSeat: MutableState<Int?>,
    current: Int,
    phase: String?,
    catchable: Boolean,
    canAccuse: Boolean,
    bluffWindow: JSONObject?,
    penalty: MutableState<UnoPenalty?>,
    turn: Boolean,
    state: OnlineState,
    store: OnlineGames,
    mustDraw: Boolean,
    glow: State<Float>,
    top: JSONObject?,
    playColor: Color,
    discard: List<JSONObject>,
    pending: Int,
    colorIndex: Int,
    turnLeft: Double,
    turnTotal: Double,
    hand: List<JSONObject>,
    canCall: Boolean,
    onQuit: () -> Unit,
    hasOriginals: Boolean,
    canHeist: Boolean,
    canBreath: Boolean,
    showRules: MutableState<Boolean>,
    showIntro: MutableState<Boolean>,
    showSpecials: MutableState<Boolean>,
    nameOf: (List<JSONObject>, Int) -> String,
    playCard: (JSONObject) -> Unit,
    handRow: @Composable BoxWithConstraintsScope.(cardW: Dp) -> Unit,
) {
    val w = maxWidth; val h = maxHeight
    // Card width is the smaller of 74dp and 19% of the height, so with h = 300dp cardW is 57dp and
    // pile is about 60.4dp; cy at 52% of the height anchors both the direction ring and the table
    // row.
    val cardW = minOf(74.dp, h * 0.19f); val pile = cardW * 1.06f; val cy = h * 0.52f
    // Hand strip height is one and a half card widths plus 30dp, so with cardW = 57dp it is
    // 115.5dp.
    val handAreaH = cardW * 1.5f + 30.dp

    // Ambient globe watermark.
    Image(
        painterResource(R.drawable.globe), null,
        Modifier.align(Alignment.Center).width(320.dp),
        alpha = 0.05f, colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0.3f) }))
    // A faint rounded outline inset 5% horizontally and 7% vertically marks the table edge; its
    // corner radius of 45% of the height makes the ends nearly round.
    Box(
        Modifier.fillMaxSize().padding(w * 0.05f, h * 0.07f)
            .border(1.dp, Color.White.copy(.05f), RoundedCornerShape(h * 0.45f)))
    // The ring is 64% wide and offset by 18%, which centres it horizontally, and it starts a
    // quarter-height above cy, which centres it vertically on cy; a missing "direction" reads as
    // 1.
    DirectionRing(table.optInt("direction", 1), Modifier.size(w * 0.64f, h * 0.5f).offset(w * 0.18f, cy - h * 0.25f))

    // === SEATS ===
    val rowSidePadding = 75.dp
    // The seat row is inset 75dp on each side and kept at a fixed 112dp near the top, above the
    // piles.
    Row(
        Modifier.width(w - rowSidePadding * 2).height(112.dp).offset(rowSidePadding, 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Index i is the position in seats and is compared with current, the call seat and the
        // bluff seat, so it must match the server's seat numbering. The player's own seat is
        // skipped, so opponents share the row equally by weight. Each seat's root-space centre
        // minus origin is stored in seatPos on every layout pass.
        seats.forEachIndexed { i, s ->
            if (i != mine) Box(
                Modifier.weight(1f)
                    .onGloballyPositioned { c -> seatPos[i] = c.boundsInRoot().center - origin.value }
                    .pressable {
                        Haptics.selection(view)
                        // Storing the tapped seat index is the only effect of a tap; whatever
                        // reads pickerSeat decides what to show.
                        pickerSeat.value = i
                    }
                    .semantics { contentDescription = nameOf(players, i) },
                contentAlignment = Alignment.Center) {
                // A seat is highlighted only when it is current and the phase is "playing" or
                // "choosingColor". The catch and accuse flags apply only to the seat named in
                // "call" or in bluffWindow, and the -1 default means a missing seat never matches.
                // A penalty is passed only to the seat it belongs to.
                OpponentSeat(
                    nameOf(players, i), s,
                    i == current && (phase == "playing" || phase == "choosingColor"),
                    catchable && table.optJSONObject("call")?.optInt("seat", -1) == i,
                    canAccuse && bluffWindow?.optInt("seat", -1) == i,
                    penalty.value?.takeIf { p -> p.seat == i },
                )
            }
        }
    }

    // === THE TABLE ===
    Row(
        Modifier.fillMaxWidth().offset(y = cy - pile * 0.75f),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // Draw pile.
        Box(Modifier.width(180.dp), contentAlignment = Alignment.CenterEnd) {
            // Tapping the draw pile works only on the player's own turn, in phase "playing", while
            // connected, and it sends the same "uno_draw" command as the Piocher pill.
            Box(
                Modifier.size(pile, pile * 1.5f)
                    .pressable(turn && phase == "playing" && state.connected, Role.Button) {
                        Haptics.soft(view)
                        store.send("uno_draw")
                    }
                    .semantics { contentDescription = "Pioche, " + table.optInt("drawCount") + " cartes" }) {
                // A dashed outline with a corner radius of 13% of the pile width is drawn behind
                // the stacked cards.
                Box(Modifier.matchParentSize().drawBehind {
                    drawRoundRect(
                        Color.White.copy(.08f), cornerRadius = CornerRadius(pile.toPx() * .13f),
                        style = Stroke(1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()))))
                })
                // Three cards offset up and left by 0, 1.3 and 2.6dp give the pile visible depth.
                repeat(3) { i ->
                    PlayingCard("", null, pile, Modifier.offset((-i * 1.3f).dp, (-i * 1.3f).dp), true)
                }
                // While a draw is required, a border whose alpha follows glow.value pulses around
                // the pile.
                if (mustDraw) Box(
                    Modifier.matchParentSize().alpha(glow.value)
                        .border(2.dp, EB.games, RoundedCornerShape(pile * .13f)))
                // The badge shows "drawCount", and optInt yields 0 when the field is absent.
                Text("${table.optInt("drawCount")}",
                    Modifier.align(Alignment.TopEnd).offset(8.dp, (-8).dp).height(20.dp)
                        .background(Color.Black.copy(.55f), CircleShape)
                        .border(1.dp, Color.White.copy(.15f), CircleShape)
                        .padding(horizontal = 7.dp).wrapContentHeight(),
                    color = Color.White.copy(.85f), style = bodyStyle(11, FontWeight.Bold))
                Text(if (mustDraw) "TOUCHE POUR PIOCHER" else "PIOCHE",
                    Modifier.align(Alignment.TopCenter).offset(y = (-17).dp).wrapContentWidth(unbounded = true),
                    color = if (mustDraw) EB.games else EB.tertiary, letterSpacing = 1.1.sp,
                    style = bodyStyle(9, FontWeight.SemiBold))
            }
        }
        Spacer(Modifier.width(34.dp))
        // Discard pile: glow of the color in play, then the stacked cards.
        Box(Modifier.size(pile, pile * 1.5f), contentAlignment = Alignment.Center) {
            // The halo and the coloured ring appear only when there is a top card.
            if (top != null) {
                // With Unbounded treatment the 26dp blur spreads past the box, giving a soft glow
                // in the colour in play.
                Box(
                    Modifier.size(pile * 1.15f, pile * 1.65f)
                        .blur(26.dp, BlurredEdgeTreatment.Unbounded).alpha(0.5f)
                        .background(playColor, RoundedCornerShape(pile * .2f)))
                Box(
                    Modifier.size(pile * 1.14f, pile * 1.64f)
                        .border(2.5.dp, playColor.copy(.9f), RoundedCornerShape(pile * .19f)))
            }
            // Cards are drawn in list order, so the last entry sits on top.
            discard.forEachIndexed { i, card ->
                // Stable tilt derived from the card id; the top card is tilted less.
                var hash = 7
                // A 31-multiplier rolling hash of the id, masked to 16 bits, stays non-negative
                // and gives the same tilt on every recomposition.
                for (ch in card.optString("id")) hash = (hash * 31 + ch.code) and 0xffff
                // Tilt is hash mod (2 × spread + 1) minus spread, so it falls within ±spread
                // degrees. With hash 1000, a lower card (spread 14) gives 1000 % 29 − 14 = 0°, and
                // the top card (spread 6) gives 1000 % 13 − 6 = 6°.
                val spread = if (i == discard.lastIndex) 6 else 14
                // A null "c" or an index outside cardColors gives a null colour.
                val color = if (card.isNull("c")) null else cardColors.getOrNull(card.optInt("c"))
                // A colourless top card gets a ring in the chosen play colour, except during
                // "choosingColor", when no colour has been picked yet.
                val ring = if (i == discard.lastIndex && card.isNull("c") && phase != "choosingColor")
                    Modifier.border(2.dp, playColor, RoundedCornerShape(pile * .13f))
                else Modifier
                PlayingCard(faceLabel(card.optString("f")), color, pile,
                    Modifier.rotate((hash % (spread * 2 + 1) - spread).toFloat()).then(ring))
            }
            Text("DÉFAUSSE",
                Modifier.align(Alignment.TopCenter).offset(y = (-17).dp).wrapContentWidth(unbounded = true),
                color = EB.tertiary, letterSpacing = 1.1.sp, style = bodyStyle(9, FontWeight.SemiBold))
        }
        Spacer(Modifier.width(34.dp))
        // Chosen color, status and pending stack.
        Column(Modifier.width(180.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(
                    Modifier.size(15.dp)
                        .shadow(6.dp, CircleShape, ambientColor = playColor, spotColor = playColor)
                        .background(playColor, CircleShape))
                Column {
                    Text("COULEUR", color = EB.tertiary, letterSpacing = 1.1.sp,
                        style = bodyStyle(9, FontWeight.SemiBold))
                    // An out-of-range colorIndex, such as a negative one, shows an empty name
                    // instead of throwing.
                    Text(if (colorIndex in colorNames.indices) colorNames[colorIndex] else "",
                        style = bodyStyle(15, FontWeight.ExtraBold))
                }
            }
            // Phase picks the title and subtitle; every phase not listed falls to the inner when,
            // which is evaluated in order. For example, phase "playing" with turn true and a
            // non-null "drawn" gives "JOUE-LA OU GARDE-LA", even when mustDraw is also true.
            val (title, sub) = when (phase) {
                "roundOver", "matchOver" -> "MANCHE TERMINÉE" to ""
                "duel" -> "DUEL" to "dernier souffle"
                "heist" -> "BRAQUAGE" to "en cours…"
                "waiting", "dealing" -> "DISTRIBUTION" to ""
                "choosingColor" ->
                    if (turn) "CHOISIS UNE COULEUR" to "Touche l'une des quatre couleurs"
                    else nameOf(players, current) to "choisit une couleur…"
                else -> when {
                    !turn -> nameOf(players, current) to "réfléchit…"
                    !table.isNull("drawn") -> "JOUE-LA OU GARDE-LA" to "Tu viens de piocher une carte jouable"
                    mustDraw -> "PIOCHE" to "Aucune carte jouable"
                    else -> "À TOI" to "Même couleur ou même symbole"
                }
            }
            // On the player's turn the panel fills with the games colour, and its shadow pulses
            // between 5dp and 14dp as glow goes from 0 to 1.
            Column(
                Modifier.fillMaxWidth()
                    .shadow(if (turn) (5 + 9 * glow.value).dp else 0.dp, RoundedCornerShape(16.dp),
                        ambientColor = EB.games, spotColor = EB.games)
                    .background(if (turn) EB.games else Color.Black.copy(.32f), RoundedCornerShape(16.dp))
                    .border(1.dp, if (turn) Color.Transparent else Color.White.copy(.1f), RoundedCornerShape(16.dp))
                    .padding(12.dp, 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)) {
                FitText(title, displayStyle(13).copy(fontWeight = FontWeight.ExtraBold),
                    if (turn) EB.bg else Color.White)
                // Phases with an empty subtitle show only the title line.
                if (sub.isNotEmpty()) Text(sub, color = if (turn) EB.bg.copy(.75f) else EB.secondary,
                    maxLines = 2, style = bodyStyle(11))
            }
            // The stack warning appears only for a positive pending count; its wording depends on
            // whose turn it is.
            if (pending > 0) Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Default.LibraryAdd, null, Modifier.size(13.dp), tint = EB.danger)
                Text(if (turn) "+$pending : cumule ou pioche" else "Cumul : +$pending",
                    color = EB.danger, style = bodyStyle(12, FontWeight.ExtraBold))
            }
        }
    }

    // === HAND ===
    Row(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(handAreaH).padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Bottom) {
        // Own avatar with the turn timer ring.
        Column(
            Modifier.width(96.dp).padding(bottom = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The timer turns to the danger colour only on the player's own turn, when turnLeft is
            // 5.0 or less.
            val urgent = turn && turnLeft <= 5.0
            Box(Modifier.size(54.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize().padding(1.5.dp)) {
                    drawCircle(Color.White.copy(.1f), style = Stroke(3.dp.toPx()))
                    // The arc starts at the top (−90°) and sweeps in proportion to the time left.
                    // With turnLeft 15 and turnTotal 30 it covers 180°, and coerceIn keeps the
                    // sweep between 0° and 360°.
                    if (turn) drawArc(
                        if (urgent) EB.danger else EB.games, -90f,
                        360f * (turnLeft / turnTotal).toFloat().coerceIn(0f, 1f), false,
                        style = Stroke(3.dp.toPx(), cap = StrokeCap.Round))
                }
                Avatar(nameOf(players, mine), 44.dp)
            }
            Text(if (turn) "À toi" else "Toi", color = if (turn) EB.games else Color.White,
                style = bodyStyle(13, FontWeight.SemiBold))
            // Own score falls back to 0 when the seat entry or its "score" is missing.
            Text("${seats.getOrNull(mine)?.optInt("score") ?: 0} pts", color = EB.secondary, style = bodyStyle(12))
        }
        // The hand gets all width left between the avatar column and the call column, in its own
        // constraints scope.
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) { handRow(cardW) }
        // === CALLS ===
        Column(Modifier.width(132.dp).padding(bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The catch pill replaces ONE! when a catch is possible and the caller is someone
            // else. If "call" is absent, the comparison is null != mine, which is true, so the
            // catch pill still shows whenever catchable is set.
            if (catchable && table.optJSONObject("call")?.optInt("seat", -1) != mine) {
                UnoPill("Contre !", Icons.Default.BackHand, true, glow.value) { store.send("uno_catch") }
            } else {
                // ONE! glows only when a call is allowed, and it is clickable only when connected
                // as well.
                UnoPill("ONE !", null, canCall, if (canCall) glow.value else 0f, canCall && state.connected) {
                    Haptics.medium(view)
                    store.send("uno_call")
                }
            }
            // After drawing a card on the player's turn, Play and Keep replace the draw pill.
            if (!table.isNull("drawn") && turn) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f)) {
                        UnoPill("Jouer", null, true) {
                            // Play looks up the drawn card in the hand by id and sends it through
                            // playCard; if the id is not in the hand, the tap does nothing.
                            hand.firstOrNull { it.optString("id") == table.optString("drawn") }?.let { playCard(it) }
                        }
                    }
                    Box(Modifier.weight(1f)) {
                        UnoPill("Garder", null, false) { store.send("uno_keep") }
                    }
                }
            } else {
                // Otherwise the draw pill shows the stacked penalty in its label. It uses the same
                // enable rule and command as tapping the pile, and it is emphasised while mustDraw
                // holds.
                UnoPill(if (pending > 0) "Piocher +$pending" else "Piocher", Icons.Default.LibraryAdd, mustDraw, 0f,
                    turn && phase == "playing" && state.connected) {
                    Haptics.soft(view)
                    store.send("uno_draw")
                }
            }
        }
    }

    Box(Modifier.align(Alignment.TopStart).padding(start = 12.dp, top = 6.dp)) {
        GlassCircleButton(Icons.Default.Close, "Quitter la partie", onQuit)
    }
    Column(
        Modifier.align(Alignment.TopEnd).padding(top = 6.dp, end = 12.dp),
        horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        GlassCircleButton(Icons.Default.QuestionMark, "Règles", { showRules.value = true })
        // The Originals button is shown only when hasOriginals is set, and it is highlighted when
        // a heist or duel is available. The label prefers "Duel !" over "Braquage" when both are
        // allowed.
        if (hasOriginals) UnoOriginalsButton(
            canHeist || canBreath,
            if (canBreath) "Duel !" else if (canHeist) "Braquage" else "Originals",
            glow.value) {
            Haptics.selection(view)
            // The intro flag is cleared before the specials flag is set, so opening the specials
            // always starts without the intro.
            showIntro.value = false
            showSpecials.value = true
        }
        // The round counter appears only for matches with more than one round; missing "round" or
        // "rounds" fields read as 1.
        if (table.optInt("rounds", 1) > 1) Text(
            "Manche " + table.optInt("round", 1) + "/" + table.optInt("rounds", 1),
            Modifier.height(28.dp).glass(CircleShape).padding(horizontal = 10.dp).wrapContentHeight(),
            color = Color.White.copy(.85f), style = bodyStyle(12, FontWeight.SemiBold))
    }
}
