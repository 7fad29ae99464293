/*
 * Springs `landed` to 1, and a damping ratio below 1 lets it overshoot before settling; the call
 * suspends until the animation ends.
 */
package world.earthbet.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Le « 1 » se pose. */
internal suspend fun unoOneFlashSettle(landed: Animatable<Float, AnimationVector1D>) {
    landed.animateTo(1f, spring(dampingRatio = 0.52f, stiffness = 220f))
}
