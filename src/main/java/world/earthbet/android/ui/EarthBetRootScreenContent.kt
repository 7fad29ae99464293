/*
 * Draws the content of one screen inside an animated content transition, choosing what to show
 * from the string key in screen. The fixed keys boot, auth, hub, games and restoring each map to
 * their own content, and any other key is looked up as a world id. Callbacks write to the caller's
 * shared mutable state: picking a world stores it in universe, back from games or a world sets
 * universe to null, and the account action sets accountOpen to true.
 */
package world.earthbet.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import world.earthbet.android.R
import world.earthbet.android.data.AuthState
import world.earthbet.android.data.AuthViewModel

/**
 * AnimatedContent body for EarthBetRoot: draws the content of one screen.
 */
@Composable
internal fun AnimatedContentScope.EarthBetRootScreenContent(
    screen: String,
    vm: AuthViewModel,
    universe: MutableState<String?>,
    accountOpen: MutableState<Boolean>,
    auth: State<AuthState>,
    introGone: MutableState<Boolean>,
    introFading: MutableState<Boolean>,
    hubSeen: MutableState<Boolean>,
) {
    // The padding uses only the bottom side of safeDrawing, so top and side insets are left to
    // each screen.
    Box(
        Modifier
            .fillMaxSize()
            // Every screen except games is kept above the bottom system bar.
            .then(if (screen == "games") Modifier else Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))),
        contentAlignment = Alignment.TopStart,
    ) {
        // deferIntro and revealed both treat the intro as out of the way once introGone or
        // introFading is true. The hub animates in only while hubSeen is false, and it gets an
        // empty pseudo when there is no account or no pseudo.
        when (screen) {
            "boot" -> Box(Modifier.fillMaxSize())
            "auth" -> AuthScreen(
                auth = auth.value,
                vm = vm,
                deferIntro = introGone.value || introFading.value,
            )
            "hub"  -> HubScreen(
                pseudo = auth.value.account?.pseudo.orEmpty(),
                animateIn = !hubSeen.value,
                revealed = introGone.value || introFading.value,
                onAccount = { accountOpen.value = true },
                onWorld = { u -> universe.value = u },
            )
            "games" -> GamesScreen(vm, onBack = { universe.value = null })
            "restoring" -> Box(Modifier.fillMaxSize()) {
                // globe and spinner centered on screen
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The 80dp globe sits 24dp above the 28dp spinner.
                    Image(
                        painter = painterResource(R.drawable.globe),
                        contentDescription = "EARTHBET",
                        modifier = Modifier.size(80.dp),
                    )
                    CircularProgressIndicator(modifier = Modifier.size(28.dp))
                }
            }
            else -> {
                // first throws NoSuchElementException when no world has this id, so every key
                // reaching this branch must be a world id.
                val world = worlds.first { it.id == screen }
                // Back clears universe to null, the same as leaving games.
                UniverseScreen(world, onBack = { universe.value = null })
            }
        }
    }
}
