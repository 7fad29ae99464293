/*
 * UI tests of the friends page, signed in as AppTest's me user, against the StandInServer's store.
 * Each test seeds friendships, requests or outages directly in server.store or over the API, then
 * opens Games and its Amis tab. It checks both what the screen shows and, through names, what the
 * server now holds. Rows may lie off screen, so node scrolls the first scrollable list to the row
 * before using it.
 */
package world.earthbet.android.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import world.earthbet.android.AppTest
import world.earthbet.android.data.rows

class FriendsTest : AppTest() {
    /**
     * Friends is a tab inside Games, so every test needs both taps.
     */
    private fun openFriends() { openGames(); tap("Amis") }

    /** The node holding both texts (a friend's row, a chip and its count), scrolled to. */
    private fun node(a: String, b: String = ""): SemanticsNodeInteraction {
        // With b empty, the substring match accepts any node with text, so node(a) matches on the
        // first text alone.
        val m = hasText(a) and hasText(b, substring = true)
        // Scrolling throws until the list and a matching item exist, so runCatching turns each
        // failed attempt into a retry until one succeeds or ten seconds pass.
        compose.waitUntil(10_000) { runCatching { compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(m) }.isSuccess }
        return compose.onNode(m)
    }

    /**
     * Reads a list from the API path and keeps each row's name, so server state can be compared
     * with the screen.
     */
    private fun names(path: String, key: String) = rows(api(path), key).map { it.getString("name") }

    /**
     * Signs up two users and has each send me a friend request, returning them in sign-up order.
     */
    private fun requestMe() = listOf(signUp(), signUp()).onEach { api("friends/requests", "POST", JSONObject().put("userId", me.id), it.token) }

    @Test fun seesFriendsWithTheirStatus() {
        val away = signUp(); val busy = signUp()
        listOf(away.pseudo, busy.pseudo, "Yanis").forEach { server.store.befriend(me.pseudo, it) }
        // Queuing this friend for a two-player match puts them in game, which their row shows with
        // the game id.
        api("matchmaking", "POST", JSONObject().put("gameId", "quizbet").put("players", 2), busy.token)
        openFriends()
        node("Yanis", "En ligne")
        // Matched as a substring, because more text follows the separator.
        node(away.pseudo, "Hors ligne · ")
        node(busy.pseudo, "Joue à quizbet")
    }

    @Test fun filtersFriendsAndShowsAnEmptyFilter() {
        val away = signUp()
        listOf(away.pseudo, "Noor").forEach { server.store.befriend(me.pseudo, it) }
        openFriends()
        node(away.pseudo)
        // Each chip shows its count: one friend online, none in game, no favourites. An empty
        // filter shows its own hint in place of rows.
        node("En ligne", "1").performClick()
        node("Noor"); gone(away.pseudo)
        node("En jeu", "0").performClick()
        node("Personne ne joue en ce moment.")
        node("Favoris", "0").performClick()
        node("Maintiens un ami pour l'ajouter à tes favoris.")
    }

    @Test fun marksAFavouriteKeptOnTheDevice() {
        server.store.befriend(me.pseudo, "Noor")
        openFriends()
        node("Noor", "En ligne").performTouchInput { longClick() }
        find("Favori")
        // Recreating the activity shows the favourite is kept outside screen state; the chip's
        // count must still read 1.
        compose.activityRule.scenario.recreate()
        node("Favoris", "1").performClick()
        node("Noor")
    }

    @Test fun removesAFriend() {
        val other = signUp()
        server.store.befriend(me.pseudo, other.pseudo)
        openFriends()
        node(other.pseudo)
        tap("Retirer ${other.pseudo}")
        // The second tap confirms the removal; the server list must then be empty as well.
        tap("Retirer")
        node("Aucun ami pour l'instant.")
        assertEquals(emptyList<String>(), names("social", "friends"))
    }

    @Test fun opensAFriendsProfile() {
        server.store.befriend(me.pseudo, "Noor")
        openFriends()
        node("Noor").performClick()
        find("@noor · Niveau 2"); find("Victoires"); find("Jouer ensemble")
        tap("Fermer")
        gone("@noor · Niveau 2")
    }

    @Test fun sendsARequestThenCancelsItFromTheReopenedProfile() {
        openFriends()
        tap("Lina")
        tap("Ajouter en ami")
        find("Demande envoyée")
        // The request reaches the server asynchronously, so its sent list is polled rather than
        // read once.
        until { names("friends/requests", "sent") == listOf("Lina") }
        tap("Fermer")
        gone("Demande envoyée")
        tap("Lina")
        // On the reopened profile, the button still reads as sent, and tapping it cancels the
        // request and brings back the add button.
        tap("Demande envoyée")
        find("Ajouter en ami")
        until { names("friends/requests", "sent").isEmpty() }
    }

    @Test fun acceptsAndDeclinesReceivedRequests() {
        val (a, b) = requestMe()
        openFriends()
        tap("Demandes d'ami")
        find(b.pseudo)
        // The first Accepter belongs to a, whose row then goes; b is refused, leaving a as the
        // only friend and no received request.
        compose.onAllNodesWithText("Accepter")[0].performClick()
        gone(a.pseudo)
        tap("Refuser")
        find("Aucune demande en attente.")
        assertEquals(listOf(a.pseudo), names("social", "friends"))
        assertEquals(emptyList<String>(), names("friends/requests", "received"))
    }

    @Test fun searchesTheRequests() {
        val (a, b) = requestMe()
        openFriends()
        tap("Demandes d'ami")
        find(b.pseudo)
        val bar = compose.onNodeWithContentDescription("Rechercher dans les demandes")
        // Typing a's pseudo hides b. A query matching nobody shows an empty message naming the
        // query, on the Envoyées tab as well. An empty query shows the plain empty text.
        bar.performTextReplacement(a.pseudo)
        gone(b.pseudo); find(a.pseudo)
        bar.performTextReplacement("zzz")
        find("Aucune demande pour « zzz ».")
        tap("Envoyées")
        find("Aucune demande pour « zzz ».")
        bar.performTextReplacement("")
        find("Tu n'as aucune demande en cours.")
    }

    @Test fun aFailedProfileLoadRetries() {
        server.store.befriend(me.pseudo, "Noor")
        // Marking this user's profile path as down makes its load fail until the list is cleared.
        server.store.down += "users/" + server.store.userId("Noor")
        openFriends()
        node("Noor").performClick()
        // The retry action ends a longer line of text, hence the substring match.
        val retry = find("· Réessayer", substring = true)
        server.store.down.clear()
        retry.performClick()
        find("@noor · Niveau 2")
    }

    @Test fun requestsASuggestion() {
        openFriends()
        // The suggestion's add button is tapped; the server must then list that user as sent.
        find("Ajouter").performClick()
        find("Envoyée")
        assertEquals(listOf("Lina"), names("friends/requests", "sent"))
    }

    @Test fun reactsToAnActivity() {
        server.store.befriend(me.pseudo, signUp().pseudo)
        openFriends()
        // A new friend produces a feed entry; liking it switches the button's text, and the server
        // marks the first feed row as reacted.
        tap("J'aime")
        find("Je n'aime plus")
        assertTrue(rows(api("social"), "feed")[0].getBoolean("reacted"))
    }

    @Test fun findsAPlayerOrNone() {
        openFriends()
        tap("Ajouter un ami")
        find("Rechercher un joueur")
        val bar = compose.onNodeWithContentDescription("Rechercher un joueur")
        // A partial, lowercase query finds the player, whose profile opens on tap.
        bar.performTextReplacement("noo")
        tap("Noor")
        find("@noor · Niveau 2")
        tap("Fermer")
        bar.performTextReplacement("zzz")
        find("Aucun joueur trouvé")
    }

    @Test fun sharesMyLink() {
        openFriends()
        tap("Ajouter un ami")
        find("Rechercher un joueur")
        // The share action is reached from a search that finds nobody.
        compose.onNodeWithContentDescription("Rechercher un joueur").performTextReplacement("zzz")
        tap("Partager mon lien")
        // Robolectric records the started activity instead of opening it, so the share intent and
        // its text can be inspected.
        val sent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains(me.pseudo))
    }
}
