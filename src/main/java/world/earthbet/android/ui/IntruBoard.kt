package world.earthbet.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

// SKELETON (UI 6/7): the impostor board's parts.
@Composable
fun BoardCompact(seats: List<JSONObject>, items: List<JSONObject>, nameFor: (JSONObject) -> Int, textFor: (JSONObject) -> String, tint: Color) {
}

@Composable
fun <T> TurnTable(seats: List<T>, accent: Color, content: @Composable (T) -> Unit) {
}

@Composable
fun SeatToken(seat: JSONObject, selected: Boolean, tint: Color, mine: Boolean, onClick: () -> Unit) {
}

@Composable
fun Mug(
    seat: JSONObject?, spotlight: Boolean = false, caption: String = "", showBubble: Boolean = false, showSuspect: Boolean = true,
    showRole: Boolean = false, showWordText: Boolean = false, tint: Color, mine: Boolean,
) {
}

@Composable
fun PlayButton(title: String, enabled: Boolean, onClick: () -> Unit) {
}
