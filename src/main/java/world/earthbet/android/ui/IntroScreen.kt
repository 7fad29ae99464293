package world.earthbet.android.ui

import androidx.compose.runtime.Composable

// SKELETON (UI 1/7): hosts IntroTexture; reports ready, fading, gone.
@Composable
fun IntroScreen(onReady: () -> Unit, onFading: () -> Unit, onGone: () -> Unit) {
}
