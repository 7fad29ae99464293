/*
 * Turns the latest online UNO snapshot into a playable table. It decides which cards may be
 * played, places the draw and discard piles, and animates what changed between two snapshots.
 * UnoMatch reads the table JSON and derives its flags from it. It remembers every effect state and
 * keeps a ticking clock. Each new table is compared with the previous one to start flights, bursts
 * and timed banners. All of this is passed to UnoTableScreen and UnoMatchBoxContent, which share
 * the state through the small read/write helpers below. A card play first starts a local throw
 * animation and then sends "uno_play". When the throw reports that it has landed, the throw
 * becomes a landing effect.
 */
package world.earthbet.android.ui

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import org.json.JSONObject
import world.earthbet.android.data.OnlineGames
import world.earthbet.android.data.OnlineState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.TransformOrigin
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.atan2
import kotlin.math.cos
import android.os.SystemClock
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material.icons.filled.Sync
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import world.earthbet.android.data.rows

// State accessors for the table screen, the play-validity check, table geometry helpers and the card-play action.

internal fun nameOf(players: List<JSONObject>, i: Int): String = players.getOrNull(i)?.optString("name") ?: ""

/**
 * Each helper reads or writes one Compose state holder. Callers share state by passing the holder
 * itself, and any composable that reads it through these helpers recomposes when it is written.
 */
private fun readSpecials(s: MutableState<Boolean>) = s.value
private fun writeSpecials(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun writeAttack(s: MutableState<String>, v: String) { s.value = v }
private fun readAttack(s: MutableState<String>) = s.value
private fun readShowRules(s: MutableState<Boolean>) = s.value
internal fun writeShowRules(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * Reads the clock that UnoMatch refreshes from SystemClock.elapsedRealtime every 250 ms.
 */
internal fun readNow(s: MutableLongState) = s.longValue
private fun writeNow(s: MutableLongState, v: Long) { s.longValue = v }
/**
 * The checks run in order: own turn and "playing" phase, then the drawn-card lock, then the
 * pending stack, then colour or face. With pending 0 and colorIndex 1, a card with c = 1 passes, a
 * card with no "c" (a wild) passes, and a "7" on a top "7" passes on its face. With pending 2,
 * only a "draw2" or "wild4" passes.
 */
internal fun playable(turn: Boolean, phase: String, table: JSONObject, pending: Int, colorIndex: Int, top: JSONObject?, card: JSONObject): Boolean {
    if (!turn || phase != "playing") return false
    // Once a card has been drawn this turn, only that card may be played.
    if (!table.isNull("drawn") && table.optString("drawn") != card.optString("id")) return false
    // The face is a string: a number such as "7" or an action name, compared as text with the top
    // card's face.
    val f = card.optString("f")
    // With a pending draw stack only another draw card can be played on top of it.
    return if (pending > 0) f == "draw2" || f == "wild4"
    else card.isNull("c") || card.optInt("c") == colorIndex || f == top?.optString("f")
}
/**
 * Reads the glow pulse, which runs 0 to 1 and back every 900 ms.
 */
internal fun readGlow(s: State<Float>) = s.value
internal fun readShowSpecials(s: MutableState<Boolean>) = s.value
internal fun writeShowSpecials(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun readShowIntro(s: MutableState<Boolean>) = s.value
internal fun writeShowIntro(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readIntroShown(s: MutableState<Boolean>) = s.value
private fun writeIntroShown(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * The nullable effect holders are null when nothing is shown. UnoMatch's clear() sets one back to
 * null after its delay, but only if it still holds the value that the delay was started for.
 */
internal fun readBurst(s: MutableState<UnoBurst?>) = s.value
private fun writeBurst(s: MutableState<UnoBurst?>, v: UnoBurst?) { s.value = v }
internal fun readPenalty(s: MutableState<UnoPenalty?>) = s.value
private fun writePenalty(s: MutableState<UnoPenalty?>, v: UnoPenalty?) { s.value = v }
internal fun readOneFx(s: MutableState<Pair<Int,Int>?>) = s.value
private fun writeOneFx(s: MutableState<Pair<Int,Int>?>, v: Pair<Int,Int>?) { s.value = v }
internal fun readVerdict(s: MutableState<UnoVerdict?>) = s.value
private fun writeVerdict(s: MutableState<UnoVerdict?>, v: UnoVerdict?) { s.value = v }
internal fun readDuel(s: MutableState<UnoDuel?>) = s.value
private fun writeDuel(s: MutableState<UnoDuel?>, v: UnoDuel?) { s.value = v }
/**
 * The counter only ever goes up. It is bumped before each burst, flight, throw, landing or ONE
 * call is created, so each effect gets its own id.
 */
internal fun readFxId(s: MutableIntState) = s.intValue
internal fun writeFxId(s: MutableIntState, v: Int) { s.intValue = v }
/**
 * Origin and table size are in root pixels, written from onGloballyPositioned in UnoMatch; both
 * stay zero until the first layout.
 */
internal fun readOrigin(s: MutableState<Offset>) = s.value
private fun writeOrigin(s: MutableState<Offset>, v: Offset) { s.value = v }
internal fun readTableSize(s: MutableState<Size>) = s.value
private fun writeTableSize(s: MutableState<Size>, v: Size) { s.value = v }
/**
 * A throw in flight blocks a second one in playCard. Setting throwLanded to true makes UnoMatch
 * clear the throw and start a landing.
 */
internal fun readThrowing(s: MutableState<UnoThrow?>) = s.value
private fun writeThrowing(s: MutableState<UnoThrow?>, v: UnoThrow?) { s.value = v }
private fun readThrowLanded(s: MutableState<Boolean>) = s.value
internal fun writeThrowLanded(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * A landing pairs a fresh effect id with the colour of the card that landed.
 */
internal fun readLanding(s: MutableState<Pair<Int,Color>?>) = s.value
internal fun writeLanding(s: MutableState<Pair<Int,Color>?>, v: Pair<Int,Color>?) { s.value = v }
internal fun readPickerSeat(s: MutableState<Int?>) = s.value
internal fun writePickerSeat(s: MutableState<Int?>, v: Int?) { s.value = v }
internal fun readReactionReadyAt(s: MutableLongState) = s.longValue
internal fun writeReactionReadyAt(s: MutableLongState, v: Long) { s.longValue = v }
/**
 * Gives the pile card width in dp, as the smaller of 74 and 19% of the table height in dp, times
 * 1.06. For example, a height of 1000 px at density 2.5 gives 400 dp × 0.19 = 76, so 74 is kept
 * and the result is 78.44.
 */
private fun pileWidth(density: Float, tableSize: MutableState<Size>) = minOf(74f, readTableSize(tableSize).height / density * 0.19f) * 1.06f
/**
 * Gives the discard centre in pixels: the horizontal middle, 52% of the way down. A 1080×2000 px
 * table gives (540, 1040).
 */
internal fun discardCenter(tableSize: MutableState<Size>) = (readTableSize(tableSize).width / 2.0f to readTableSize(tableSize).height * 0.52f).let { Offset(it.first, it.second) }
/**
 * Places the draw pile to the left of the discard by the pile width plus 34 dp, converted to
 * pixels. At density 2.5 with a pile of 78.44, that is 112.44 × 2.5 ≈ 281 px to the left.
 */
private fun drawCenter(density: Float, tableSize: MutableState<Size>) = discardCenter(tableSize) - Offset((pileWidth(density, tableSize) + 34f) * density, 0f)
/**
 * The throw animation starts only when this card's hand position is known and no throw is already
 * in flight. The play is sent every time either way. getString throws a JSONException if the card
 * has no "id".
 */
internal fun playCard(view: View, handPos: SnapshotStateMap<String, Triple<Offset, Float, Float>>, store: OnlineGames, throwing: MutableState<UnoThrow?>, fxId: MutableIntState, throwLanded: MutableState<Boolean>, c: JSONObject) {
    Haptics.soft(view)
    handPos[c.optString("id")]?.let { pos -> if (readThrowing(throwing) == null) { writeFxId(fxId, readFxId(fxId) + 1); writeThrowing(throwing, UnoThrow(readFxId(fxId), c, pos.first, pos.second, pos.third)); writeThrowLanded(throwLanded, false) } }
    store.send("uno_play", JSONObject().put("cardId", c.getString("id")))
}

/**
 * Index i here matches the colour index "c" used by cards and the table's "color" field;
 * colorNames and the picker's deep list follow the same order.
 */
internal val cardColors = listOf(Color(0xFFFF7A59), Color(0xFF3FC4A6), Color(0xFF8F7CFF), Color(0xFFE8B54F))
internal val colorNames = listOf("Corail", "Jade", "Violet", "Or")

/** Choix d'une couleur de carte. */
@Composable
internal fun UnoColorPicker(onPick: (Int) -> Unit) {
    // Each entry is the darker end of the gradient for the cardColors entry at the same index.
    val deep = listOf(Color(0xFFA8371F), Color(0xFF0F6B57), Color(0xFF3F2FB0), Color(0xFF94621A))
    // The dimmed backdrop swallows taps so nothing underneath reacts.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).pressable(onClick = {}),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .glass(RoundedCornerShape(30.dp))
                .padding(horizontal = 34.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Choisis une couleur", style = displayStyle(22))
            Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
                // onPick receives the index 0 to 3 from cardColors, not a Color.
                cardColors.forEachIndexed { i, c ->
                    Column(
                        Modifier
                            .pressable(onClick = { onPick(i) })
                            .semantics { contentDescription = "Couleur ${colorNames[i]}" },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The swatch glows in its own colour through the shadow and fades to the
                        // deeper shade across the gradient.
                        Box(
                            Modifier
                                .size(66.dp)
                                .shadow(14.dp, CircleShape, ambientColor = c, spotColor = c)
                                .background(Brush.linearGradient(listOf(c, deep[i])), CircleShape)
                                .border(1.dp, Color.White.copy(alpha = 0.3f), CircleShape)
                        )
                        Text(colorNames[i], style = bodyStyle(14, FontWeight.SemiBold))
                    }
                }
            }
        }
    }
}

// Pill-shaped button with an optional leading icon: filled with the games colour
// when prominent, glass otherwise.
@Composable
internal fun UnoPill(
    title: String,
    icon: ImageVector?,
    prominent: Boolean,
    pulsing: Float = 0f,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val shape = CircleShape
    // Both branches give a modifier that is applied after the scale layer, so the fill and shadow
    // are scaled along with the content.
    val bg = if (prominent) {
        // The shadow's elevation grows with the pulse.
        Modifier
            .shadow((4 + 10 * pulsing).dp, shape, ambientColor = EB.games, spotColor = EB.games)
            .background(EB.games, shape)
    } else {
        Modifier.glass(shape)
    }
    // The pressable comes after the alpha, so a disabled pill is dimmed to 45% and also ignores
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 42.dp)
            // Scale up slightly while pulsing.
            .graphicsLayer { val sc = 1f + 0.05f * pulsing; scaleX = sc; scaleY = sc }
            .alpha(if (enabled) 1f else 0.45f)
            .then(bg)
            .pressable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(13.dp),
                tint = if (prominent) EB.bg else Color.White)
        }
        // The label and icon are dark on the filled pill and white on the glass one, so they stay
        // readable on both.
        FitText(title, displayStyle(13).copy(fontWeight = FontWeight.ExtraBold),
            if (prominent) EB.bg else Color.White)
    }
}

// One opponent's seat: a stack of face-down
// cards, the player's avatar and name, the status line and any penalty badge.
@Composable
internal fun OpponentSeat(
    name: String,
    seat: JSONObject,
    active: Boolean,
    catchable: Boolean,
    doubted: Boolean,
    penalty: UnoPenalty? = null,
) {
    // At most seven card backs are drawn, so a large hand still fits in the 120 dp fan.
    val count = seat.optInt("count")
    val shown = min(count, 7)
    val shake = remember { Animatable(0f) }
    // Keyed on the penalty id, so each new penalty restarts the shake from 0. A null penalty
    // leaves the shake where it ended.
    LaunchedEffect(penalty?.id) {
        if (penalty == null) return@LaunchedEffect
        shake.snapTo(0f)
        shake.animateTo(1f, tween(450, easing = LinearEasing))
    }
    Box(contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                .graphicsLayer {
                    // Four full sine cycles over the 450 ms, damped linearly to zero. At shake
                    // 0.0625 the offset is 9 dp × sin(π/2) × 0.9375 ≈ 8.4 dp.
                    translationX = 9.dp.toPx() * sin(shake.value * PI.toFloat() * 8f) * (1f - shake.value)
                }
                .background(EB.games.copy(alpha = if (active) 0.09f else 0f), RoundedCornerShape(20.dp))
                .border(1.dp, EB.games.copy(alpha = if (active) 0.5f else 0f), RoundedCornerShape(20.dp))
                .padding(horizontal = 12.dp, vertical = 7.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(Modifier.height(52.dp).width(120.dp), contentAlignment = Alignment.BottomCenter) {
                for (i in 0 until shown) {
                    // f is the card's distance from the fan's centre. With 5 cards it runs −2 to
                    // 2. Card f = −2 sits 22 dp left, drops 3.2 dp and tilts −13° about its bottom
                    // centre.
                    val f = i - (shown - 1) / 2f
                    PlayingCard(
                        value = "", tint = null, width = 32.dp, secret = true,
                        modifier = Modifier
                            .offset((11 * f).dp, (abs(f) * 1.6f).dp)
                            .graphicsLayer {
                                rotationZ = 6.5f * f
                                transformOrigin = TransformOrigin(0.5f, 1f)
                            },
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                Box(contentAlignment = Alignment.TopStart) {
                    Box(
                        Modifier
                            .border(2.dp, if (active) EB.games else Color.Transparent, CircleShape)
                            .padding(3.dp),
                        contentAlignment = Alignment.TopStart,
                    ) { Avatar(name, 38.dp) }
                    // The badge appears only at one card. It is red when the ONE call can be
                    // caught and shows "1" once the seat has announced, otherwise "!".
                    if (count == 1) {
                        Box(
                            Modifier.align(Alignment.TopEnd).offset(5.dp, (-5).dp).size(18.dp)
                                .background(if (catchable) EB.danger else EB.games, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                if (seat.optBoolean("saidLast")) "1" else "!",
                                color = EB.bg, style = bodyStyle(11, FontWeight.ExtraBold),
                            )
                        }
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(name, maxLines = 1, style = bodyStyle(14, FontWeight.SemiBold))
                    Text(
                        when {
                            doubted -> "bluff ?"
                            active -> "joue…"
                            else -> "$count carte${if (count > 1) "s" else ""}"
                        },
                        color = when { doubted -> EB.danger; active -> EB.games; else -> EB.secondary },
                        style = bodyStyle(12, if (doubted) FontWeight.ExtraBold else FontWeight.Normal),
                    )
                }
            }
        }
        // The penalty badge is drawn after the seat in the Box, so it sits above it near the top.
        if (penalty != null) {
            UnoPenaltyBadge(penalty, Modifier.offset(y = (-6).dp))
        }
    }
}

// Slowly spinning ring of chevrons; mirrored horizontally when the play direction is reversed.
@Composable
internal fun DirectionRing(direction: Int, modifier: Modifier) {
    // The spin makes one full turn every 20944 ms, about 21 seconds.
    val transition = rememberInfiniteTransition(label = "direction")
    val spin by transition.animateFloat(
        initialValue = 0f,
        targetValue = 2f * PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(20944, easing = LinearEasing)),
        label = "spin",
    )
    // Going from 1 to −1 passes through 0, so the ring flattens and then mirrors instead of
    // jumping.
    val sign by animateFloatAsState(
        targetValue = if (direction < 0) -1f else 1f,
        animationSpec = tween(600),
        label = "flip",
    )

    Canvas(
        modifier = modifier.graphicsLayer { scaleX = sign }
    ) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val arrow = Color.White.copy(alpha = 0.22f)

        // With no size given, the oval fills the canvas, giving an ellipse with radii cx and cy
        // that the chevrons follow.
        drawOval(
            color = Color.White.copy(alpha = 0.06f),
            style = Stroke(width = 1.dp.toPx()),
        )

        // Four chevrons a quarter turn apart ride the ellipse at (cx + cx·cos a, cy + cy·sin a).
        repeat(4) { i ->
            val a = spin + i * (PI.toFloat() / 2f)
            val ax = cx + cos(a) * cx
            val ay = cy + sin(a) * cy
            // Angle of the ellipse tangent at this point, so each chevron points along the ring.
            val tangent = atan2(cos(a) * cy, -cx * sin(a))
            val spread = 5.dp.toPx()
            withTransform({ rotate(degrees = Math.toDegrees(tangent.toDouble()).toFloat(), pivot = Offset(ax, ay)) }) {
                // The two strokes form a ">" whose tip is at (ax + spread/2, ay), so after the
                // rotation the tip leads along the tangent.
                drawLine(
                    arrow,
                    Offset(ax - spread / 2f, ay - spread),
                    Offset(ax + spread / 2f, ay),
                    strokeWidth = 2.dp.toPx(),
                    cap = StrokeCap.Round,
                )
                drawLine(
                    arrow,
                    Offset(ax + spread / 2f, ay),
                    Offset(ax - spread / 2f, ay + spread),
                    strokeWidth = 2.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

// The UNO match: derives the table from the last `state` (among its fields: me, current, color,
// pending, discard, call, turnLeft/turnTotal in s, bluffWindow {seat, left, total}, rules, heists and breaths used,
// and the effects duel, verdict and penalty, each with its id), holds the effects' states and draws the board.
@Composable
fun UnoMatch(state: OnlineState, store: OnlineGames, onQuit: () -> Unit) {
    // The whole screen is rebuilt from the JSON on each snapshot; only the remembered holders
    // below survive between snapshots.
    val table = state.table
    val seats = table.rows("seats"); val hand = table.rows("hand"); val discard = table.rows("discard")
    val players = state.match?.rows("players") ?: emptyList()
    // A missing "me" leaves mine at −1, so turn, canCall and the one-card targets are all derived
    // with no own seat.
    val mine = table.optInt("me", -1); val current = table.optInt("current", -1)
    val phase = table.optString("phase"); val turn = mine >= 0 && current == mine
    // top is null while the discard is empty. A missing colour gives −1, which makes playColor
    // white.
    val top = discard.lastOrNull(); val colorIndex = table.optInt("color", -1); val pending = table.optInt("pending")
    val playColor = cardColors.getOrNull(colorIndex) ?: Color.White
    val rules = table.optJSONArray("rules")?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()
    // call is −1 when there is no call object. canCall and catchable are then both false, and
    // otherwise exactly one of them is true.
    val call = table.optJSONObject("call")?.optInt("seat", -1) ?: -1
    val canCall = call >= 0 && call == mine; val catchable = call >= 0 && call != mine
    // none() is true on an empty list, so an empty hand on my turn also counts as having to draw.
    val mustDraw = turn && phase == "playing" && table.isNull("drawn") && hand.none { playable(turn, phase, table, pending, colorIndex, top, it) }
    // The server's countdowns are counted from when the snapshot was received. With turnLeft 12
    // and since 3.5, the screen shows 8.5 seconds left.
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val since = (readNow(now) - state.receivedAt) / 1000.0
    val bluffWindow = table.optJSONObject("bluffWindow")
    // With left 4, since 1 and total 6, the fraction is 0.5. A missing total counts as 1.0, and
    // the result is clamped to 0 to 1, so an expired window gives 0.
    val bluffFraction = bluffWindow?.let { ((it.optDouble("left") - since) / it.optDouble("total", 1.0)).toFloat().coerceIn(0f, 1f) } ?: 0f
    // The seat that opened the bluff window cannot accuse, and no one can once the fraction
    // reaches 0.
    val canAccuse = bluffWindow != null && bluffWindow.optInt("seat") != mine && bluffFraction > 0f
    // An Originals move is open on my own turn before drawing, while its per-match limit (0: none) is not reached.
    val free = turn && phase == "playing" && table.isNull("drawn")
    // The open state is derived fresh on each recomposition. With a limit of 2, one heist used
    // keeps it open and two close it.
    fun open(id: String, used: String) = free && UnoRules.isOn(rules, id) && UnoRules.limit(id, rules).let { it == 0 || table.optInt(used) < it }
    // Breath can only target other seats holding exactly one card.
    val breathTargets = seats.indices.filter { it != mine && seats[it].optInt("count") == 1 }
    // Duel cards are number cards, meaning their face parses as an integer.
    val duelCards = hand.filter { it.optString("f").toIntOrNull() != null }
    val canHeist = open("heist", "heists")
    val canBreath = open("breath", "breaths") && breathTargets.isNotEmpty() && duelCards.isNotEmpty()
    val hasOriginals = UnoRules.all.any { UnoRules.isOn(rules, it.id) }

    val view = LocalView.current; val density = LocalDensity.current.density; val scope = rememberCoroutineScope()
    // Maps a seat index to its root position. A seat with no entry yet gets no flight from or to
    // it.
    val seatPos = remember { mutableStateMapOf<Int, Offset>() }
    // Keyed by card id; playCard reads the entry for the card being thrown.
    val handPos = remember { mutableStateMapOf<String, Triple<Offset, Float, Float>>() }
    val origin = remember { mutableStateOf(Offset.Zero) }; val tableSize = remember { mutableStateOf(Size.Zero) }
    val pickerSeat = remember { mutableStateOf<Int?>(null) }; val penalty = remember { mutableStateOf<UnoPenalty?>(null) }
    val burst = remember { mutableStateOf<UnoBurst?>(null) }; val oneFx = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val verdict = remember { mutableStateOf<UnoVerdict?>(null) }; val duel = remember { mutableStateOf<UnoDuel?>(null) }
    val throwing = remember { mutableStateOf<UnoThrow?>(null) }; val throwLanded = remember { mutableStateOf(false) }
    val landing = remember { mutableStateOf<Pair<Int, Color>?>(null) }; val fxId = remember { mutableIntStateOf(0) }
    val reactionReadyAt = remember { mutableLongStateOf(0L) }; val showRules = remember { mutableStateOf(false) }
    val showIntro = remember { mutableStateOf(false) }; val introShown = remember { mutableStateOf(false) }
    val showSpecials = remember { mutableStateOf(false) }
    val flights = remember { mutableStateListOf<UnoFlight>() }; val liveReactions = remember { mutableStateListOf<UnoSeatReaction>() }
    val glow = rememberInfiniteTransition(label = "glow").animateFloat(0f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "glow")
    // last holds the previous table for the diff. seen keeps every reaction id already shown, so
    // each reaction plays once.
    val last = remember { mutableStateOf(table) }; val seen = remember { mutableSetOf<String>() }
    // Bumps the shared counter and returns the new value as the next effect's id.
    fun fx(): Int { writeFxId(fxId, readFxId(fxId) + 1); return readFxId(fxId) }
    // If penalty A is shown at 0 ms and penalty B at 1000 ms, A's clear at 1800 ms finds B and
    // leaves it alone.
    fun <T> clear(s: MutableState<T?>, v: T, ms: Long) = scope.launch { delay(ms); if (s.value == v) s.value = null }

    // Refreshes the clock four times a second for as long as UnoMatch stays composed, so
    // countdowns keep moving between snapshots.
    LaunchedEffect(Unit) { while (true) { writeNow(now, SystemClock.elapsedRealtime()); delay(250) } }
    // The intro opens once per composition, the first time any Originals rule is on.
    LaunchedEffect(hasOriginals) { if (hasOriginals && !readIntroShown(introShown)) { writeIntroShown(introShown, true); writeShowIntro(showIntro, true) } }
    // Runs when throwLanded changes. Only a change to true with a throw still set makes a landing,
    // tinted with the card's colour or, for a colourless card, the colour in play.
    LaunchedEffect(readThrowLanded(throwLanded)) {
        val t = readThrowing(throwing)
        if (readThrowLanded(throwLanded) && t != null) { writeThrowing(throwing, null); writeLanding(landing, fx() to (cardColors.getOrNull(t.card.optInt("c", -1)) ?: playColor)) }
    }
    // seen.add returns true only the first time an id is seen, so a reaction repeated in later
    // snapshots is skipped. Each new reaction expires on its own coroutine.
    LaunchedEffect(state.reactions) {
        state.reactions.filter { seen.add(it.optString("id")) }.forEach { r ->
            val item = UnoSeatReaction(r.optString("id"), r.optInt("from"), r.optInt("to", -1).takeIf { it >= 0 }, r.optString("reaction"))
            liveReactions += item
            scope.launch { unoReactionExpiry(item, liveReactions) }
        }
    }
    // Each new snapshot against the one before: plays and draws fly, action cards burst, and a new penalty, verdict,
    // duel (by id) or ONE call shows for a while.
    LaunchedEffect(table) {
        // last starts as the first table, so the first run compares the table with itself and
        // starts no effects.
        val old = last.value; last.value = table
        val oldSeats = old.rows("seats"); val oldTop = old.rows("discard").lastOrNull()?.optString("id")
        val pile = pileWidth(density, tableSize).dp
        // Returns the object only when its id differs from the previous snapshot's. An object that
        // was absent before counts as new.
        fun fresh(k: String) = table.optJSONObject(k)?.takeIf { it.optInt("id") != old.optJSONObject(k)?.optInt("id") }
        // Both snapshots need a top card, and a different top id means a card was played.
        if (top != null && oldTop != null && top.optString("id") != oldTop) {
            val tint = cardColors.getOrNull(top.optInt("c", -1))
            when (top.optString("f")) { "skip" -> "PASSE" to Icons.Default.Block; "reverse" -> "INVERSE" to Icons.Default.Sync
                "draw2" -> "+2" to Icons.Default.LibraryAdd; "wild4" -> "+4" to Icons.Default.LibraryAdd; else -> null }
                ?.let { (text, icon) -> UnoBurst(fx(), text, icon, tint).also { writeBurst(burst, it); clear(burst, it, 1300) } }
            // The player is whoever was current in the old snapshot. My own plays are left to the
            // hand throw and get no flight here.
            val by = old.optInt("current", -1)
            if (by != mine) seatPos[by]?.let { flights += UnoFlight(fx(), it, discardCenter(tableSize), -12f, 0f, 32.dp, pile, top, false, 0, tint ?: playColor) }
        }
        // Cards flying to me land at the bottom centre, 70 dp above the bottom edge. A seat whose
        // position is not known yet is skipped.
        seats.forEachIndexed { i, s ->
            val to = if (i == mine) Offset(tableSize.value.width / 2, tableSize.value.height - 70 * density) else seatPos[i] ?: return@forEachIndexed
            // The flight count is the rise in card count, capped at 4, so 3 to 7 cards and 3 to 9
            // cards both give 4 flights. A seat missing from the old table is compared with 99,
            // which gives no flights. For my seat, flight k shows the k-th card from the end of
            // the hand, and other seats get face-down cards.
            repeat(minOf(4, s.optInt("count") - (oldSeats.getOrNull(i)?.optInt("count") ?: 99))) { k ->
                flights += UnoFlight(fx(), drawCenter(density, tableSize), to, 0f, 0f, pile, if (i == mine) pile else 32.dp,
                    if (i == mine) hand.getOrNull(hand.size - 1 - k) else null, i != mine, k * 90, null)
            }
            // The ONE effect starts only when saidLast changes from false to true. An absent old
            // seat gives null, not false, so no effect starts.
            if (s.optBoolean("saidLast") && oldSeats.getOrNull(i)?.optBoolean("saidLast") == false)
                (fx() to i).also { writeOneFx(oneFx, it); clear(oneFx, it, 1800) }
        }
        // Penalties stay for 1800 ms, while verdicts and duels stay for 3200 ms.
        fresh("penalty")?.let { p -> UnoPenalty(p.optInt("id"), p.optInt("seat"), p.optInt("count"), p.optString("reason")).also { writePenalty(penalty, it); clear(penalty, it, 1800) } }
        fresh("verdict")?.let { v ->
            UnoVerdict(v.optInt("id"), v.optInt("accuser"), v.optInt("accused"), v.optBoolean("right"), v.optJSONObject("proof"),
                v.optJSONObject("top"), v.optInt("color"), v.optInt("loser"), v.optInt("count")).also { writeVerdict(verdict, it); clear(verdict, it, 3200) }
        }
        // getJSONObject throws if a new duel lacks "attack" or "defense"; the other fields use
        // defaults.
        fresh("duel")?.let { d ->
            UnoDuel(d.optInt("id"), d.optInt("by"), d.optInt("seat"), d.getJSONObject("attack"), d.getJSONObject("defense"),
                d.optBoolean("defenderWins")).also { writeDuel(duel, it); clear(duel, it, 3200) }
        }
    }

    // Records the table's root position and pixel size, which the geometry helpers and flights
    // use.
    BoxWithConstraints(Modifier.fillMaxSize().onGloballyPositioned { writeOrigin(origin, it.positionInRoot()); writeTableSize(tableSize, it.size.toSize()) }) {
        // The remaining turn time is turnLeft minus the time since the snapshot arrived. The
        // card-play lambda passes the throw state that playCard needs.
        UnoTableScreen(table, seats, mine, view, players, seatPos, origin, pickerSeat, current, phase, catchable, canAccuse, bluffWindow,
            penalty, turn, state, store, mustDraw, glow, top, playColor, discard, pending, colorIndex,
            table.optDouble("turnLeft", 0.0) - since, table.optDouble("turnTotal", 1.0), hand, canCall, onQuit, hasOriginals, canHeist,
            canBreath, showRules, showIntro, showSpecials, ::nameOf, { playCard(view, handPos, store, throwing, fxId, throwLanded, it) }) { w ->
            UnoMatchHand(hand, w, state, view, store, turn, phase, table, pending, colorIndex, top ?: JSONObject(), handPos, origin, throwing, fxId, throwLanded)
        }
        // UnoMatchBoxContent returns a lambda that is invoked here with this BoxWithConstraints
        // scope. It is drawn after the table screen, so it sits above it.
        UnoMatchBoxContent(players, canAccuse, bluffWindow, bluffFraction, store, flights, liveReactions, mine, density, turn, phase, table,
            state, seats, rules, hand, canHeist, canBreath, breathTargets, duelCards, landing, fxId, throwing, tableSize, throwLanded, seatPos,
            pickerSeat, view, reactionReadyAt, oneFx, burst, penalty, now, duel, verdict, showIntro, showSpecials)(this)
        // The rules sheet is composed last, so it covers everything else in the box.
        if (readShowRules(showRules)) UnoRulesSheet(rules) { writeShowRules(showRules, false) }
    }
}

/** The rules of the game and of each Originals, those of this room marked. */
@Composable
private fun UnoRulesSheet(rules: List<String>, onClose: () -> Unit) {
    // The scrim's onClose is the same callback as the close pill's.
    Scrim(onClose) {
        // The column is at most 90% of the height and scrolls, so the long list of rules stays
        // reachable.
        Column(Modifier.width(480.dp).fillMaxHeight(0.9f).card().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Règles", style = displayStyle(22))
            Text("Pose une carte de la couleur en jeu ou du même symbole, sinon pioche. Passe saute le joueur suivant, Inverse " +
                "change le sens, +2 et +4 font piocher le suivant ; les jokers choisissent la couleur. À une carte, annonce " +
                "« ONE ! » avant qu'un adversaire ne te contre (+2). Le premier à vider sa main gagne la manche et les points " +
                "des cartes restantes.", color = EB.secondary, style = bodyStyle(14))
            (UnoRules.all + UnoRules.stack).forEach { UnoRuleRow(it, rules, true) }
            // The close pill is prominent, so it is filled in the games colour.
            UnoPill("Fermer", null, true, onClick = onClose)
        }
    }
}
