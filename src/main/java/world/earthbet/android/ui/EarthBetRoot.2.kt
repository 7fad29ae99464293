package world.earthbet.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import world.earthbet.android.data.AuthViewModel

@Composable
fun BackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
        Icon(
            Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = null,
            tint = EB.fg
        )
    }
}

/**
 * Racine de l'app :
 *
 *   !authenticated -> login
 *   authenticated && !pseudo -> registration
 *   authenticated && pseudo -> intro puis tabs
 */
@Composable
fun EarthBetRoot(vm: AuthViewModel = viewModel()) {
    val auth by vm.state.collectAsStateWithLifecycle()

    // Cycle d'intro : une fois introReadyAt pose, introWarm suit
    // apres 900 ms.
    var introGone by rememberSaveable { mutableStateOf(false) }
    var introFading by remember { mutableStateOf(false) }
    var introWarm by remember { mutableStateOf(false) }
    var introReadyAt by remember { mutableStateOf(false) }
    LaunchedEffect(introReadyAt) {
        if (introReadyAt) {
            delay(900)
            introWarm = true
        }
    }

    val account = auth.account

    // Navigation arriere : l'univers ouvert est reinitialise a chaque
    // changement de compte, et le retour le referme tant que le compte
    // n'est pas ouvert.
    var universe by rememberSaveable(account?.id) { mutableStateOf<String?>(null) }
    var accountOpen by rememberSaveable { mutableStateOf(false) }
    // While the account panel is open, back is not consumed here.
    BackHandler(enabled = universe != null && !accountOpen, onBack = { universe = null })

    // Requetes d'avatar + pseudo local fournis aux composants.
    val appContext = LocalContext.current
    // Reading auth inside the lambda reads the state at call time. Callers therefore follow avatar
    // revision changes.
    val requestAvatar = { name: String ->
        auth.avatarRevision // lecture de la revision d'avatar courante
        vm.avatarRequest(appContext, name)
    }

    CompositionLocalProvider(
        LocalAvatarRequest provides requestAvatar,
        LocalMyPseudo provides (auth.account?.pseudo ?: "")
    ) {
    Surface(modifier = Modifier.fillMaxSize(), color = EB.bg) {
        when {
            !auth.authenticated -> {
                // Efface les overlays : un logout revient au globe.
                universe = null; accountOpen = false
                LoginScreen(vm)
            }

            auth.account?.pseudo == null -> {
                // Same reset, so registration never leaves a stale overlay for the tabs.
                universe = null; accountOpen = false
                IntegrationScreen(vm)
            }

            else -> {
                // introGone is saved across recreation, so a finished intro never replays. The
                // other intro flags use plain remember and reset, so an intro that is interrupted
                // restarts from the beginning.
                if (introGone) {
                    AppTabs(
                        auth = auth,
                        vm = vm,
                        universe = universe,
                        onOpenUniverse = { universe = it },
                        accountOpen = accountOpen,
                        onAccountOpenChange = { accountOpen = it },
                    )
                } else {
                    IntroScreen(
                        ready = introReadyAt,
                        waveFading = introFading,
                        waveVisible = introWarm,
                        onComplete = { introGone = true }
                    )
                    // Runs once each time the intro is shown. At 800 ms introReadyAt turns true,
                    // and introFading follows 900 ms later, at about 1700 ms. The effect on
                    // introReadyAt also sets introWarm about 900 ms after ready, so the wave
                    // becomes visible and starts fading at roughly the same time.
                    LaunchedEffect(Unit) {
                        delay(800)
                        introReadyAt = true
                        delay(900)
                        introFading = true
                    }
                }
            }
        }
    }
    } // CompositionLocalProvider
}
