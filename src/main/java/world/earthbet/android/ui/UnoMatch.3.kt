package world.earthbet.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Pill-shaped button with an optional leading icon: filled with the games colour
// when prominent, glass otherwise.
@Composable
private fun UnoPill(
    title: String,
    icon: ImageVector?,
    prominent: Boolean,
    pulsing: Float = 0f,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val shape = CircleShape
    // At pulsing 0 the shadow is 4dp deep; at pulsing 1 it reaches 14dp.
    val bg = if (prominent) {
        // The shadow's elevation grows with the pulse.
        Modifier
            .shadow((4 + 10 * pulsing).dp, shape, ambientColor = EB.games, spotColor = EB.games)
            .background(EB.games, shape)
    } else {
        Modifier.glass(shape)
    }
    // Scale and alpha sit before the background, so the fill and shadow grow and dim with the
    // content. At pulsing 1 the pill draws at 105%, and a disabled pill shows at 45% opacity.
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
            // No content description, because the title beside it already names the action.
            Icon(icon, contentDescription = null, modifier = Modifier.size(13.dp),
                tint = if (prominent) EB.bg else Color.White)
        }
        // Icon and title share one tint: the background colour on the games fill, white on glass.
        FitText(title, displayStyle(13).copy(fontWeight = FontWeight.ExtraBold),
            if (prominent) EB.bg else Color.White)
    }
}
