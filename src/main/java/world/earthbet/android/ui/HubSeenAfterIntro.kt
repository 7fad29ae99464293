/*
 * Waits 1.6 s and then marks the hub seen, but only while `hubScreen` is "hub" and the intro has
 * gone or begun fading.
 */
package world.earthbet.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Marks the hub as seen a short while after it is shown once the intro is gone or fading.
private suspend fun hubSeenAfterIntro(
    hubScreen: String,
    introGone: MutableState<Boolean>,
    introFading: MutableState<Boolean>,
    hubSeen: MutableState<Boolean>,
) {
    // In any other case it returns at once and `hubSeen` keeps its value.
    if (hubScreen != "hub" || (!introGone.value && !introFading.value)) {
        return
    }
    // The wait can be cancelled; if the coroutine is cancelled within these 1.6 s, hubSeen is not
    // set.
    delay(1_600L)
    // This line runs only after the full wait.
    hubSeen.value = true
}
