package world.earthbet.android.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import org.json.JSONObject

/** A card moving from one position, angle and width to another. */
data class UnoFlight(
    val id: Int,
    val from: Offset,
    val to: Offset,
    val fromAngle: Float,
    val toAngle: Float,
    val fromWidth: Dp,
    val toWidth: Dp,
    val card: JSONObject?,
    val secret: Boolean,            // draw-to-hand: only the recipient sees the face
    val delay: Int,                 // stagger for deals
    val pulse: Color?,              // glow in pocket before a passing play flight
)
