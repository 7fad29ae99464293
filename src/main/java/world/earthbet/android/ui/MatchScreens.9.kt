package world.earthbet.android.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import world.earthbet.android.R
import world.earthbet.android.data.OnlineState
import world.earthbet.android.data.rows

// Countdown shown before a match starts: counts 3, 2, 1 with haptic taps, then calls onDone.
@Composable
private fun LaunchCountdown(
    state: OnlineState, myId: String, onDone: () -> Unit
) {
    val game = state.gameId
    // Any gameId other than the two listed is labelled QUIZ.
    val gName = when (game) {
        "intrubet" -> "IMPOSTOR"
        "unobet" -> "THE ONE"
        else -> "QUIZ"
    }
    val view = LocalView.current
    var shown by remember { mutableStateOf(false) }
    var count by remember { mutableIntStateOf(3) }
    // The effect below runs only once, so it reads onDone through this updated state and calls the
    // latest callback rather than the one from the first composition.
    val doneNow by rememberUpdatedState(onDone)

    // Keyed on Unit, so the sequence runs once per entry into composition: 700 ms intro, then 3 ×
    // 850 ms ticks, then 700 ms on zero, which is 3950 ms before doneNow fires.
    LaunchedEffect(Unit) {
        shown = true
        delay(700)
        for (n in listOf(3, 2, 1)) {
            count = n
            Haptics.soft(view)
            delay(850)
        }
        // The count text renders this 0 too, with a stronger haptic, before handing off.
        count = 0
        Haptics.medium(view)
        delay(700)
        doneNow()
    }

    // Starts at 0 and springs toward 1 once the effect sets shown.
    val globeScale by animateFloatAsState(
        if (shown) 1f else 0f,
        spring(dampingRatio = 0.72f, stiffness = 120f),
        label = "globe"
    )
    // One transition drives all three rings. Each ring starts at i × 700 ms, that is 0, 700 and
    // 1400 ms into a 2200 ms cycle, so the ripples overlap evenly.
    val pulse = rememberInfiniteTransition(label = "launch rings")

    Box(
        Modifier
            .fillMaxSize()
            .background(EB.bg)
            .drawBehind {
                // The glow is centred on the box with a 380 dp radius, fading to transparent.
                drawRect(
                    Brush.radialGradient(
                        listOf(EB.games.copy(alpha = 0.34f), Color.Transparent),
                        center,
                        radius = 380.dp.toPx()
                    )
                )
            }
    ) {
        Column(
            Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.weight(1f))
            // Globe + rings de lancement
            Box(
                Modifier
                    .height(280.dp)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // 3 ripples staggered
                repeat(3) { i ->
                    val t by pulse.animateFloat(
                        0f, 1f,
                        infiniteRepeatable(
                            tween(2200, easing = LinearOutSlowInEasing),
                            initialStartOffset = StartOffset(i * 700)
                        ),
                        label = "ring"
                    )
                    Box(
                        Modifier
                            .size(140.dp)
                            .graphicsLayer {
                                // t = 0 gives scale 0.8 and alpha 0.6. t = 1 gives scale 2.6, so
                                // the 140 dp ring grows to 364 dp, with alpha 0 so it fades out as
                                // it grows.
                                val s = 0.8f + 1.8f * t
                                scaleX = s; scaleY = s; alpha = (1f - t) * 0.6f
                            }
                            .border(1.5.dp, EB.games.copy(alpha = 0.5f), CircleShape)
                    )
                }
                Image(
                    painter = painterResource(R.drawable.globe_coral),
                    contentDescription = null,
                    modifier = Modifier
                        .size(132.dp)
                        .graphicsLayer {
                            // The spring with damping 0.72 can overshoot past 1, so alpha is
                            // clamped to 0..1. The blur, 14 dp at the start and 0 at rest, is
                            // floored at zero so it never goes negative. Scale runs from 0.6 to
                            // 1.0.
                            val s = 0.6f + 0.4f * globeScale
                            scaleX = s; scaleY = s; alpha = globeScale.coerceIn(0f, 1f)
                        }
                        .blur(((1f - globeScale) * 14f).coerceAtLeast(0f).dp)
                )
            }

            Text(gName, style = displayStyle(32))
            Text(
                "La partie commence",
                color = EB.secondary,
                style = bodyStyle(15),
                modifier = Modifier.padding(top = 6.dp)
            )
            // Only this game shows the rotate-phone hint.
            if (game == "unobet") {
                Row(
                    Modifier
                        .padding(top = 10.dp)
                        .height(34.dp)
                        .background(EB.games.copy(alpha = 0.12f), CircleShape)
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(
                        Icons.Default.ScreenRotation, null,
                        Modifier.size(15.dp), tint = EB.games
                    )
                    Text(
                        "Tourne ton téléphone", color = EB.games,
                        style = bodyStyle(14, FontWeight.SemiBold)
                    )
                }
            }
            AnimatedContent(
                targetState = count,
                transitionSpec = {
                    fadeIn(initialAlpha = 0f) + scaleIn(initialScale = 0.7f) togetherWith
                        fadeOut(targetAlpha = 0f)
                },
                label = "count"
            ) {
                Text("$it", color = EB.games, style = displayStyle(96))
            }
            Spacer(Modifier.weight(1f))
            // Roster en bas
            val players = state.match?.let { rows(it, "players") } ?: emptyList()
            Row(
                Modifier.padding(bottom = 48.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // At most five players are shown. A null match gives an empty roster.
                players.take(5).forEach { p ->
                    Column(
                        Modifier.width(58.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Avatar(p.optString("name"), 50.dp)
                        // The local player is labelled "Toi", but the avatar still uses the stored
                        // name.
                        Text(
                            if (p.optString("userId") == myId) "Toi" else p.optString("name"),
                            color = EB.secondary,
                            style = bodyStyle(12),
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
