package world.earthbet.android.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import world.earthbet.android.AppTest

/** Rooms, queue and matches on the stand-in: the Games screen's live connection. */
abstract class LiveTest : AppTest() {
    /** A private room of 4 seats made through the REST API by [token]'s user; returns its code. */
    fun room(gameId: String = "quizbet", rounds: Int = 2, seconds: Int = 20, token: String = me.token) = api("rooms", "POST", JSONObject()
        .put("gameId", gameId).put("isPublic", false).put("maxPlayers", 4).put("settings", JSONObject().put("rounds", rounds).put("seconds", seconds)), token)
        .getJSONObject("room").getString("code")

    /**
     * Null when the token's user sits in no room. Tests read playing and settings from it after a
     * UI action.
     */
    fun mine(token: String = me.token): JSONObject? = api("rooms/mine", token = token).optJSONObject("room")

    /** Into Games; with a room, until its lobby shows. */
    fun games(lobby: Boolean = false) {
        tap("Games")
        if (lobby) find("CODE DU SALON") else { find("Accueil"); gone("Connexion au serveur…") }
    }

    /** The room setup sheet, opened as a person would: "Créer un salon" on the Friends tab. */
    fun roomSetup() {
        tap("Amis")
        tap("Créer un salon")
        find("Créer le salon")
    }

    fun setup(text: String): SemanticsNodeInteraction = find(text)

    fun type(field: String, text: String) = find(field).performTextInput(text)
}
