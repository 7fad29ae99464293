/*
 * UI tests of the hub for a restored session: the greeting, its cascading entrance, the four
 * worlds with both ways back, and the return to sign-in once the server forgets the token.
 */
package world.earthbet.android.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import world.earthbet.android.AppTest
import org.junit.Assert.assertTrue
import org.junit.Test

/** The restored session's hub, its worlds, and a session that expires. */
class HubTest : AppTest() {
    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Waits for idle so the back press has finished recomposing before the next find.
        compose.waitForIdle()
    }

    @Test fun restoresTheSavedSession() {
        find("Salut ${me.pseudo}")
    }

    @Test fun theHubCascadesInOnceTheIntroEnds() {
        val title = "Salut ${me.pseudo}"; val footer = "Un compte, tous les mondes EARTHBET."
        // With the clock paused, frames are advanced one at a time until the footer exists, so
        // positions can be sampled at known times after it appears.
        compose.mainClock.autoAdvance = false
        until { compose.mainClock.advanceTimeByFrame(); compose.onAllNodesWithText(footer).fetchSemanticsNodes().isNotEmpty() }
        fun y(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y
        compose.mainClock.advanceTimeBy(100)
        val early = y(title) to y(footer)
        compose.mainClock.advanceTimeBy(3_000)
        // The title (second in the cascade) has started to rise while the footer (last) still waits.
        assertTrue(early.second - y(footer) > early.first - y(title) + 2)
    }

    @Test fun eachWorldOpensItsUniverseAndBackReturnsToTheHub() {
        listOf("Seismic", "Sports", "Casino", "Predict").forEachIndexed { i, world ->
            tap(world)
            find("$world.")
            find("Cet univers aura sa propre app.")
            // Even-indexed worlds leave through the page's button and odd ones through system
            // back, so both paths are covered.
            if (i % 2 == 0) tap("Retour à EARTHBET") else back()
            gone("Cet univers aura sa propre app.")
            find("Salut ${me.pseudo}")
        }
        openGames()
        back()
        gone("Accueil")
        find("Salut ${me.pseudo}")
    }

    @Test fun anExpiredSessionReturnsToSignIn() {
        find("Salut ${me.pseudo}")
        // Once the tokens are forgotten, the next request gets a 401, which must end the session
        // and show the sign-in screen with its message.
        server.store.forgetTokens(me.pseudo)
        tap("Games")
        find("Ta session a expiré. Reconnecte-toi.")
        find("Se connecter")
    }
}
