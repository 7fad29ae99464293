/*
 * Lays out the player's hand as a fanned row of cards near the bottom of the box, tilting each
 * card and dropping it along an arc toward the edges, and animates each card's slide and the lift
 * of playable cards with springs. Each card writes its throw start point, tilt and width into
 * handPos under its id, relative to origin.value, and playCard reads that map when a playable card
 * is pressed. While throwing holds a card with the same id, the card in the hand is drawn fully
 * transparent.
 */
package world.earthbet.android.ui

import android.view.View
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject
import world.earthbet.android.data.OnlineGames
import world.earthbet.android.data.OnlineState

@Composable
internal fun BoxWithConstraintsScope.UnoMatchHand(
    hand: List<JSONObject>,
    cardW: Dp,
    state: OnlineState,
    view: View,
    store: OnlineGames,
    turn: Boolean,
    phase: String,
    table: JSONObject,
    pending: Int,
    colorIndex: Int,
    top: JSONObject,
    handPos: SnapshotStateMap<String, Triple<Offset, Float, Float>>,
    origin: MutableState<Offset>,
    throwing: MutableState<UnoThrow?>,
    fxId: MutableIntState,
    throwLanded: MutableState<Boolean>,
) {
            // Example: with maxWidth 360dp and cardW 60dp, stride is 288dp, so ten cards get
            // min(46.8, 288/9) = 32dp spacing.
            val n = hand.size
            // Largeur utile : toute la largeur moins 1,2 carte, au moins une carte.
            val stride = (maxWidth - cardW * 1.2f).coerceAtLeast(cardW)
            // Écart entre cartes : au plus 0,78 carte, sinon réparti sur la
            // largeur utile.
            val spacing = if (n > 1) minOf(cardW * 0.78f, stride / (n - 1)) else 0.dp
            // Half the span in card indices, at least 1, so k/mid stays within [-1, 1] and a
            // single card never divides by zero; for n=5, mid=2 and k runs -2..2.
            val mid = maxOf(1f, (n - 1) / 2f)
            hand.forEachIndexed { i, card ->
                val k = i - (n - 1) / 2f
                // This one result sets the lift, whether a press is accepted and whether the card
                // is dimmed.
                val canPlay = playable(turn, phase, table, pending, colorIndex, top, card)
                // Inclinaison en éventail (au plus 12°) et descente en arc
                // vers les bords de la main.
                val angle = (k / mid) * minOf(12f, n * 2.5f)
                // With n=5, the outer cards tilt ±12° (min(12, 12.5)) and drop 9dp, while the
                // centre card stays flat; with n=2, each card tilts 2.5° and drops 2.25dp.
                val arc = (k / mid) * (k / mid) * 9f
                // A negative lift moves the card up, so playable cards rise by 16dp.
                val lift by animateFloatAsState(
                    targetValue = if (canPlay) -16f else 0f,
                    animationSpec = spring(dampingRatio = 0.82f, stiffness = 300f),
                    label = "lift",
                )
                // Position animée : quand la main se rétrécit, la liste se
                // recentre et ses cartes glissent sur place au lieu de sauter.
                val cx by animateDpAsState(
                    targetValue = maxWidth / 2 + spacing * k - cardW / 2,
                    animationSpec = spring(dampingRatio = 0.82f, stiffness = 300f),
                    label = "card x",
                )
                // The zIndex of i draws each later card over the one before it.
                Box(
                    Modifier
                        .offset(x = cx, y = maxHeight - cardW * 1.5f - 6.dp + lift.dp + arc.dp)
                        .zIndex(i.toFloat())
                        // Enregistre le centre de la carte inclinée autour de
                        // son bas, son inclinaison et sa largeur : le jet
                        // part de là.
                        .onGloballyPositioned { c ->
                            val p = c.positionInRoot() - origin.value
                            // The layout box is unrotated, but the card turns about its bottom
                            // centre, so its centre moves sideways by sin·radius and down by
                            // (1−cos)·radius.
                            val r = Math.toRadians(angle.toDouble())
                            val radius = c.size.height / 2f
                            // Cards with the same id overwrite each other's entry.
                            handPos[card.optString("id")] = Triple(
                                Offset(
                                    p.x + c.size.width / 2f + sin(r).toFloat() * radius,
                                    p.y + radius + (1f - cos(r)).toFloat() * radius,
                                ),
                                angle,
                                c.size.width.toFloat(),
                            )
                        }
                        .alpha(if (throwing.value?.card?.optString("id") == card.optString("id")) 0f else 1f)
                        .graphicsLayer {
                            rotationZ = angle
                            // Pivot au bas de la carte.
                            transformOrigin = TransformOrigin(.5f, 1f)
                        }
                        .pressable(enabled = canPlay && state.connected, onClick = { playCard(view, handPos, store, throwing, fxId, throwLanded, card) })
                        .semantics { contentDescription = "Jouer ${cardName(card)}" },
                ) {
                    // The colour is null when "c" is JSON null or outside cardColors; cards are
                    // dimmed only on the player's own turn during the "playing" phase.
                    PlayingCard(
                        faceLabel(card.optString("f")),
                        if (card.isNull("c")) null else cardColors.getOrNull(card.optInt("c")),
                        cardW,
                        dimmed = turn && phase == "playing" && !canPlay,
                    )
                }
            }
}
