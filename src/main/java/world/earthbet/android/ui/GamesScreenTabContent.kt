/*
 * Chooses and draws one screen for a Browse key inside an animated container, and connects each
 * screen's callbacks to state that the constructor receives. The key's kind is checked first, for
 * chat, settings, personal, game, search and family pages; the key's id then picks a tab screen.
 * Most callbacks only write to the shared MutableState and MutableIntState holders (chat,
 * selected, sheet, search, family, personal, settings, stake, tab). The rest call the online games
 * client or the auth view model directly.
 */
package world.earthbet.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import world.earthbet.android.data.Account
import world.earthbet.android.data.AuthViewModel
import world.earthbet.android.data.GamesState
import world.earthbet.android.data.GamesViewModel
import world.earthbet.android.data.OnlineGames
import world.earthbet.android.data.OnlineState

/**
 * The class only holds references to these view models and state holders. Writing to one of them
 * from a callback changes state owned by the caller.
 */
internal class GamesScreenTabContent(
    private val store: GamesViewModel,
    private val live: OnlineGames,
    private val auth: AuthViewModel,
    private val chat: MutableState<String?>,
    private val settings: MutableState<Boolean>,
    private val selected: MutableState<String?>,
    private val sheet: MutableState<String?>,
    private val query: MutableState<String>,
    private val family: MutableState<String?>,
    private val search: MutableState<Boolean>,
    private val stake: MutableState<Boolean>,
    private val tab: MutableIntState,
    private val account: Account,
    private val onBack: () -> Unit,
    private val personal: MutableState<Boolean>,
    private val data: State<GamesState>,
    private val online: State<OnlineState>,
    private val facebookPulse: MutableIntState,
    private val highlightFacebook: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, key: Browse) {
        // Kind checks come before id checks, so a detail key whose id is "0" to "3" still gets its
        // detail screen. Any key that matches no kind and has an id outside "0" to "3" shows the
        // profile.
        when {
            // key.id identifies the chat. It goes to ChatScreen and also to live.invite, so an
            // invitation sent from here targets this chat. Closing the chat clears chat.value.
            key.kind == "chat" -> ChatScreen(
                key.id, data.value, store, online.value.connected,
                live::quick, live::join, { g -> live.invite(g, key.id) }, auth.games,
            ) { chat.value = null }

            // Leaving settings sets the settings flag back to false.
            key.kind == "settings" -> SettingsScreen(data.value, store) { settings.value = false }

            // The back button and the personal screen's own callback both close the page the same
            // way, by setting personal to false.
            key.kind == "personal" -> Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier.padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 4.dp),
                ) {
                    GlassCircleButton(
                        icon = Icons.AutoMirrored.Filled.ArrowBackIos,
                        description = "Retour au profil",
                    ) { personal.value = false }
                }
                PersonalInformation(store = auth) { personal.value = false }
            }

            // first throws NoSuchElementException when no game in auth.games has this id. A
            // selected id must therefore come from that list.
            key.kind == "game" -> GameDetail(
                auth.games.first { it.id == key.id },
                data.value,
                online.value,
                live,
                onBack = { selected.value = null },
                onInfo = { sheet.value = it },
            )

            // Picking a game or a family sets selected or family but leaves search set to true.
            // Only onBack clears the search flag.
            key.kind == "search" -> GameSearch(
                games = auth.games,
                query = query.value,
                onQuery = { query.value = it },
                onPick = { selected.value = it },
                onFamily = { family.value = it },
                onBack = { search.value = false },
            )

            // key.id here is the family's id, and FamilyPage filters auth.games by it.
            key.kind == "family" -> FamilyPage(
                id = key.id,
                games = auth.games,
                onPick = { selected.value = it },
                onBack = { family.value = null },
            )

            // In onStakeInfo, the label "Mise" sets the stake flag instead of opening a sheet.
            // Every other label except the daily challenge becomes sheet.value.
            key.id == "0" -> GamesHome(
                games = auth.games,
                data = data.value,
                onPick = { selected.value = it },
                onSearch = { search.value = true },
                onFamily = { family.value = it },
                onStakeInfo = { info ->
                    when (info) {
                        // The daily challenge starts right away.
                        "Défi quotidien" -> live.daily()
                        "Mise" -> stake.value = true
                        else -> sheet.value = info
                    }
                },
                onOpenStake = { tab.intValue = 1 },
                // A playable game starts right away, anything else opens its page.
                onQuick = { id ->
                    val g = auth.games.firstOrNull { it.id == id && id in playableGames }
                    if (g != null) live.quick(g) else selected.value = id
                },
            )

            // Opening Facebook switches to tab 4 and bumps facebookPulse, for example from 2 to 3.
            // The counter changes on every tap, even when tab 4 is already showing.
            key.id == "1" -> FriendsScreen(
                data = data.value,
                store = store,
                onChat = { chat.value = it },
                onOpenFacebook = {
                    tab.intValue = 4
                    facebookPulse.intValue = facebookPulse.intValue + 1
                },
                onCreateRoom = {
                    sheet.value = "Créer un salon"
                },
            )

            // onOpenFriends sets tab 1, the id that shows FriendsScreen above.
            key.id == "2" -> MessagesScreen(
                data = data.value,
                onChat = { chat.value = it },
                onOpenFriends = { tab.intValue = 1 },
            )

            // The ranking reads the account given to the constructor and has no callbacks.
            key.id == "3" -> RankingScreen(data = data.value, account = account)

            else -> ProfileScreen(
                data = data.value,
                account = account,
                auth = auth,
                store = store,
                personalGames = auth.games,
                highlightActiveGames = highlightFacebook.value,
                onBack = onBack,
                onSettings = { settings.value = true },
                onInfo = {
                    if (it == "Informations personnelles") personal.value = true else sheet.value = it
                },
                onLogout = { auth.signOut() },
            )
        }
    }
}
