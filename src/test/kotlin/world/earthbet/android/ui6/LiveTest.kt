package world.earthbet.android.ui6

import android.view.ViewGroup.LayoutParams
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject
import world.earthbet.android.AppTest
import world.earthbet.android.data.Game
import world.earthbet.android.data.OnlineGames
import world.earthbet.android.ui.EarthBetTheme
import world.earthbet.android.ui.RoomSetup

/** Rooms, queue and matches on the stand-in: the Games screen's live connection. */
abstract class LiveTest : AppTest() {
    /** A private room of 4 seats made through the REST API by [token]'s user; returns its code. */
    fun room(gameId: String = "quizbet", rounds: Int = 2, seconds: Int = 20, token: String = me.token) = api("rooms", "POST", JSONObject()
        .put("gameId", gameId).put("isPublic", false).put("maxPlayers", 4).put("settings", JSONObject().put("rounds", rounds).put("seconds", seconds)), token)
        .getJSONObject("room").getString("code")

    fun mine(token: String = me.token): JSONObject? = api("rooms/mine", token = token).optJSONObject("room")

    /** Into Games; with a room, until its lobby shows. */
    fun games(lobby: Boolean = false) {
        tap("Games")
        if (lobby) find("CODE DU SALON") else { find("Accueil"); gone("Connexion au serveur…") }
    }

    /**
     * The room setup sheet's content over the Games screen, on the screen's live connection. GamesSheet ("Créer un
     * salon") hosts it in the app; the test shows it itself so that it does not depend on how that sheet is reached.
     */
    fun roomSetup() = compose.runOnUiThread {
        val live = ViewModelProvider(compose.activity)["online:${me.id}", OnlineGames::class.java]
        compose.activity.addContentView(ComposeView(compose.activity).apply {
            setContent {
                var open by remember { mutableStateOf(true) }
                if (open) EarthBetTheme { Box(Modifier.testTag("setup")) { RoomSetup(Game.load(context), null, live) { open = false } } }
            }
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** The node showing [text] in the room setup (or in its game menu), once there. */
    fun setup(text: String): SemanticsNodeInteraction {
        val node = (hasText(text) or hasContentDescription(text)) and (hasAnyAncestor(hasTestTag("setup")) or hasAnyAncestor(isPopup()))
        compose.waitUntil(10_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(node)
    }

    fun type(field: String, text: String) = find(field).performTextInput(text)
}
