package world.earthbet.android.ui

import androidx.compose.ui.geometry.Offset
import org.json.JSONObject

/** A thrown card, with the offset it starts from. */
data class UnoThrow(val id: Int, val card: JSONObject, val from: Offset, val angle: Float, val width: Float)
