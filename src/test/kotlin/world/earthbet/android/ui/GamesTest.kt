/*
 * UI tests of the Games section: catalogue, tabs, search, family and game pages, quick play, daily
 * challenge, info sheet, staked mode, error retry and back navigation. Tests that need the live
 * connection first wait for the connecting banner to go, then poll the server's match table under
 * its lock. Side effects are checked on the server through api or server.store, not only on
 * screen.
 */
package world.earthbet.android.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import world.earthbet.android.AppTest

class GamesTest : AppTest() {
    /**
     * The banner ends with a Unicode ellipsis, so the text has to match it exactly.
     */
    private fun connected() = gone("Connexion au serveur\u2026")

    /**
     * Sends a system back through the activity's dispatcher on the UI thread, as a device back
     * press would.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    private fun matched(mode: String) = until {
        // Holds the store lock while scanning, since the server's own threads change the matches;
        // true once any match in this mode includes me.
        server.store.locked { server.store.matches.values.any { m -> m.mode == mode && m.players.any { it.id == me.id } } }
    }

    @Test fun entersGamesAndSeesTheCatalogue() {
        openGames()
        find("Partie rapide."); find("Originals"); find("Classiques"); find("Mots & quiz"); find("Jackpot")
    }

    @Test fun switchesTabs() {
        openGames()
        tap("Classement")
        gone("Défi quotidien")
        compose.onNode(hasText("Classement") and isSelected()).assertExists()
        tap("Accueil")
        find("Défi quotidien")
    }

    @Test fun searchesByTitleTaglineAndFamilyOrFindsNothing() {
        openGames()
        tap("Rechercher un jeu")
        find("Un titre, un thème ou une famille")
        val field = compose.onNode(hasSetTextAction())
        // Each query replaces the last one: a partial title, a family word and a theme word each
        // bring up different games while others drop out.
        field.performTextReplacement("impost")
        find("Impostor"); gone("QuizBet")
        field.performTextReplacement("cartes")
        find("THE ONE"); gone("Impostor")
        field.performTextReplacement("bluff")
        find("Viral"); find("Impostor")
        field.performTextReplacement("zzz")
        find("Aucun jeu trouvé")
    }

    @Test fun opensAFamily() {
        openGames()
        tap("Tout voir")
        // The family page replaces the home tab, so the daily challenge is gone.
        find("Originals.", substring = true); find("5 jeux"); gone("Défi quotidien")
        // A game that cannot be played online yet has no quick play.
        tap("Jackpot")
        find("Bientôt jouable en ligne."); gone("Partie rapide")
    }

    @Test fun readsAGamesRulesAndJoinsItsOpenRoom() {
        val host = signUp()
        // Another user opens a public room for the game behind the THE ONE card, so its game page
        // lists that room.
        val code = api("rooms", "POST", JSONObject().put("gameId", "unobet").put("isPublic", true).put("maxPlayers", 4), host.token)
            .getJSONObject("room").getString("code")
        openGames()
        // The first "THE ONE" is the quick-play card; the second is the Originals shelf.
        find("Originals")
        compose.onAllNodesWithText("THE ONE")[1].performClick()
        find("2 à 6 joueurs · 15 min"); find("Les +2 et +4 s'empilent ; qui ne peut pas suivre pioche le total.")
        // Joining is checked on the server: the store must place me in the room with that code.
        tap("Salon $code", substring = true)
        until { server.store.locked { server.store.roomOf(me.id)?.code } == code }
    }

    @Test fun quickPlayQueuesTheUser() {
        openGames()
        connected()
        tap("QuizBet")
        // Once the home tab's content is gone, the queue is checked on the server.
        gone("Défi quotidien")
        matched("quick")
    }

    @Test fun dailyChallengeStartsAMatch() {
        openGames()
        connected()
        tap("Défi quotidien")
        matched("daily")
    }

    @Test fun infoSheetShowsItsText() {
        openGames()
        // Scrolled into view, the row lies under the tab bar: a swipe brings it above.
        find("Jeu responsable").performScrollTo()
        // Swipes from the middle of the first scrollable to its top, lifting the content by half
        // its height.
        compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeUp(centerY, top) }
        tap("Jeu responsable")
        find("Fais des pauses", substring = true)
        tap("Annuler")
        // The full sentence is matched here, while the find above used only its start.
        gone("Fais des pauses et garde le jeu à sa place.")
    }

    @Test fun stakedModeAsksForTheWaitlist() {
        openGames()
        tap("Mise")
        tap("Me prévenir à l'ouverture")
        find("Tu seras prévenu à l'ouverture")
        // The waitlist choice must be saved in the server's settings, not only shown on screen.
        assertTrue(api("me/settings").getJSONObject("settings").getBoolean("stakeWaitlist"))
        // Gratuit appears more than once; the last match is tapped to switch back to free mode.
        compose.onAllNodesWithText("Gratuit").onLast().performClick()
        gone("Tu seras prévenu à l'ouverture")
    }

    @Test fun errorCardRetries() {
        server.store.down += "ranking"
        openGames()
        find("Service indisponible (ranking).")
        // The outage is cleared before the retry, so the second load succeeds and removes the
        // error card.
        server.store.down -= "ranking"
        tap("Réessayer")
        gone("Service indisponible (ranking).")
    }

    @Test fun backLeavesTheDeeperPageThenGames() {
        openGames()
        tap("Rechercher un jeu")
        find("Rechercher.", substring = true)
        // Back first closes the search page, then the staked page, then leaves Games for the hub.
        back()
        find("Défi quotidien")
        tap("Mise")
        find("Me prévenir à l'ouverture")
        back()
        gone("Me prévenir à l'ouverture")
        back()
        find("Choisis ton monde", substring = true)
        gone("Accueil")
    }
}
