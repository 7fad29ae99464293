/*
 * Hosts the Games world. It creates one `GamesViewModel` and one `OnlineGames` per account, keeps
 * the live connection running only while the screen is resumed, and holds every navigation flag as
 * Compose state. From those flags it decides whether the tab bar shows, and publishes the matching
 * bottom padding through `LocalTabBarPadding`. `GamesScreenContent` receives all the states and is
 * invoked at once. The stake screen, the leave confirmation and the info sheets are drawn after
 * it, so they sit on top.
 */
package world.earthbet.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.rememberHazeState
import org.json.JSONObject
import world.earthbet.android.data.AuthViewModel
import world.earthbet.android.data.GamesState
import world.earthbet.android.data.GamesViewModel
import world.earthbet.android.data.OnlineGames

/** The games that OnlineGames can play. */
val playableGames = setOf("quizbet", "unobet", "intrubet")

/**
 * The list order gives the tab indices 0 to 4 that `tab` holds.
 */
private val tabs = listOf("Accueil" to Icons.Filled.Home, "Amis" to Icons.Filled.People, "Messages" to Icons.Filled.ChatBubble,
    "Classement" to Icons.Filled.EmojiEvents, "Profil" to Icons.Filled.Person)

/**
 * The Games world: its two view models (one pair per account), the live connection while the
 * screen is resumed, the page states, the tab bar and the sheets the pages ask for.
 */
@Composable
fun GamesScreen(vm: AuthViewModel, onBack: () -> Unit) {
    // Nothing is drawn while there is no account. Collecting the state means the screen recomposes
    // when the account changes.
    val account = vm.state.collectAsState().value.account ?: return
    // The key includes the account id, so another account gets its own view model instead of
    // reusing the previous one's.
    val store = viewModel(key = "games:${account.id}") { GamesViewModel(vm) }
    // Live events feed the store: `changed` calls `store.refresh` and `socialEvent` calls
    // `store.event`. The store must therefore exist first.
    val live = viewModel(key = "online:${account.id}") { OnlineGames(vm, changed = store::refresh, socialEvent = store::event) }
    // The connection resumes on resume and pauses on pause or when leaving composition. Keying on
    // `live` restarts this for another account's instance.
    LifecycleResumeEffect(live) {
        live.resume()
        onPauseOrDispose { live.pause() }
    }
    // Both states are read through `.value` further down, so each change recomposes the screen.
    val data = store.state.collectAsState()
    val online = live.state.collectAsState()
    val haze = rememberHazeState()
    // The `rememberSaveable` flags survive configuration changes and state restoration.
    // `leaveConfirm`, `sheet`, `stake` and the Facebook states use plain `remember`, so they reset
    // instead.
    val leaveConfirm = remember { mutableStateOf(false) }
    val chat = rememberSaveable { mutableStateOf<String?>(null) }
    val personal = rememberSaveable { mutableStateOf(false) }
    val settings = rememberSaveable { mutableStateOf(false) }
    val selected = rememberSaveable { mutableStateOf<String?>(null) }
    val family = rememberSaveable { mutableStateOf<String?>(null) }
    val search = rememberSaveable { mutableStateOf(false) }
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val sheet = remember { mutableStateOf<String?>(null) }
    val query = rememberSaveable { mutableStateOf("") }
    val stake = remember { mutableStateOf(false) }
    // The pulse starts at 0, so the effect does nothing on first composition. Each increment sets
    // the highlight, and nothing here clears it.
    val facebookPulse = remember { mutableIntStateOf(0) }
    val highlightFacebook = remember { mutableStateOf(false) }
    // Opening Facebook from Friends bumps the pulse; the profile then highlights its Facebook entry.
    LaunchedEffect(facebookPulse.intValue) { if (facebookPulse.intValue > 0) highlightFacebook.value = true }

    val o = online.value
    // The tab bar shows only when every overlay state is clear. Any match, queue, room, chat,
    // personal page, settings, selected game, family or search hides it.
    val tabBar = o.match == null && o.queue == null && o.room == null && chat.value == null && !personal.value &&
        !settings.value && selected.value == null && family.value == null && !search.value
    Box(Modifier.fillMaxSize()) {
        // The padding is 84.dp while the bar shows and 0 otherwise, so scrolling pages leave room
        // only when needed.
        CompositionLocalProvider(LocalTabBarPadding provides if (tabBar) 84.dp else 0.dp) {
            // The trailing `()` invokes the instance just built. Arguments are positional, so
            // their order must match its constructor.
            GamesScreenContent(
                tabBar, haze, online, live, vm, account, data, leaveConfirm, chat, personal, settings, selected, family, search,
                tab, store, sheet, query, stake, onBack, facebookPulse, highlightFacebook,
            )()
        }
        // The bar is drawn after the content in the `Box`, so it lies over the bottom of the
        // content.
        if (tabBar) TabBar(tab, haze, Modifier.align(Alignment.BottomCenter))
        // The stake screen is the last child of the `Box`, so it covers the tab bar too. Its
        // `BackHandler` is composed later than the content's handlers and is the one back reaches.
        if (stake.value) {
            // Back leaves the staked screen before Games.
            BackHandler { stake.value = false }
            // `stakeWaitlist` reads as false when the setting is absent. Joining sends a PATCH to
            // `me/settings` through the store.
            StakeModeScreen(
                waitlist = data.value.settings.optBoolean("stakeWaitlist"),
                busy = data.value.busy,
                onWaitlist = { store.action("me/settings", "PATCH", JSONObject().put("stakeWaitlist", true)) },
                onFree = { stake.value = false },
            )
        }
    }
    // The confirmation is outside the `Box`. Its only action calls `live.leave()`, and dismissing
    // it clears the flag.
    if (leaveConfirm.value) {
        ActionSheet("Quitter le salon ?", "Les autres joueurs restent dans le salon.",
            listOf(SheetAction("Quitter", destructive = true) { live.leave() }),
            onDismiss = { leaveConfirm.value = false })
    }
    // Any non-null title opens a sheet with the selected game's id, which may be null. Closing it
    // sets the title back to null.
    sheet.value?.let { title -> GamesSheet(title, vm, live, selected.value) { sheet.value = null } }
}

/** The five tabs over the content, blurred through haze. */
@Composable
private fun TabBar(tab: MutableIntState, haze: HazeState, modifier: Modifier) {
    // `hazeEffect` blurs the content beneath through the shared haze state. The navigation-bar
    // inset is applied before `height`, so the bar is 64.dp plus that inset.
    Row(
        modifier.fillMaxWidth().hazeEffect(haze, HazeStyle(EB.bg, HazeTint(EB.bg.copy(alpha = 0.72f)), 24.dp, 0f))
            .windowInsetsPadding(WindowInsets.navigationBars).height(64.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each tab sets `tab` to its own index.
        tabs.forEachIndexed { i, (label, icon) ->
            // Any index past the fourth is the profile, as in GamesScreenTabContent.
            val on = if (i == 4) tab.intValue >= 4 else tab.intValue == i
            // `Role.Tab` plus the `selected` semantic let accessibility services report the
            // current tab.
            Column(
                Modifier.weight(1f).pressable(role = Role.Tab) { tab.intValue = i }.semantics { selected = on },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The active tab's icon and label use `EB.games` and the others `EB.secondary`.
                Icon(icon, null, Modifier.size(22.dp), tint = if (on) EB.games else EB.secondary)
                Text(label, color = if (on) EB.games else EB.secondary, style = bodyStyle(11, FontWeight.Medium))
            }
        }
    }
}

/** The sheet a title asks for: "Créer un salon" opens room setup (with the open game, if any), any other title its info. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GamesSheet(title: String, auth: AuthViewModel, live: OnlineGames, game: String?, onClose: () -> Unit) {
    // An exact title match opens room setup with `auth.games` and the open game's id.
    if (title == "Créer un salon") ModalBottomSheet(onDismissRequest = onClose, containerColor = EB.bg) { RoomSetup(auth.games, game, live, onClose) }
    else ActionSheet(title, infos[title] ?: "Cette rubrique arrive bientôt.", emptyList(), onClose)
}

/**
 * Info texts are keyed by the exact titles pages pass in. Any other title, such as "Mise" or "Défi
 * quotidien", gets the fallback text.
 */
private val infos = mapOf(
    "Comment ça marche" to "Choisis un jeu, lance une partie rapide ou crée un salon pour tes amis. Chaque partie te rapporte de l'expérience.",
    "Jeu responsable" to "Le mode gratuit se joue pour le plaisir, sans argent. Fais des pauses et garde le jeu à sa place.",
    "Aide" to "Chaque jeu a sa page avec ses règles. Un souci de connexion ? Vérifie ton réseau puis réessaie.",
    "Confidentialité" to "Tes données servent à faire tourner ton compte et tes parties. Elles ne sont jamais vendues.",
    "Conditions d'utilisation" to "En jouant, tu acceptes de respecter les autres joueurs et les règles de chaque jeu.",
)

/** The refresh's error, with a retry. */
@Composable
internal fun GamesErrorContent(store: GamesViewModel, data: State<GamesState>) {
    // The message starts 16.dp in, while the retry button supplies its own right padding.
    Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // `fill = false` lets a short error hug its text and a long one shrink, so "Réessayer"
        // stays visible. A null error shows as empty.
        Text(data.value.error.orEmpty(), Modifier.weight(1f, fill = false), style = bodyStyle(14))
        // Retry reruns `store.refresh()`, the same refresh `OnlineGames` triggers.
        Text("Réessayer", Modifier.pressable { store.refresh() }.padding(12.dp, 14.dp), color = EB.games, style = bodyStyle(14, FontWeight.SemiBold))
    }
}
