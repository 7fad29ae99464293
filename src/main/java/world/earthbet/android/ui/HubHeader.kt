package world.earthbet.android.ui

import androidx.compose.runtime.Composable

// SKELETON (UI 1/7): the hub's header, title and footer.
@Composable
fun HubHeader(revealed: Boolean, animateIn: Boolean, onAccount: () -> Unit, pseudo: String) {
}

@Composable
fun HubTitle(revealed: Boolean, animateIn: Boolean, pseudo: String) {
}

@Composable
fun HubFooter(revealed: Boolean, animateIn: Boolean) {
}
