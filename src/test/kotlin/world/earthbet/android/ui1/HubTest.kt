package world.earthbet.android.ui1

import world.earthbet.android.AppTest
import org.junit.Test

/** The restored session's hub, its worlds, and a session that expires. */
class HubTest : AppTest() {
    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test fun restoresTheSavedSession() {
        find("Salut ${me.pseudo}")
    }

    @Test fun eachWorldOpensItsUniverseAndBackReturnsToTheHub() {
        listOf("Seismic", "Sports", "Casino", "Predict").forEachIndexed { i, world ->
            tap(world)
            find("$world.")
            find("Cet univers aura sa propre app.")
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
        server.store.forgetTokens(me.pseudo)
        tap("Games")
        find("Ta session a expiré. Reconnecte-toi.")
        find("Se connecter")
    }
}
