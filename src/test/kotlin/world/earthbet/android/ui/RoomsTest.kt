/*
 * Drives the room lobby and the matchmaking queue through the UI. Rooms are made through the API,
 * either by this account or by a second one from signUp. After each UI step, the server's view is
 * read back with mine or the API.
 */
package world.earthbet.android.ui

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class RoomsTest : LiveTest() {
    @Test fun createRoomShowsItsLobby() {
        games()
        roomSetup()
        // Impostor, tapped after QuizBet, is the game kept. One tap on Manches + is expected to
        // take rounds to 3.
        listOf("QuizBet", "Impostor", "Public", "Manches +", "Créer le salon").forEach { setup(it).performClick() }
        find("CODE DU SALON")
        val room = mine()!!
        assertEquals("intrubet", room.getString("gameId"))
        assertEquals(true, room.getBoolean("isPublic"))
        assertEquals(3, room.getJSONObject("settings").getInt("rounds"))
        find(room.getString("code"))
        find("HÔTE")
        find("Lancer la partie")
    }

    @Test fun hostChangesTheSettings() {
        room()
        games(lobby = true)
        // The room starts at 20 seconds, so one step gives 25. Rounds must stay at 2, unchanged by
        // this edit.
        tap("Secondes +")
        find("25")
        until { mine()!!.getJSONObject("settings").optInt("seconds") == 25 }
        assertEquals(2, mine()!!.getJSONObject("settings").getInt("rounds"))
    }

    @Test fun inviteAFriend() {
        server.store.befriend(me.pseudo, "Lina")
        val code = room()
        games(lobby = true)
        tap("Inviter")
        find("Invité")
        // The invite arrives as a message whose roomCode is the room's code.
        val messages = api("messages/${server.store.userId("Lina")}").getJSONArray("messages")
        assertEquals(code, messages.getJSONObject(0).getString("roomCode"))
    }

    @Test fun joinARoomByCode() {
        val host = signUp()
        val code = room(token = host.token)
        games()
        roomSetup()
        setup("Code du salon").performTextInput("ZZZZZZ")
        setup("Rejoindre").performClick()
        find("Salon introuvable.")
        tap("OK")
        gone("Salon introuvable.")
        roomSetup()
        // The code typed in lower case still joins, and the lobby shows it as it was created.
        setup("Code du salon").performTextInput(code.lowercase())
        setup("Rejoindre").performClick()
        find(code)
        find(host.pseudo)
        find("En attente de l'hôte…")
        // A guest gets none of the host's settings buttons.
        assertTrue(compose.onAllNodesWithContentDescription("Manches +").fetchSemanticsNodes().isEmpty())
    }

    @Test fun roomClosedByItsHostSaysWhy() {
        val host = signUp()
        val code = room(token = host.token)
        // The default account joins as a guest before the lobby opens, so the host leaving closes
        // the room on it.
        api("rooms/$code/join", "POST", JSONObject())
        games(lobby = true)
        api("rooms/$code/leave", "POST", JSONObject(), host.token)
        find("L'hôte a fermé le salon.")
        gone("CODE DU SALON")
        tap("OK")
        gone("L'hôte a fermé le salon.")
    }

    @Test fun leaveARoom() {
        room()
        games(lobby = true)
        tap("Quitter le salon")
        find("Quitter le salon ?")
        tap("Quitter")
        gone("CODE DU SALON")
        assertNull(mine())
    }

    @Test fun startTheRoomsMatch() {
        val guest = signUp()
        val code = room()
        api("rooms/$code/join", "POST", JSONObject(), guest.token)
        games(lobby = true)
        find(guest.pseudo)
        tap("Lancer la partie")
        find("La partie commence")
        find("Toi")
        find(guest.pseudo)
        assertEquals(true, mine(guest.token)!!.getBoolean("playing"))
    }

    @Test fun waitInTheQueueAndCancel() {
        games()
        // A long queue time keeps the search running. The finally block restores 800 even when a
        // step fails.
        server.store.queueMillis = 60_000
        try {
            api("matchmaking", "POST", JSONObject().put("gameId", "intrubet").put("players", 4))
            find("Recherche de joueurs…")
            // 1 / 4 means only this account is waiting, out of the four asked for.
            find("1 / 4 joueurs")
            // A count tapped while a matchmaking request runs is dropped: the tap waits until "Annuler" takes taps again
            // (tap("Annuler") waits for that itself).
            compose.waitUntil { runCatching { find("Annuler").assertIsEnabled() }.isSuccess }
            tap("3")
            find("1 / 3 joueurs")
            tap("Annuler")
            gone("Recherche de joueurs…")
            find("Accueil")
        } finally {
            server.store.queueMillis = 800
        }
    }
}
