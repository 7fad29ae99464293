package world.earthbet.android.ui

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * cardColors, colorNames and the picker's deep list are read by the same index, so they must keep
 * the same length and order. A shorter colorNames or deep list throws IndexOutOfBoundsException
 * while the picker draws.
 */
private val cardColors = listOf(Color(0xFFFF7A59), Color(0xFF3FC4A6), Color(0xFF8F7CFF), Color(0xFFE8B54F))
private val colorNames = listOf("Corail", "Jade", "Violet", "Or")

/** Choix d'une couleur de carte. */
@Composable
private fun UnoColorPicker(onPick: (Int) -> Unit) {
    // The darker partner of each cardColors entry, used as the end stop of that swatch's gradient.
    val deep = listOf(Color(0xFFA8371F), Color(0xFF0F6B57), Color(0xFF3F2FB0), Color(0xFF94621A))
    // The dimmed backdrop swallows taps so nothing underneath reacts.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).pressable(indication = null, onClick = {}),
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
                // onPick receives the position in cardColors (0 to 3 here), not the Color itself,
                // so callers must map it back through the same list.
                cardColors.forEachIndexed { i, c ->
                    Column(
                        Modifier
                            .pressable(onClick = { onPick(i) })
                            .semantics { contentDescription = "Couleur ${colorNames[i]}" },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The shadow takes the card color, so each swatch glows in its own hue.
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
