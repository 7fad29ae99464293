package world.earthbet.android.ui

import androidx.compose.runtime.Composable
import world.earthbet.android.data.AuthState
import world.earthbet.android.data.AuthViewModel

// SKELETON (UI 1/7): sign-in and sign-up.
@Composable
fun AuthScreen(auth: AuthState, vm: AuthViewModel, deferIntro: Boolean) {
}
