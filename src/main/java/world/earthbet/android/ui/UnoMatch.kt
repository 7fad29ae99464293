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

// State accessors for the table screen, the play-validity check, table geometry helpers and the card-play action.

internal fun nameOf(players: List<JSONObject>, i: Int): String = players.getOrNull(i)?.optString("name") ?: ""

private fun readSpecials(s: MutableState<Boolean>) = s.value
private fun writeSpecials(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun writeAttack(s: MutableState<String>, v: String) { s.value = v }
private fun readAttack(s: MutableState<String>) = s.value
private fun readShowRules(s: MutableState<Boolean>) = s.value
internal fun writeShowRules(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun readNow(s: MutableLongState) = s.longValue
private fun writeNow(s: MutableLongState, v: Long) { s.longValue = v }
internal fun playable(turn: Boolean, phase: String, table: JSONObject, pending: Int, colorIndex: Int, top: JSONObject?, card: JSONObject): Boolean {
    if (!turn || phase != "playing") return false
    // Once a card has been drawn this turn, only that card may be played.
    if (!table.isNull("drawn") && table.optString("drawn") != card.optString("id")) return false
    val f = card.optString("f")
    // With a pending draw stack only another draw card can be played on top of it.
    return if (pending > 0) f == "draw2" || f == "wild4"
    else card.isNull("c") || card.optInt("c") == colorIndex || f == top?.optString("f")
}
internal fun readGlow(s: State<Float>) = s.value
internal fun readShowSpecials(s: MutableState<Boolean>) = s.value
internal fun writeShowSpecials(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun readShowIntro(s: MutableState<Boolean>) = s.value
internal fun writeShowIntro(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readIntroShown(s: MutableState<Boolean>) = s.value
private fun writeIntroShown(s: MutableState<Boolean>, v: Boolean) { s.value = v }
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
internal fun readFxId(s: MutableIntState) = s.intValue
internal fun writeFxId(s: MutableIntState, v: Int) { s.intValue = v }
internal fun readOrigin(s: MutableState<Offset>) = s.value
private fun writeOrigin(s: MutableState<Offset>, v: Offset) { s.value = v }
internal fun readTableSize(s: MutableState<Size>) = s.value
private fun writeTableSize(s: MutableState<Size>, v: Size) { s.value = v }
internal fun readThrowing(s: MutableState<UnoThrow?>) = s.value
private fun writeThrowing(s: MutableState<UnoThrow?>, v: UnoThrow?) { s.value = v }
private fun readThrowLanded(s: MutableState<Boolean>) = s.value
internal fun writeThrowLanded(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun readLanding(s: MutableState<Pair<Int,Color>?>) = s.value
internal fun writeLanding(s: MutableState<Pair<Int,Color>?>, v: Pair<Int,Color>?) { s.value = v }
internal fun readPickerSeat(s: MutableState<Int?>) = s.value
internal fun writePickerSeat(s: MutableState<Int?>, v: Int?) { s.value = v }
internal fun readReactionReadyAt(s: MutableLongState) = s.longValue
internal fun writeReactionReadyAt(s: MutableLongState, v: Long) { s.longValue = v }
/**
 * Width in dp, capped at 74 before the 1.06 factor. Example: height 800 px at density 2 is 400 dp,
 * 400 × 0.19 = 76 is capped to 74, so width is 78.44.
 */
private fun pileWidth(density: Float, tableSize: MutableState<Size>) = ((minOf(74f, readTableSize(tableSize).height / density * 0.19f)) * 1.06f)
/**
 * Horizontal middle, 52% down the table. Example: a 1000×800 table gives (500, 416).
 */
internal fun discardCenter(tableSize: MutableState<Size>) = (readTableSize(tableSize).width / 2.0f to readTableSize(tableSize).height * 0.52f).let { androidx.compose.ui.geometry.Offset(it.first, it.second) }
/**
 * The draw pile sits left of the discard by pile width plus 34 dp, converted to pixels. Example:
 * (78.44 + 34) × 2 = 224.88 px.
 */
private fun drawCenter(density: Float, tableSize: MutableState<Size>) = (discardCenter(tableSize) - androidx.compose.ui.geometry.Offset(((pileWidth(density, tableSize) + 34f)) * density, (0f)))
internal fun playCard(view: View, handPos: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Triple<androidx.compose.ui.geometry.Offset, Float, Float>>, store: OnlineGames, throwing: MutableState<UnoThrow?>, fxId: MutableIntState, throwLanded: MutableState<Boolean>, c: JSONObject) {
    Haptics.soft(view)
    // A throw animation starts only when this card's hand position is known and no other throw is
    // in flight; the effect id is bumped first so each throw gets a fresh id, and the landed flag
    // is reset for it.
    handPos[c.optString("id")]?.let { pos -> if (readThrowing(throwing) == null) { writeFxId(fxId, readFxId(fxId) + 1); writeThrowing(throwing, UnoThrow(readFxId(fxId), c, pos.first, pos.second, pos.third)); writeThrowLanded(throwLanded, false) } }
    // The play is sent whether or not an animation started.
    store.send("uno_play", JSONObject().put("cardId", c.getString("id")))
}
