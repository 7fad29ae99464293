/*
 * Builds the app's root screen. It reduces the intro, auth and universe state to one screen name,
 * animates between screens with AnimatedContent and paints a radial glow behind them. The intro
 * overlay is drawn on top until introGone is set, and its callbacks move it through the warm,
 * fading and gone flags. All state lives in MutableState handles passed in by the caller, so the
 * screens and the sheet write to the same instances the root reads. The hub's seen flag is keyed
 * to the account, and an account bottom sheet opens only while accountOpen is set and an account
 * exists.
 */
package world.earthbet.android.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import world.earthbet.android.data.AuthState
import world.earthbet.android.data.AuthViewModel

internal class EarthBetRootContent(
    private val introGone: MutableState<Boolean>,
    private val accountOpen: MutableState<Boolean>,
    private val universe: MutableState<String?>,
    private val auth: State<AuthState>,
    private val introFading: MutableState<Boolean>,
    private val introWarm: MutableState<Boolean>,
    private val vm: AuthViewModel,
    private val introReadyAt: MutableState<Boolean>,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Glow strength is 0.16 on games and 0.24 on the signed-in hub (universe null), otherwise
        // 0, animated over 400 ms.
        val glowAlpha by animateFloatAsState(
            if (universe.value == "games") .16f
            else if (auth.value.account != null && universe.value == null) .24f else .0f,
            tween(400),
            label = "glow alpha"
        )
        val glowColor by animateColorAsState(
            if (universe.value == "games") EB.games else EB.jade, tween(400),
            label = "glow color"
        )
        // The intro counts as shown once it is warming, fading or gone; until then the screen
        // stays "boot".
        val introShown = introGone.value || introFading.value || introWarm.value
        // Branch order matters: restoring is checked before a missing account. For example, with
        // the intro fading, restoring true and no account, the result is "restoring" rather than
        // "auth". With an account and universe "games", the result is "games".
        val screen = when {
            !introShown -> "boot"
            auth.value.restoring -> "restoring"
            auth.value.account == null -> "auth"
            else -> universe.value ?: "hub"
        }
        // Keying the saveable on the account id gives each account, or signing out to null, a
        // fresh unseen flag, so the hub cascade plays again for a new account.
        val keyAccountId = auth.value.account?.id
        // Whether the hub has been seen for the current account; survives recreation.
        val seen = rememberSaveable(keyAccountId) { mutableStateOf(false) }
        // Marks the hub as seen 500 ms after it shows with the intro gone or fading, so its cascade
        // plays once; a hub still under the intro stays unseen, and a change to any key cancels that wait.
        LaunchedEffect(screen, introGone.value, introFading.value) {
            if (screen != "hub") return@LaunchedEffect
            if (!introGone.value && !introFading.value) return@LaunchedEffect
            if (seen.value) return@LaunchedEffect
            delay(500)
            if (!seen.value) seen.value = true
        }
        // The gradient centre moves from the top-left to x=1100 on games, with radius 1300. Insets
        // pad only the top and sides, leaving the bottom edge to the screens.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        listOf(glowColor.copy(glowAlpha), Color.Transparent),
                        Offset(if (universe.value == "games") 1100f else 0f, 0f),
                        1300f
                    )
                )
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Screens are keyed by name, so a change in any of the inputs above that yields a new
            // name starts a transition.
            AnimatedContent(
                screen, Modifier.fillMaxSize(),
                transitionSpec = {
                    val fromHub = initialState == "hub"
                    val toUniverse = fromHub && targetState != "hub" &&
                            targetState != "auth" && targetState != "restoring"
                    val toHub = targetState == "hub" &&
                            initialState != "auth" && initialState != "restoring"
                    val t = when {
                        // From the hub into a universe, the new screen fades in and grows from
                        // 98.5% over 350 ms. The hub has no exit animation and is drawn beneath,
                        // since z-index 1 is set only here.
                        toUniverse -> (fadeIn(
                            tween(350, easing = FastOutSlowInEasing),
                            0f
                        ) +
                                scaleIn(
                                    tween(350, easing = FastOutSlowInEasing),
                                    .985f
                                )) togetherWith ExitTransition.None
                        // Into the hub from anything but auth or restoring (a universe or boot),
                        // the hub slides in from the right while the old screen slides out left
                        // over 380 ms. Every other change, such as auth to hub, falls through to a
                        // 500 ms cross-fade.
                        toHub -> slideInHorizontally(
                            tween(380, easing = FastOutSlowInEasing),
                            { it }) togetherWith slideOutHorizontally(
                            tween(380, easing = FastOutSlowInEasing),
                            { -it })
                        else -> fadeIn(
                            tween(500), 0f
                        ) togetherWith fadeOut(tween(500), 0f)
                    }
                    t.targetContentZIndex = if (toUniverse) 1f else .0f
                    t
                },
                label = "root"
            ) {
                // The content receives the animated state it rather than screen, so a screen that
                // is leaving keeps drawing itself during its transition.
                EarthBetRootScreenContent(it, vm, universe, accountOpen, auth, introGone, introFading, seen)
            }
        }
        // This is placed after the Box, so the intro overlay is drawn above the root content until
        // it is removed.
        if (!introGone.value) {
            // The callbacks are remembered so their identity stays stable across recompositions.
            // They clear warm and mark ready, start the fade, and remove the overlay.
            IntroScreen(
                remember { { introWarm.value = false; introReadyAt.value = true } },
                remember { { introFading.value = true } },
                remember(introGone) { { introGone.value = true } },
            )
        }
        // Account bottom sheet.
        if (accountOpen.value && auth.value.account != null) {
            val view = LocalView.current
            // Dismissing only clears accountOpen. The sheet also disappears if the account becomes
            // null, because of the condition above.
            val onDismiss = remember(accountOpen) { { accountOpen.value = false } }
            ModalBottomSheet(
                onDismissRequest = onDismiss,
                shape = RoundedCornerShape(32.dp, 32.dp, 0.dp, 0.dp),
                containerColor = EB.bg,
                dragHandle = { BottomSheetDefaults.DragHandle() },
            ) {
                // The content object is built with the shared state and invoked with the sheet's
                // column scope as its argument.
                AccountSheetContent(accountOpen, view, universe, vm, auth)(this)
            }
        }
    }
}
