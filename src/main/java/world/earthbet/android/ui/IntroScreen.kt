/*
 * Plays the intro through two `IntroTexture` views tied together by Compose state. Each view adds
 * itself to `prepared` when ready, and either one sets `ended` when the clip finishes or fails.
 * Three effects drive the sequence: starting both copies once two are prepared, a 2.5 s timeout,
 * and the fade that follows `ended`.
 */
package world.earthbet.android.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

/**
 * The intro overlay: the clip twice (a blurred fill behind a fit copy). Once both copies are
 * prepared they start together and [onReady] is reported; when the clip ends (or fails, or never
 * gets a surface to play on) the overlay reports [onFading], fades out, then reports [onGone].
 */
@Composable
fun IntroScreen(onReady: () -> Unit, onFading: () -> Unit, onGone: () -> Unit) {
    // `rememberUpdatedState` lets the long-lived effects and the fade listener call the latest
    // callbacks the caller passed.
    val ready by rememberUpdatedState(onReady)
    val gone by rememberUpdatedState(onGone)
    // `prepared` is a state list, so its size can key the start effect below.
    val prepared = remember { mutableStateListOf<IntroTexture>() }
    var started by remember { mutableStateOf(false) }
    var ended by remember { mutableStateOf(false) }
    // The fade lasts 600 ms. The finished listener calls `gone` only when `ended` is true, so the
    // initial value never triggers it.
    val alpha by animateFloatAsState(if (ended) 0f else 1f, tween(600), label = "intro fade") { if (ended) gone() }
    // Keyed on the size, this effect runs again each time a copy reports ready.
    LaunchedEffect(prepared.size) {
        // The `started` guard means `begin` and `ready` run once, even if the size changes again.
        if (prepared.size == 2 && !started) {
            started = true
            prepared.forEach { it.begin() }
            ready()
        }
    }
    // A clip that is not prepared after 2.5 s will not play (no surface, no decoder): the app goes on without it.
    LaunchedEffect(Unit) {
        // The timeout ends the intro only if playback never started.
        delay(2_500)
        if (!started) ended = true
    }
    LaunchedEffect(ended) {
        // The effect also runs on first composition, when `ended` is still false, and returns
        // without doing anything.
        if (!ended) return@LaunchedEffect
        // `ready` is reported even when the clip never started, so the caller always gets
        // `onReady` before `onFading`.
        if (!started) ready()
        onFading()
    }
    // `graphicsLayer` alpha fades the whole overlay, background included.
    Box(Modifier.fillMaxSize().graphicsLayer { this.alpha = alpha }.background(EB.bg)) {
        // The blurred fill copy (true) is composed first, so it lies under the fit copy.
        for (fill in listOf(true, false)) {
            // `onRelease` frees each texture when its view leaves composition.
            AndroidView(
                factory = { IntroTexture(it, fill, { texture -> prepared.add(texture) }, { ended = true }) },
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.release() },
            )
        }
    }
}
