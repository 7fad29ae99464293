package world.earthbet.android.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Pressable cell: scales to 0.97 and fades to 0.9 opacity while pressed (150 ms tween).
 * A click plays the soft haptic when [haptic] is set; a long press always plays the
 * selection haptic. Long-press support folds in here so call sites stay one modifier chain.
 */
fun Modifier.pressable(
    // Disabled cells don't scale or dim while pressed.
    enabled: Boolean = true,
    role: Role = Role.Button,
    haptic: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier = composed {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val view = LocalView.current
    // The lambdas below read these holders, so a recomposition that passes new callbacks is
    // honoured without rebuilding the clickable.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnLongClick by rememberUpdatedState(onLongClick)

    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.97f else 1f,
        animationSpec = tween(durationMillis = 150),
        label = "press scale",
    )
    val alpha by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.9f else 1f,
        animationSpec = tween(durationMillis = 150),
        label = "press alpha",
    )

    this
        .graphicsLayer {
            // The animated values are read inside the layer block, so each animation frame updates
            // the layer without recomposing the cell.
            scaleX = scale
            scaleY = scale
            // Qualified because the local animated `alpha` shadows the layer property.
            this.alpha = alpha
        }
        .combinedClickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = role,
            onLongClick = if (onLongClick != null) {
                {
                    Haptics.selection(view)
                    currentOnLongClick?.invoke()
                }
            } else {
                // With no long-click handler, no long-press gesture is registered at all.
                null
            },
            onClick = {
                if (haptic) {
                    Haptics.soft(view)
                }
                currentOnClick()
            },
        )
}

/**
 * A staggered fade-up entrance for cards: fades in and slides up 24 dp on spring(0.86, 200).
 * Without [animate] the card is shown at once; the entrance restarts when [revealed] or
 * [animate] changes.
 */
fun Modifier.cascadeIn(index: Int, revealed: Boolean = true, animate: Boolean = true): Modifier =
    composed {
        var shown by remember { mutableStateOf(!animate) }
        LaunchedEffect(revealed, animate) {
            if (!animate) {
                // Nothing ever sets `shown` back to false, so a card that has appeared stays
                // visible.
                shown = true
            } else if (revealed) {
                // Stagger of 30 ms per position; index 5 waits 150 ms.
                delay(index * 30L)
                shown = true
            }
        }
        val progress by animateFloatAsState(
            targetValue = if (shown) 1f else 0f,
            animationSpec = spring(dampingRatio = 0.86f, stiffness = 200f),
            label = "cascade",
        )
        graphicsLayer {
            // A damping ratio below 1 overshoots past 1, so alpha is clamped, while the
            // translation briefly dips above rest.
            alpha = progress.coerceIn(0f, 1f)
            translationY = (1f - progress) * 24.dp.toPx()
        }
    }
