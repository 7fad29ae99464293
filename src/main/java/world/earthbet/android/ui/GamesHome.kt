/*
 * Builds the Games catalogue pages: the home tab, search, a family's list and a game's detail
 * page, plus private building blocks they share. Games come in as a `List<Game>` and are filtered
 * here; user actions leave through callbacks carrying a game id or a title. `GameDetail` is the
 * one place that calls `OnlineGames` directly, for quick play and joining rooms. Deeper pages all
 * wrap their content in `Page`. `playableGames` decides which games get quick play on both home
 * and detail.
 */
package world.earthbet.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import world.earthbet.android.data.Game
import world.earthbet.android.data.GamesState
import world.earthbet.android.data.OnlineGames
import world.earthbet.android.data.OnlineState

/** The Home tab: the mode switch, the daily challenge, quick play, the catalogue by family and the info entries. */
@Composable
fun GamesHome(
    games: List<Game>, data: GamesState, onPick: (String) -> Unit, onSearch: () -> Unit, onFamily: (String) -> Unit,
    onStakeInfo: (String) -> Unit, onOpenStake: () -> Unit, onQuick: (String) -> Unit,
) {
    // The bottom padding adds `LocalTabBarPadding` so the last item can scroll clear of the tab
    // bar. With the bar shown that value is 84.dp, giving 108.dp; with it hidden, 24.dp.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 8.dp, bottom = LocalTabBarPadding.current + 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Choosing "Mise" opens the staked mode; its screen switches back to free.
        Brand(Modifier.padding(horizontal = 20.dp), games = true) { ModeSwitch(staked = false) { if (it) onStakeInfo("Mise") } }
        // The search icon only calls `onSearch`; the query itself lives with the caller and is
        // passed to `GameSearch`.
        GamesHeading("Games", "Joue entre amis") { GlassIcon(Icons.Filled.Search, "Rechercher un jeu", onSearch) }
        // The daily challenge card sends its own title to `onStakeInfo`, the same route the info
        // rows below use.
        Row(
            Modifier.padding(horizontal = 20.dp).fillMaxWidth().glass(RoundedCornerShape(22.dp)).pressable { onStakeInfo("Défi quotidien") }.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The card always shows the quizbet glyph, whichever games are in the list.
            GameGlyph("quizbet")
            Column(Modifier.weight(1f)) {
                Text("Défi quotidien", style = bodyStyle(17, FontWeight.SemiBold))
                Text("Un quiz par jour, contre d'autres joueurs.", color = EB.secondary, style = bodyStyle(14))
            }
            Icon(Icons.Filled.ChevronRight, null, tint = EB.games)
        }
        // The quick-play shelf gets the display-style title, unlike the family shelves below it.
        ShelfTitle("Partie rapide", display = true)
        // Only games listed in `playableGames` appear here, in the order of `games`. Every card is
        // labelled "Jouer", and a tap sends the id to `onQuick` rather than `onPick`.
        Shelf(games.filter { it.id in playableGames }, "Jouer", onQuick)
        // There is one shelf per entry of `Game.families`, in that map's order. A family with no
        // games still shows its title over an empty row.
        Game.families.forEach { (id, title) ->
            ShelfTitle(title) { onFamily(id) }
            // A null action lets each card show its badge instead.
            Shelf(games.filter { it.family == id }, null, onPick)
        }
        // The "En savoir plus" label heads the group of info rows below.
        SectionLabel("En savoir plus")
        // The first row calls `onOpenStake` directly. The other two pass their own title to
        // `onStakeInfo`.
        GroupCard {
            InfoRow("Jouer entre amis", onOpenStake)
            IosDivider(20.dp)
            InfoRow("Comment ça marche") { onStakeInfo("Comment ça marche") }
            IosDivider(20.dp)
            InfoRow("Jeu responsable") { onStakeInfo("Jeu responsable") }
        }
    }
}

/** A local filter of the catalogue by title, tagline or family; an empty query lists the families. */
@Composable
fun GameSearch(games: List<Game>, query: String, onQuery: (String) -> Unit, onPick: (String) -> Unit, onFamily: (String) -> Unit, onBack: () -> Unit) {
    // Search runs inside `Page`, so the back button and system back both call `onBack`.
    Page(onBack) {
        GamesHeading("Rechercher", "Un titre, un thème ou une famille")
        SearchInput(query, "Rechercher un jeu", onQuery)
        // The query is trimmed first. A query of only spaces counts as empty and shows the
        // families, and " uno " is searched as "uno".
        val q = query.trim()
        if (q.isEmpty()) GroupCard {
            // `i > 0` draws dividers only between rows, so the first row has none above it.
            Game.families.entries.forEachIndexed { i, (id, title) ->
                if (i > 0) IosDivider(20.dp)
                InfoRow(title) { onFamily(id) }
            }
        } else {
            // This is a case-insensitive substring match against title, tagline and family title.
            // A game whose family is missing from `Game.families` matches on title and tagline
            // only.
            val found = games.filter { g -> listOf(g.title, g.tagline, Game.families[g.family].orEmpty()).any { it.contains(q, ignoreCase = true) } }
            // When nothing matches, a message replaces the list so the page is never an empty
            // card.
            if (found.isEmpty()) EmptyMessage(Icons.Filled.SearchOff, "Aucun jeu trouvé", "Essaie un autre titre ou une famille.")
            else GameList(found, onPick)
        }
    }
}

/**
 * Lists the games of one family. The heading falls back to the raw id when `Game.families` has no
 * title for it, and the count reads "0 jeux" when none match.
 */
@Composable
fun FamilyPage(id: String, games: List<Game>, onPick: (String) -> Unit, onBack: () -> Unit) {
    val list = games.filter { it.family == id }
    Page(onBack) {
        GamesHeading(Game.families[id] ?: id, "${list.size} jeux")
        GameList(list, onPick)
    }
}

/** A game's page: its summary, quick play and rooms for the playable games, its rules. */
@Composable
fun GameDetail(game: Game, data: GamesState, online: OnlineState, live: OnlineGames, onBack: () -> Unit, onInfo: (String) -> Unit) {
    // The detail page stacks, in order: header, tagline, play actions, numbered rules, then any
    // open rooms.
    Page(onBack) {
        Row(Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            GameGlyph(game.id, 72.dp)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The badge line appears only when the game has a non-empty badge.
                if (game.badge.isNotEmpty()) BadgeLabel(game.badge)
                Text(game.title, style = displayStyle(30))
                Text(game.summary, color = EB.secondary, style = bodyStyle(14))
            }
        }
        // The tagline is drawn in white at 85% opacity, lighter than the title and summary above
        // it.
        Text(game.tagline, Modifier.padding(horizontal = 20.dp), color = Color.White.copy(alpha = 0.85f), style = bodyStyle(16))
        // Playable games get two action pills. Every other game gets a "coming soon" line instead.
        if (game.id in playableGames) {
            Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Quick play is disabled while `online.connected` is false. A tap calls
                // `live.quick(game)` with no callback in between.
                Pill("Partie rapide", true, Modifier.weight(1f), online.connected) { live.quick(game) }
                // This title is the one `GamesSheet` matches to open room setup.
                Pill("Créer un salon", false, Modifier.weight(1f)) { onInfo("Créer un salon") }
            }
        } else Text("Bientôt jouable en ligne.", Modifier.padding(horizontal = 20.dp), color = EB.secondary, style = bodyStyle(14))
        SectionLabel("Règles")
        GroupCard {
            // Rules are numbered from 1. Dividers are inset 48.dp, past the number column.
            game.rules.forEachIndexed { i, rule ->
                if (i > 0) IosDivider(48.dp)
                Row(Modifier.padding(16.dp, 14.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    Text("${i + 1}", color = EB.games, style = bodyStyle(15, FontWeight.Bold))
                    Text(rule, style = bodyStyle(15))
                }
            }
        }
        // The open public rooms of this game, as the socket's rooms_watch reports them.
        val rooms = online.rooms.filter { it.optString("gameId") == game.id }
        // The section and its label are left out entirely when no room matches this game's id.
        if (rooms.isNotEmpty()) {
            SectionLabel("Salons ouverts")
            GroupCard {
                rooms.forEachIndexed { i, room ->
                    if (i > 0) IosDivider(16.dp)
                    // A tap joins by the room's `code`. `optString` yields an empty string when
                    // the field is absent.
                    Row(Modifier.pressable { live.join(room.optString("code")) }.padding(16.dp, 14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Salon ${room.optString("code")}", Modifier.weight(1f), style = bodyStyle(15, FontWeight.SemiBold))
                        // The count comes from the length of `players` (0 when absent) over
                        // `maxPlayers` (0 when absent). Two players in a four-seat room reads "2/4
                        // · Rejoindre".
                        Text("${room.optJSONArray("players")?.length() ?: 0}/${room.optInt("maxPlayers")} · Rejoindre", color = EB.games, style = bodyStyle(14))
                    }
                }
            }
        }
    }
}

/** A deeper page: a back button over a scrolling column; the system back leaves it too. */
@Composable
private fun Page(onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Registering `onBack` with `BackHandler` makes system back do the same thing as the on-screen
    // button while the page is composed.
    BackHandler(onBack = onBack)
    // Each page gets its own scroll state and a fixed 32.dp bottom padding; the tab-bar padding is
    // not added here.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 8.dp, bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // The back button sits alone in a row padded like the page content.
        Row(Modifier.padding(horizontal = 20.dp)) { GlassIcon(Icons.AutoMirrored.Filled.ArrowBackIos, "Retour", onBack) }
        content()
    }
}

/** A horizontal shelf of game cards; [action] labels each card when set. */
@Composable
private fun Shelf(games: List<Game>, action: String?, onClick: (String) -> Unit) {
    // The padding comes after `horizontalScroll`, so it belongs to the scrolled content. The first
    // card starts 20.dp in and the last card ends 20.dp before the row's end.
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Cards are a fixed 140.dp wide, and a tap sends the game's id to `onClick`.
        games.forEach { g ->
            Column(
                Modifier.width(140.dp).glass(RoundedCornerShape(22.dp)).pressable { onClick(g.id) }.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The glyph is 54.dp on shelf cards.
                GameGlyph(g.id, 54.dp)
                // The title is held to one line so every card in the row starts its tagline at the
                // same height.
                Text(g.title, style = bodyStyle(16, FontWeight.SemiBold), maxLines = 1)
                // The tagline may take two lines before it is cut.
                Text(g.tagline, color = EB.secondary, style = bodyStyle(13), maxLines = 2)
                // The action label and the badge exclude each other. The badge shows only when
                // there is no action and it is non-empty.
                if (action != null) Text(action, color = EB.games, style = bodyStyle(14, FontWeight.SemiBold))
                else if (g.badge.isNotEmpty()) BadgeLabel(g.badge)
            }
        }
    }
}

/**
 * A vertical list of games in one card. Dividers are inset 76.dp so they start past the glyph.
 */
@Composable
private fun GameList(games: List<Game>, onPick: (String) -> Unit) {
    // The whole list sits inside a single `GroupCard`.
    GroupCard {
        games.forEachIndexed { i, g ->
            if (i > 0) IosDivider(76.dp)
            // A tap sends the game's id to `onPick`.
            Row(Modifier.pressable { onPick(g.id) }.padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                GameGlyph(g.id)
                Column(Modifier.weight(1f)) {
                    Text(g.title, style = bodyStyle(16, FontWeight.SemiBold))
                    Text(g.tagline, color = EB.secondary, style = bodyStyle(13), maxLines = 1)
                }
                // The badge sits at the row's end when non-empty, after the weighted text column.
                if (g.badge.isNotEmpty()) BadgeLabel(g.badge)
            }
        }
    }
}

/**
 * A full-width row with a title and a chevron. The whole row is the tap target.
 */
@Composable
private fun InfoRow(title: String, onClick: () -> Unit) {
    // `fillMaxWidth` comes before `pressable`, so the press area spans the card's full width.
    Row(Modifier.fillMaxWidth().pressable(onClick = onClick).padding(20.dp, 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = bodyStyle(16))
        // The chevron has no content description; the title is what identifies the row.
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = EB.tertiary)
    }
}

/**
 * Filled pills draw solid `EB.games` with `EB.bg` text. The others draw glass with white text.
 * `enabled` is passed only to `pressable`.
 */
@Composable
private fun Pill(text: String, filled: Boolean, modifier: Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // `heightIn` sets a 50.dp minimum and `wrapContentHeight` then centres the text inside it.
    // Background and glass come before `pressable`, so they cover the whole pill.
    Text(
        text,
        modifier.heightIn(min = 50.dp).then(if (filled) Modifier.background(EB.games, CircleShape) else Modifier.glass(CircleShape))
            .pressable(enabled = enabled, onClick = onClick).wrapContentHeight(),
        color = if (filled) EB.bg else Color.White, style = bodyStyle(15, FontWeight.Bold), textAlign = TextAlign.Center,
    )
}
