package world.earthbet.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Séquence du « 1 » : le chiffre se pose en parallèle pendant que `t` avance linéairement sur 1,6 s. */
internal suspend fun CoroutineScope.unoOneFlashSequence(
    t: Animatable<Float, AnimationVector1D>,
    landed: Animatable<Float, AnimationVector1D>,
) {
    // Runs in the receiver scope alongside t. This function returns when t ends, and the spring
    // may still be moving then.
    launch { unoOneFlashSettle(landed) }
    t.animateTo(1f, tween(1_600, easing = LinearEasing))
}
