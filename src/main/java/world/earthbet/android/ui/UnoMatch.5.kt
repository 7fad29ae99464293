package world.earthbet.android.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

// Slowly spinning ring of chevrons; mirrored horizontally when the play direction is reversed.
@Composable
private fun DirectionRing(direction: Int, modifier: Modifier) {
    val transition = rememberInfiniteTransition(label = "direction")
    // One full turn of 2π every 20944 ms is about 0.3 radians per second, with linear easing so
    // the wrap from 2π back to 0 has no visible jump.
    val spin by transition.animateFloat(
        initialValue = 0f,
        targetValue = 2f * PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(20944, easing = LinearEasing)),
        label = "spin",
    )
    // Animating the sign from 1 to -1 over 600 ms makes scaleX pass through 0, so the ring folds
    // flat mid-flip instead of snapping to its mirror image.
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

        drawOval(
            color = Color.White.copy(alpha = 0.06f),
            style = Stroke(width = 1.dp.toPx()),
        )

        repeat(4) { i ->
            val a = spin + i * (PI.toFloat() / 2f)
            // Using the half width and half height as radii keeps the chevrons on the oval drawn
            // above, even on a non-square canvas.
            val ax = cx + cos(a) * cx
            val ay = cy + sin(a) * cy
            // Angle of the ellipse tangent at this point, so each chevron points along the ring.
            val tangent = atan2(cos(a) * cy, -cx * sin(a))
            val spread = 5.dp.toPx()
            withTransform({ rotate(degrees = Math.toDegrees(tangent.toDouble()).toFloat(), pivot = Offset(ax, ay)) }) {
                // The two strokes meet at (ax + spread / 2, ay), so before rotation each chevron
                // points toward +x.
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
