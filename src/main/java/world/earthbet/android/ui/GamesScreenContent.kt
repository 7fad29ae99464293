/*
 * Lays out the games screen as a column with a connecting banner on top and one page below. The
 * page is chosen by priority: an active match first, then a queue, then a lobby room, and
 * otherwise a browse page built from the shared overlay and navigation states. That browse key
 * drives AnimatedContent, which picks its slide direction by comparing the depth of the old and
 * new keys and then hands the key to GamesScreenTabContent to draw. The games error card and the
 * online error layer are drawn over the page in the same Box. Every choice is read from the passed
 * State holders, so each recomposition decides again which page wins.
 */
package world.earthbet.android.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource

import world.earthbet.android.data.Account
import world.earthbet.android.data.AuthViewModel
import world.earthbet.android.data.GamesState
import world.earthbet.android.data.GamesViewModel
import world.earthbet.android.data.OnlineGames
import world.earthbet.android.data.OnlineState
import world.earthbet.android.data.rows

/**
 * Holds the screen's state holders and exposes invoke as a composable, so an instance is called
 * like a function. Most holders are passed by reference to GamesScreenTabContent, so writes made
 * there change the same values read here.
 */
internal class GamesScreenContent(
    private val tabBar: Boolean,
    private val haze: HazeState,
    private val online: State<OnlineState>,
    private val live: OnlineGames,
    private val auth: AuthViewModel,
    private val account: Account,
    private val data: State<GamesState>,
    private val leaveConfirm: MutableState<Boolean>,
    private val chat: MutableState<String?>,
    private val personal: MutableState<Boolean>,
    private val settings: MutableState<Boolean>,
    private val selected: MutableState<String?>,
    private val family: MutableState<String?>,
    private val search: MutableState<Boolean>,
    private val tab: MutableIntState,
    private val store: GamesViewModel,
    private val sheet: MutableState<String?>,
    private val query: MutableState<String>,
    private val stake: MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val facebookPulse: MutableIntState,
    private val highlightFacebook: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // When tabBar is true, no bottom inset is added here. Otherwise the column is padded above
        // the bottom safe-drawing area. hazeSource makes the whole column the source that blur
        // effects bound to haze sample.
        Column(
            Modifier
                .fillMaxSize()
                .then(
                    if (tabBar) Modifier
                    else Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
                )
                .hazeSource(haze)
        ) {
            // The banner shows only while disconnected and outside a match, so losing the
            // connection mid-match never pushes the match page down.
            if (!online.value.connected && online.value.match == null) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(EB.surfaceHigh)
                        .padding(20.dp, 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = EB.games, strokeWidth = 2.dp)
                    Text("Connexion au serveur\u2026", color = EB.secondary, style = bodyStyle(12))
                }
            }
            // weight(1f) gives the Box all the height left after the optional banner.
            Box(Modifier.weight(1f)) {
                // The branch order sets precedence: a match hides the queue and room, and a queue
                // hides the room.
                if (online.value.match != null) {
                    MatchScreen(online.value, live)
                } else if (online.value.queue != null) {
                    QueueScreen(online.value.queue!!, auth.games, live, account.id)
                } else if (online.value.room != null) {
                    LobbyScreen(
                        online.value,
                        auth.games,
                        live,
                        rows(data.value.social, "friends"),
                        remember { { leaveConfirm.value = true } }
                    )
                } else {
                    // Overlays take precedence over the selected game, family, search and tab.
                    val browse = if (chat.value != null) {
                        // The chat value becomes the key's second argument, so switching between
                        // two chats changes the key and runs a transition.
                        Browse("chat", chat.value!!)
                    } else if (personal.value) {
                        Browse("personal")
                    } else if (settings.value) {
                        Browse("settings")
                    } else if (selected.value != null) {
                        Browse("game", selected.value!!)
                    } else if (family.value != null) {
                        Browse("family", family.value!!)
                    } else if (search.value) {
                        Browse("search")
                    } else {
                        // The tab index is turned into a string to fit the same argument as the
                        // other keys, so each tab gives a distinct key.
                        Browse("tab", tab.intValue.toString())
                    }
                    AnimatedContent(
                        browse,
                        Modifier.fillMaxSize(),
                        transitionSpec = remember<AnimatedContentTransitionScope<Browse>.() -> ContentTransform> {
                            {
                                val ease = FastOutSlowInEasing
                                // Going deeper slides in from the right, going back slides in from the left.
                                val transform = if (targetState.depth > initialState.depth) {
                                    (slideInHorizontally(tween(320, easing = ease)) { it } + fadeIn(tween(200))) togetherWith
                                        (slideOutHorizontally(tween(320, easing = ease)) { -it / 4 } + fadeOut(tween(200)))
                                } else if (targetState.depth < initialState.depth) {
                                    (slideInHorizontally(tween(320, easing = ease)) { -it / 4 } + fadeIn(tween(200))) togetherWith
                                        (slideOutHorizontally(tween(320, easing = ease)) { it } + fadeOut(tween(200)))
                                } else {
                                    // At equal depth, such as switching tabs, the pages only
                                    // crossfade: fade in over 220 ms, fade out over 140 ms.
                                    fadeIn(tween(220)) togetherWith fadeOut(tween(140))
                                }
                                // A deeper page gets z-index 1 so it slides over the outgoing
                                // page. Otherwise the target stays at 0.
                                transform.targetContentZIndex =
                                    if (targetState.depth > initialState.depth) 1f else 0f
                                transform
                            }
                        },
                        label = "games page"
                    ) { page ->
                        GamesScreenTabContent(
                            store, live, auth, chat, settings, selected, sheet, query, family, search,
                            stake, tab, account, onBack, personal, data, online, facebookPulse, highlightFacebook
                        )(this, page)
                    }
                }
                // The error card is hidden during a match, even if games data reports an error.
                if (data.value.error != null && online.value.match == null) {
                    Surface(
                        Modifier
                            .align(Alignment.TopCenter)
                            .padding(12.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = EB.surfaceHigh
                    ) {
                        // Floats at the top centre over whichever page is showing, inside a
                        // rounded surface.
                        GamesErrorContent(store, data)
                    }
                }
                // Called last in the Box, so whatever it draws sits above the page and the error
                // card.
                OnlineError(online.value, live)
            }
        }
    }
}
