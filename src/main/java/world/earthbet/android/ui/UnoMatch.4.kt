package world.earthbet.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin
import org.json.JSONObject

// This part of the UnoMatch file draws one opponent's seat: a stack of face-down
// cards, the player's avatar and name, the status line and any penalty badge.
@Composable
private fun OpponentSeat(
    name: String,
    seat: JSONObject,
    active: Boolean,
    catchable: Boolean,
    doubted: Boolean,
    penalty: UnoPenalty? = null,
) {
    // A missing count reads as 0, which draws no cards.
    val count = seat.optInt("count")
    // At most 7 backs are drawn; the text line still shows the full count.
    val shown = min(count, 7)
    val shake = remember { Animatable(0f) }
    // Keyed on the penalty id, so each new penalty restarts the shake and the previous run is
    // cancelled. A null penalty does nothing.
    LaunchedEffect(penalty?.id) {
        if (penalty == null) return@LaunchedEffect
        // Reset first so a restarted shake always plays from the start, not from where a cancelled
        // run stopped.
        shake.snapTo(0f)
        shake.animateTo(1f, tween(450, easing = LinearEasing))
    }
    Box(contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                .graphicsLayer {
                    // Damped shake: sin(value·8π) gives four full swings over the 450 ms tween,
                    // and (1 − value) shrinks the 9 dp amplitude to zero. Both ends are 0, so the
                    // seat settles exactly in place.
                    translationX = 9.dp.toPx() * sin(shake.value * PI.toFloat() * 8f) * (1f - shake.value)
                }
                .background(EB.games.copy(alpha = if (active) 0.09f else 0f), RoundedCornerShape(20.dp))
                .border(1.dp, EB.games.copy(alpha = if (active) 0.5f else 0f), RoundedCornerShape(20.dp))
                .padding(horizontal = 12.dp, vertical = 7.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(Modifier.height(52.dp).width(120.dp), contentAlignment = Alignment.BottomCenter) {
                for (i in 0 until shown) {
                    // Centres the fan on zero. With 4 cards f is −1.5, −0.5, 0.5, 1.5, so cards
                    // spread 11 dp apart, drop 1.6 dp per step and tilt 6.5° per step.
                    val f = i - (shown - 1) / 2f
                    PlayingCard(
                        rank = "", color = null, width = 32.dp, faceDown = true,
                        modifier = Modifier
                            .offset((11 * f).dp, (abs(f) * 1.6f).dp)
                            .graphicsLayer {
                                rotationZ = 6.5f * f
                                // Rotating about the bottom centre keeps the card bases together,
                                // which makes the fan shape.
                                transformOrigin = TransformOrigin(0.5f, 1f)
                            },
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                Box(contentAlignment = Alignment.TopStart) {
                    Box(
                        Modifier
                            .border(2.dp, if (active) EB.games else Color.Transparent, CircleShape)
                            .padding(3.dp),
                        contentAlignment = Alignment.TopStart,
                    ) { Avatar(name, 38.dp) }
                    // The badge appears only at exactly one card. It shows "1" once saidLast is
                    // set and "!" otherwise, and turns red when catchable.
                    if (count == 1) {
                        Box(
                            Modifier.align(Alignment.TopEnd).offset(5.dp, (-5).dp).size(18.dp)
                                .background(if (catchable) EB.danger else EB.games, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                if (seat.optBoolean("saidLast")) "1" else "!",
                                color = EB.bg, style = bodyStyle(11, FontWeight.ExtraBold),
                            )
                        }
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(name, maxLines = 1, style = bodyStyle(14, FontWeight.SemiBold))
                    Text(
                        when {
                            doubted -> "bluff ?"
                            active -> "joue…"
                            else -> "$count carte${if (count > 1) "s" else ""}"
                        },
                        color = when { doubted -> EB.danger; active -> EB.games; else -> EB.secondary },
                        style = bodyStyle(12, if (doubted) FontWeight.ExtraBold else FontWeight.Normal),
                    )
                }
            }
        }
        // Drawn after the column so the badge sits on top of the seat.
        if (penalty != null) {
            UnoPenaltyBadge(penalty, Modifier.offset(y = (-6).dp))
        }
    }
}
