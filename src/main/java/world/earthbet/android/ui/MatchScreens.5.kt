package world.earthbet.android.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

private val Rose = Color(0xFFC8685A)

@Composable
private fun FeedbackLabel(icon: ImageVector, text: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(icon, null, Modifier.size(18.dp), color)
        Text(text, style = bodyStyle(16, FontWeight.Bold), color = color)
    }
}

@Composable
private fun QuizTimerRing(remaining: Double, total: Double, running: Boolean) {
    // Warning colour and pulse apply only while running, so a stopped timer with little time left
    // stays white and still.
    val danger = running && remaining <= 3.0
    // In the last seconds the ring pulses, toggling every half second.
    val criticalPulse = danger && (remaining * 2).toInt() % 2 == 0
    // The 180 ms tween finishes within each half-second toggle.
    val pulse by animateFloatAsState(if (criticalPulse) 1.07f else 1f, tween(180), label = "beat")
    Box(
        Modifier
            .size(46.dp)
            .graphicsLayer { scaleX = pulse; scaleY = pulse },
        contentAlignment = Alignment.Center
    ) {
        Canvas(
            Modifier
                .fillMaxSize()
                .padding(2.dp)
        ) {
            drawCircle(Color.White.copy(alpha = 0.1f), style = Stroke(4.dp.toPx()))
            // Sweep starts at 12 o'clock and covers the remaining fraction, clamped to 0..1; a
            // zero total draws an empty arc. Example: 4.5 of 10 seconds gives 0.45 × 360 = 162
            // degrees.
            drawArc(
                color = if (danger) Rose else EB.games,
                startAngle = -90f,
                sweepAngle = (if (total > 0) (remaining / total).toFloat().coerceIn(0f, 1f) else 0f) * 360f,
                useCenter = false,
                style = Stroke(4.dp.toPx(), cap = StrokeCap.Round)
            )
        }
        // Rounds up, so 2.3 seconds shows "3" and "0" appears only once time has fully run out.
        Text(
            ceil(remaining).toInt().toString(),
            style = displayStyle(15).copy(fontWeight = FontWeight.ExtraBold),
            color = if (danger) Rose else Color.White
        )
    }
}
