/*
 * Builds the Friends tab as one LazyColumn that shows, in priority order, the add-friend search,
 * the friend requests, the full activity feed or the main page, each chosen by a saveable flag and
 * closed together by back. Social rows come from data.social while requests are fetched separately
 * into local state and reloaded after each change. The helper functions below perform network
 * actions in the screen's coroutine scope, writing results and errors into the MutableState
 * holders they are given.
 */
package world.earthbet.android.ui

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.ManageAccounts
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import world.earthbet.android.data.GamesState
import world.earthbet.android.data.GamesViewModel
import world.earthbet.android.data.OnlineGames
import world.earthbet.android.data.rows

/**
 * The Friends tab: the header with its add-friend button, shortcuts, the requests entry, activity,
 * suggestions and the filtered friends; the add-friend search, the requests and the whole activity
 * open in its place, and a player's profile opens as a sheet over it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendsScreen(data: GamesState, store: GamesViewModel, onChat: (String) -> Unit, onOpenFacebook: () -> Unit, onCreateRoom: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Keyed by account id, so signing in as someone else gives a fresh OnlineGames instead of the
    // previous user's; with no account the key ends in "null".
    val live = viewModel<OnlineGames>(key = "online:${store.auth.state.value.account?.id}")
    val connected = live.state.collectAsState().value.connected
    // Saveable: the open sub-page, filter, request tab and typed texts survive rotation.
    val profile = rememberSaveable { mutableStateOf<String?>(null) }
    val addOpen = rememberSaveable { mutableStateOf(false) }
    val activityOpen = rememberSaveable { mutableStateOf(false) }
    val requestsOpen = rememberSaveable { mutableStateOf(false) }
    val selected = rememberSaveable { mutableIntStateOf(0) }
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val query = rememberSaveable { mutableStateOf("") }
    val find = rememberSaveable { mutableStateOf("") }
    // Not saveable: search results, hidden suggestions, favourites and loaded requests are rebuilt
    // when the screen is recreated.
    val found = remember { mutableStateOf<List<JSONObject>?>(null) }
    val hidden = remember { mutableStateOf(setOf<String>()) }
    // Read from preferences once when the screen enters composition; toggleFavorite then keeps
    // this state and the stored set in step.
    val favs = remember { mutableStateOf(context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getStringSet("favorites", null).orEmpty()) }
    val requests = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The requests follow every change of the social data (a request sent, answered or received).
    LaunchedEffect(data.social) { loadRequests(scope, store, requests, error, tab) }
    // The effect restarts, cancelling the previous search, whenever the text changes; blank text
    // clears the results, and a failed search keeps the previous results.
    LaunchedEffect(find.value) {
        if (find.value.isBlank()) found.value = null else runCatching { store.search(find.value) }.onSuccess { found.value = it }
    }
    val back = { addOpen.value = false; requestsOpen.value = false; activityOpen.value = false }
    // Enabled only while a sub-page is open, so back otherwise reaches the usual handling.
    BackHandler(addOpen.value || requestsOpen.value || activityOpen.value, back)
    val friends = rows(data.social, "friends").sortedWith(PlayingFirstComparator())
    // Indexed by selected: 0 all, 1 online, 2 playing, 3 favourites; the header's counts map the
    // same list, so counts and filters share indices.
    val filters = listOf<(JSONObject) -> Boolean>({ true }, ::online, ::playing, { it.optString("id") in favs.value })
    val feed = rows(data.social, "feed")
    // The friends left after the chosen filter; when empty, the filter's message replaces the
    // group.
    val mine = friends.filter(filters[selected.intValue])
    // Until the first load succeeds the requests are an empty object.
    val req = requests.value ?: JSONObject()
    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(bottom = LocalTabBarPadding.current + 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Only one sub-page renders at a time; add-friend wins over requests and requests over
        // activity.
        if (addOpen.value) {
            item { PageTitle("Ajouter un ami", back) }
            item { GlassSearchBar(find.value, "Rechercher un joueur") { find.value = it } }
            // Null results (blank query) show nothing below the bar; an empty list shows
            // PlayerSearchEmptyState.
            found.value?.let { list ->
                if (list.isEmpty()) item { PlayerSearchEmptyState(context, store)(this) }
                else item { GroupCard { list.forEachIndexed { i, p -> if (i > 0) IosDivider(); PersonRow(p, Modifier.pressable { profile.value = p.optString("id") }) } } }
            }
        } else if (requestsOpen.value) {
            item { PageTitle("Demandes d'ami", back) }
            // Switching tab filters the same loaded object; no new request is made.
            item { Box(Modifier.padding(horizontal = 20.dp)) { SegmentedCapsule(listOf("Reçues", "Envoyées"), tab.intValue) { tab.intValue = it } } }
            item { FriendRequestsSearchBar(query)(this) }
            // The name filter is case-insensitive on the trimmed query; an empty query keeps every
            // request.
            val list = rows(req, if (tab.intValue == 0) "received" else "sent")
                .filter { it.optString("name").contains(query.value.trim(), true) }
            when {
                error.value != null -> item { FriendRequestsRetryButton(scope, store, error, requests, tab)(this) }
                list.isEmpty() -> item { FriendRequestsEmptyState(query, tab)(this) }
                else -> item { FriendRequestsGroup(list, view, { profile.value = it }, scope, store, tab, requests, error)(this) }
            }
        } else if (activityOpen.value) {
            item { PageTitle("Activité", back) }
            // Each heart sends feed/{id}/react through store.action; the heart's look follows the
            // reacted flag in the next feed data.
            item { GroupCard { feed.forEachIndexed { i, f -> if (i > 0) IosDivider(); FeedRow(f) { store.action("feed/${f.optString("id")}/react") } } } }
        } else {
            item { BrandItemContent(addOpen)(this) }
            item {
                Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each pair is a label and its callback, drawn as two equal-width glass pills.
                    listOf("Amis Facebook" to onOpenFacebook, "Créer un salon" to onCreateRoom).forEach { (label, go) ->
                        Text(
                            label, Modifier.weight(1f).height(44.dp).glass(CircleShape).pressable(onClick = go).wrapContentHeight(),
                            style = bodyStyle(14, FontWeight.SemiBold), textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            item {
                GroupCard {
                    Row(Modifier.fillMaxWidth().pressable { requestsOpen.value = true }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.ManageAccounts, null, tint = EB.games)
                        Text("Demandes d'ami", Modifier.weight(1f).padding(start = 12.dp), style = bodyStyle(16, FontWeight.SemiBold))
                        // The badge counts only received requests and is hidden at zero.
                        val n = rows(req, "received").size
                        if (n > 0) Text("$n", Modifier.background(EB.games, CircleShape).padding(horizontal = 8.dp), color = EB.bg, style = bodyStyle(13, FontWeight.Bold))
                        Icon(Icons.Filled.ChevronRight, null, tint = EB.tertiary)
                    }
                }
            }
            // The activity section appears only when the feed has entries; it receives
            // activityOpen to open the full page.
            if (feed.isNotEmpty()) item { ActivitySectionItem(feed, activityOpen, store) }
            // Hidden suggestions are kept in memory only, so they reappear when the screen is
            // recreated.
            val suggestions = rows(data.social, "suggestions").filter { it.optString("id") !in hidden.value }
            // Ids of sent requests make matching suggestions read "Envoyée" instead of "Ajouter".
            val sent = rows(req, "sent").map { it.optString("id") }.toSet()
            if (suggestions.isNotEmpty()) item { SuggestionsItem(suggestions, sent, profile, store, hidden)(this) }
            // The filter header stays pinned while the list scrolls; it gets one count per filter.
            stickyHeader { FriendsFilterHeader(it, this, selected, filters.map { f -> friends.count(f) }) }
            if (mine.isEmpty()) item { FriendsEmptyMessage(this, selected) }
            else item { GroupCard { FriendsGroupCardContent(mine, profile, context, onChat, store, favs)(this) } }
        }
    }
    // key(id) gives each player's sheet its own state, so switching players starts from an empty
    // profile, closed menu and no dialog.
    profile.value?.let { id ->
        key(id) {
            val person = remember { mutableStateOf<JSONObject?>(null) }
            val failed = remember { mutableStateOf<String?>(null) }
            val menu = remember { mutableStateOf(false) }
            val dialog = remember { mutableStateOf<String?>(null) }
            // sent and busy live per sheet and are reset by the key when another player is opened.
            val sent = remember { mutableStateOf(false) }
            val busy = remember { mutableStateOf(false) }
            val close = { profile.value = null }
            // Runs once per player; the request uses the screen's scope, so closing the sheet does
            // not cancel it.
            LaunchedEffect(Unit) { playerProfileLoad(scope, store, id, person, failed) }
            // Playing together invites the player to a new room of their favourite game when it is
            // playable online, else of the first playable game.
            val game = store.games.filter { it.id in playableGames }.let { g -> g.firstOrNull { it.id == person.value?.optString("favorite") } ?: g.firstOrNull() }
            // Dismissing the sheet clears profile, which removes the sheet and its keyed state.
            ModalBottomSheet(close, sheetState = rememberModalBottomSheetState(true), containerColor = EB.bg) {
                // Without a connection or a playable game the invite callback is null.
                PlayerProfileSheetContent(
                    person, scope, store, id, menu, dialog, failed, { close(); onChat(id) },
                    if (connected && game != null) { { live.invite(game, id); close() } } else null, view, close, sent, busy,
                )
            }
            // A non-null dialog title shows the removal confirmation; cancelling sets it back to
            // null.
            dialog.value?.let {
                // Confirming removes the friend with DELETE friends/{id}, refreshes, and closes
                // the sheet on success; any error goes to failed.
                ActionSheet(it, "", listOf(SheetAction("Retirer", true) { playerProfileAction(scope, busy, store, close, failed, "friends/$id", "DELETE") })) { dialog.value = null }
            }
        }
    }
}

/** A sub-page's title with its back button. */
@Composable
private fun PageTitle(title: String, onBack: () -> Unit) {
    Row(Modifier.padding(horizontal = 20.dp).padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        GlassCircleButton(Icons.AutoMirrored.Filled.ArrowBackIos, "Retour", onBack)
        Text(title, style = displayStyle(28))
    }
}

/**
 * A player with no status object counts as offline; "playing" and any kind other than "offline"
 * count as online.
 */
private fun online(p: JSONObject) = p.optJSONObject("status").let { it != null && it.optString("kind") != "offline" }

/** A player's avatar, name (with a star for a favourite), presence and [trailing] actions. */
@Composable
private fun PersonRow(p: JSONObject, modifier: Modifier, star: Boolean = false, trailing: @Composable RowScope.() -> Unit = {}) {
    val s = p.optJSONObject("status")
    // No status shows the level (1 when absent); "online" and "playing" have their own lines, and
    // every other kind reads as offline with the last-seen time when it parses.
    val (presence, tone) = when (s?.optString("kind")) {
        null -> "Niveau ${p.optInt("level", 1)}" to EB.secondary
        "online" -> "En ligne" to EB.bright
        "playing" -> "Joue à ${s.optString("game")}" to EB.games
        else -> "Hors ligne" + (relativeTime(s.optString("lastSeen"))?.let { " · $it" } ?: "") to EB.tertiary
    }
    Row(
        modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Avatar(p.optString("name"), online = online(p))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p.optString("name"), style = bodyStyle(16, FontWeight.SemiBold), maxLines = 1)
                if (star) Icon(Icons.Filled.Star, "Favori", Modifier.padding(start = 4.dp).size(14.dp), tint = EB.games)
            }
            Text(presence, color = tone, style = bodyStyle(13))
        }
        trailing()
    }
}

/**
 * A compact pill; strong ones use the games colour with dark ink, others the raised surface with
 * white text.
 */
@Composable
private fun Pill(label: String, strong: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) = Text(
    label,
    modifier.height(34.dp).background(if (strong) EB.games else EB.surfaceHigh, CircleShape).pressable(onClick = onClick)
        .padding(horizontal = 14.dp).wrapContentHeight(),
    color = if (strong) EB.bg else Color.White, style = bodyStyle(14, FontWeight.SemiBold), textAlign = TextAlign.Center,
)

/** A friend: a tap opens the profile, a long press toggles the favourite; chat and remove buttons. */
@Composable
fun FriendRow(f: JSONObject, isFavorite: Boolean, onOpen: () -> Unit, onToggleFav: () -> Unit, onChat: () -> Unit, onRemove: () -> Unit) {
    val name = f.optString("name")
    // The remove confirmation is local to the row; onRemove only runs when the sheet's "Retirer"
    // is chosen.
    val confirm = remember { mutableStateOf(false) }
    // A long press toggles the favourite without opening the profile; the star follows isFavorite.
    PersonRow(f, Modifier.pressable(onLongClick = onToggleFav, onClick = onOpen), isFavorite) {
        GlassCircleButton(IosSymbols.bubble, "Écrire à $name", onChat)
        GlassCircleButton(Icons.Filled.PersonRemove, "Retirer $name", { confirm.value = true })
    }
    if (confirm.value) {
        ActionSheet("Retirer $name de tes amis ?", "", listOf(SheetAction("Retirer", true, onRemove))) { confirm.value = false }
    }
}

/** Favourites stay on the device, in the preferences that Haptics also reads. */
fun toggleFavorite(context: Context, favs: MutableState<Set<String>>, id: String) {
    // A new set is assigned instead of mutating, so composition sees the change; apply writes the
    // preferences in the background.
    favs.value = if (id in favs.value) favs.value - id else favs.value + id
    context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putStringSet("favorites", favs.value).apply()
}

fun share(context: Context, store: GamesViewModel) {
    // Opens a plain-text send intent carrying the user's pseudo; startActivity is called directly,
    // with no chooser.
    context.startActivity(
        Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Rejoins-moi sur EarthBet ! Ajoute-moi en ami : ${store.pseudo}"),
    )
}

/**
 * Only kind "playing" counts; a missing status gives false.
 */
fun playing(f: JSONObject): Boolean = f.optJSONObject("status")?.optString("kind") == "playing"

/** One activity entry with its reaction (a heart and the count). */
@Composable
fun FeedRow(f: JSONObject, onReact: () -> Unit) {
    // The filled heart and its "Je n'aime plus" label show when reacted is true; the count appears
    // only above zero.
    val reacted = f.optBoolean("reacted")
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Avatar(f.optString("name"), size = 36.dp)
        Column(Modifier.weight(1f)) {
            Text(f.optString("name") + " " + f.optString("text"), style = bodyStyle(14))
            // A missing or unparseable time hides the line.
            relativeTime(f.optString("at"))?.let { Text(it, color = EB.tertiary, style = bodyStyle(12)) }
        }
        Row(Modifier.pressable(haptic = true, onClick = onReact), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (reacted) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, if (reacted) "Je n'aime plus" else "J'aime",
                Modifier.size(20.dp), tint = if (reacted) EB.games else EB.secondary,
            )
            if (f.optInt("reactions") > 0) Text(" ${f.optInt("reactions")}", color = EB.secondary, style = bodyStyle(13))
        }
    }
}

/** A suggestion's card: a tap opens the profile, "Ajouter" sends a request, the cross hides it. */
@Composable
internal fun SuggestionItemContent(suggestion: JSONObject, sent: Set<String>, profile: MutableState<String?>, store: GamesViewModel, hidden: MutableState<Set<String>>) {
    val id = suggestion.optString("id")
    val name = suggestion.optString("name")
    val mutual = suggestion.optInt("mutual")
    Box(Modifier.width(150.dp).background(EB.surface, RoundedCornerShape(22.dp)).border(1.dp, EB.hairline, RoundedCornerShape(22.dp))) {
        Column(
            Modifier.fillMaxWidth().pressable(onClick = ProfileClickAction(LocalView.current, suggestion, profile)).padding(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Avatar(name, 56.dp, online(suggestion))
            Text(name, style = bodyStyle(15, FontWeight.SemiBold), maxLines = 1)
            // Mutual friends are shown when there are any, else the level, 1 when absent.
            Text(if (mutual > 0) "$mutual en commun" else "Niveau ${suggestion.optInt("level", 1)}", color = EB.secondary, style = bodyStyle(12))
            // The pill is strong until this player appears among sent requests; once sent, a tap
            // does nothing.
            Pill(if (id in sent) "Envoyée" else "Ajouter", id !in sent, Modifier.fillMaxWidth()) {
                if (id !in sent) store.action("friends/requests", body = JSONObject().put("userId", id))
            }
        }
        // The cross hides the suggestion locally; nothing is sent to the server.
        Icon(
            Icons.Filled.Close, "Masquer $name",
            Modifier.align(Alignment.TopEnd).padding(8.dp).size(18.dp).pressable { hidden.value += id }, tint = EB.tertiary,
        )
    }
}

/** The requests of the tab: received ones are accepted or declined, sent ones cancelled. */
@Composable
internal fun FriendRequestsGroupContent(
    list: List<JSONObject>, view: View, onOpen: (String) -> Unit, scope: CoroutineScope, store: GamesViewModel,
    tab: MutableIntState, requests: MutableState<JSONObject?>, error: MutableState<String?>,
) {
    // Each action posts or deletes, then refreshes the social data and reloads requests; a failure
    // at any step shows its message, and the retry replaces the list.
    val act = { path: String, method: String ->
        scope.launch {
            try {
                // Every action sends an empty JSON body, which POST needs to build its request.
                store.request(path, method, JSONObject())
                store.refresh()
                loadRequests(scope, store, requests, error, tab)
            } catch (e: Exception) {
                error.value = e.message ?: "Action impossible. Réessaie."
            }
        }
    }
    list.forEachIndexed { i, r ->
        if (i > 0) IosDivider()
        val id = r.optString("id")
        // Tapping the row opens the player's profile; the pills carry their own clicks.
        PersonRow(r, Modifier.pressable(onClick = OpenFriendAction(onOpen, id))) {
            // Tab 0 holds the received requests, with accept and decline; tab 1 the sent ones,
            // with cancel.
            if (tab.intValue == 0) {
                Pill("Accepter", true, onClick = ToggleFriendAction(view, { act("friends/requests/$it/accept", "POST") }, id))
                Pill("Refuser", false, onClick = ToggleFriendAction(view, { act("friends/requests/$it/decline", "POST") }, id))
            } else {
                Pill("Annuler", false, onClick = ToggleFriendAction(view, { act("friends/requests/$it", "DELETE") }, id))
            }
        }
    }
}

/** Loads the received and sent requests; a failure is shown with its retry. */
internal fun loadRequests(scope: CoroutineScope, store: GamesViewModel, requests: MutableState<JSONObject?>, error: MutableState<String?>, tab: MutableIntState) {
    // Success clears any earlier error; on failure the previously loaded requests stay.
    scope.launch {
        try {
            // Received and sent arrive in one object, read through its "received" and "sent" rows.
            requests.value = store.request("friends/requests")
            error.value = null
        } catch (e: Exception) {
            error.value = e.message ?: "Chargement impossible."
        }
    }
}

/** The profile's "…" menu: a friend can be removed, after the confirmation that [dialog] titles. */
@Composable
internal fun PlayerProfileMenuContent(p: JSONObject?, menu: MutableState<Boolean>, dialog: MutableState<String?>) {
    // The remove item appears only when the profile says isFriend; the menu closes before the
    // confirmation opens.
    if (p?.optBoolean("isFriend") == true) {
        DropdownMenuItem({ Text("Retirer des amis", color = EB.danger) }, {
            menu.value = false
            dialog.value = "Retirer ${p.optString("name")} de tes amis ?"
        })
    }
}

internal fun playerProfileLoad(scope: CoroutineScope, store: GamesViewModel, id: String, person: MutableState<JSONObject?>, error: MutableState<String?>) {
    // The old error is cleared first so a retry hides it at once; on failure person keeps its
    // previous value.
    error.value = null
    scope.launch {
        try {
            person.value = store.request("users/$id")
        } catch (e: Exception) {
            error.value = e.message ?: "Profil indisponible"
        }
    }
}

/** "à l'instant", "il y a 5 min", "il y a 3 h" or "il y a 2 j"; null when [iso] is no instant. */
internal fun relativeTime(iso: String): String? {
    // Whole seconds since the instant, unparseable text giving null. Integer division floors each
    // unit: 5400 s reads "il y a 1 h", 90000 s "il y a 1 j", and a future instant gives a negative
    // count and "à l'instant".
    val s = runCatching { Duration.between(Instant.parse(iso), Instant.now()).seconds }.getOrNull() ?: return null
    return when {
        s < 60 -> "à l'instant"
        s < 3600 -> "il y a ${s / 60} min"
        s < 86400 -> "il y a ${s / 3600} h"
        else -> "il y a ${s / 86400} j"
    }
}

/** Runs one profile action; on success the social data and [person] (the profile of [id]) reload and, when [close], the sheet closes. */
internal fun playerProfileAction(
    scope: CoroutineScope, busy: MutableState<Boolean>, store: GamesViewModel, onDismiss: () -> Unit, error: MutableState<String?>,
    path: String, method: String = "POST", body: JSONObject = JSONObject(), close: Boolean = true,
    person: MutableState<JSONObject?>? = null, id: String = "",
) {
    // busy turns on before the launch and the finally block turns it off after success or failure.
    busy.value = true
    scope.launch {
        try {
            // The steps run in order, so refresh and the profile fetch only happen after the
            // action itself returned.
            store.request(path, method, body)
            store.refresh()
            if (person != null) person.value = store.request("users/$id")
            if (close) onDismiss()
        } catch (e: Exception) {
            // Any exception from the action, the refresh or the profile fetch ends here with its
            // message or the fallback.
            error.value = e.message ?: "Action impossible. Réessaie."
        } finally {
            busy.value = false
        }
    }
}
