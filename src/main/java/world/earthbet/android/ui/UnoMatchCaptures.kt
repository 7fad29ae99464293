/*
 * Bundles one match's values and Compose state handles into a single object, from the table and
 * hand JSON to mutable flags for dialogs, throws and penalties, so a composable lambda can read
 * them together. Its companion holds two stateless helpers. One stores a seat's centre in the
 * shared seat-position map, measured from the stored origin. The other sets a seat's accessibility
 * label.
 */
package world.earthbet.android.ui

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import org.json.JSONObject
import world.earthbet.android.data.OnlineGames
import world.earthbet.android.data.OnlineState

/** The state of the match that one of UnoMatch's composable lambdas captures. */
private class UnoMatchCaptures(
    val table: JSONObject,
    val seats: List<JSONObject>,
    val mine: Int,
    val view: View,
    val players: List<JSONObject>,
    val seatPos: SnapshotStateMap<Int, Offset>,
    val origin: MutableState<Offset>,
    val pickerSeat: MutableState<Int>,
    val current: Int,
    val phase: String,
    val catchable: Boolean,
    val canAccuse: Boolean,
    val bluffWindow: JSONObject,
    val penalty: MutableState<UnoPenalty>,
    val turn: Boolean,
    val state: OnlineState,
    val store: OnlineGames,
    val mustDraw: Boolean,
    val glow: State<Float>,
    val top: JSONObject,
    val playColor: Long,
    val discard: List<JSONObject>,
    val pending: Int,
    val colorIndex: Int,
    val turnLeft: Double,
    val turnTotal: Double,
    val hand: List<JSONObject>,
    val handPos: SnapshotStateMap<String, Triple<Offset, Float, Float>>,
    val throwing: MutableState<UnoThrow>,
    val fxId: MutableIntState,
    val throwLanded: MutableState<Boolean>,
    val canCall: Boolean,
    val onQuit: () -> Unit,
    val hasOriginals: Boolean,
    val canHeist: Boolean,
    val canBreath: Boolean,
    val showRules: MutableState<Boolean>,
    val showIntro: MutableState<Boolean>,
    val showSpecials: MutableState<Boolean>
) {
    /**
     * Both helpers keep no state of their own and write only into the map or semantics receiver
     * they are given.
     */
    companion object {

        /** Record one seat's centre, relative to the origin, into the ring's position map. */
        private fun recordSeatCenter(
            seatPos: SnapshotStateMap<Int, Offset>,
            s: Int,
            originPx: MutableState<Offset>,
            c: LayoutCoordinates
        ) {
            // This is the layout's top-left corner in root coordinates, not its centre.
            val o = c.positionInRoot()
            // Subtracting the origin and adding half the size gives the centre relative to the
            // origin. For example, root (300,500), origin (100,200) and size 80×120 give
            // (240,360). A later call for the same seat overwrites its entry.
            seatPos[s] = Offset(o.x - originPx.value.x + c.size.width / 2f, o.y - originPx.value.y + c.size.height / 2f)
        }

        /** Labels a seat's reaction target with the player's name for accessibility. */
        private fun setSeatDescription(
            s: Int,
            players: List<JSONObject>,
            semantics: SemanticsPropertyReceiver
        ) {
            // The label is the French reaction prompt followed by whatever nameOf returns for this
            // seat.
            semantics.contentDescription = "Réagir à ${nameOf(players, s)}"
        }
    }
}
