package world.earthbet.android.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val Rose = Color(0xFFC8685A)

@Composable
private fun AnswerButton(letter: String, text: String, state: String, enabled: Boolean, onClick: () -> Unit) {
    val accent = when (state) { "correct" -> EB.bright; "wrong" -> Rose; else -> EB.games }
    // Only idle and dimmed count as unmarked: they get the neutral badge and the 1dp border. Every
    // other state, including an unrecognised string, gets a filled accent badge and the 1.5dp
    // border.
    val mark = state == "idle" || state == "dimmed"
    val bg = when (state) { "wrong" -> Rose.copy(alpha = 0.16f); "correct" -> EB.bright.copy(alpha = 0.16f); "selected" -> EB.games.copy(alpha = 0.16f); else -> EB.surface }
    val border = when (state) { "wrong" -> Rose; "correct" -> EB.bright; "selected" -> EB.games; else -> EB.hairline }
    // A 1.012 scale grows a 300dp row by about 3.6dp. Only selected and correct grow.
    val scale by animateFloatAsState(if (state == "selected" || state == "correct") 1.012f else 1f, label = "answer")
    // graphicsLayer comes before background and border, so the scale and the 0.45 alpha of dimmed
    // apply to the whole row. Scaling there does not change the measured size, so neighbouring
    // rows never shift.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 60.dp).graphicsLayer { scaleX = scale; scaleY = scale; alpha = if (state == "dimmed") 0.45f else 1f }
            .background(bg, RoundedCornerShape(20.dp)).border(if (mark) 1.dp else 1.5.dp, border, RoundedCornerShape(20.dp))
            .pressable(enabled = enabled, onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(Modifier.size(32.dp).background(if (mark) EB.surfaceHigh else accent, CircleShape), contentAlignment = Alignment.Center) {
            Text(letter, color = if (mark) Color.White.copy(alpha = 0.8f) else EB.bg, style = displayStyle(14).copy(fontWeight = FontWeight.ExtraBold))
        }
        Text(text, Modifier.weight(1f), style = bodyStyle(17, FontWeight.SemiBold))
        // Idle and dimmed rows show no trailing icon.
        when (state) {
            "wrong" -> Icon(Icons.Default.Close, null, Modifier.size(16.dp), tint = Rose)
            "correct" -> Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = EB.bright)
            "selected" -> Icon(Icons.Default.Lock, null, Modifier.size(14.dp), tint = EB.games)
        }
    }
}
