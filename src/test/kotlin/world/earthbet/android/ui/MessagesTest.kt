package world.earthbet.android.ui

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import world.earthbet.android.AppTest

class MessagesTest : AppTest() {
    private lateinit var friend: User

    private fun befriend() { friend = signUp(); server.store.befriend(me.pseudo, friend.pseudo) }
    /**
     * By default the friend writes a text. Passing from and to sends the other way, as readHistory
     * does for 'Coucou'.
     */
    private fun post(text: String, from: User = friend, to: String = me.id, kind: String = "text", media: JSONObject? = null) =
        api("messages/$to", "POST", JSONObject().put("kind", kind).put("text", text).put("media", media), from.token)
    /**
     * The thread as the friend's token reads it, used to check what the server stored.
     */
    private fun thread() = api("messages/${me.id}", token = friend.token).getJSONArray("messages")
    private fun online() = gone("Connexion au serveur…")

    /** A friend who wrote [text], then their chat opened from Messages. */
    private fun chat(text: String = "Salut !") {
        befriend(); post(text)
        openGames(); tap("Messages"); tap(friend.pseudo); online()
    }

    @Test fun conversationList() {
        openGames(); tap("Messages")
        tap("Voir mes amis")
        find("Demandes d'ami")
        compose.onNode(hasText("Amis") and isSelected()).assertExists()
        tap("Messages"); online()
        befriend(); post("Salut !")
        find(friend.pseudo); find("Salut !")
    }

    @Test fun aNotificationShowsWithoutATap() {
        openGames(); tap("Messages"); online()
        val other = signUp()
        api("friends/requests", "POST", JSONObject().put("userId", me.id), other.token)
        find("${other.pseudo} veut devenir ton ami.")
    }

    @Test fun readHistory() {
        // The list's badge is expected to read 2: 'Salut !' and the GIF come from the friend,
        // while 'Coucou' goes the other way and is not unread.
        befriend(); post("Salut !"); post("Coucou", me, friend.id); post("", kind = "gif", media = JSONObject().put("url", "http://127.0.0.1:1/a.gif"))
        openGames(); tap("Messages"); find("GIF"); find("2")
        tap(friend.pseudo)
        find("Salut !"); find("Coucou"); find("GIF")
        // Reading the thread marks it read: back in the list, the unread count is gone.
        tap("Retour"); gone("2")
    }

    @Test fun sendMessage() {
        chat()
        val send = find("Envoyer")
        send.assertIsNotEnabled()
        // Blank text keeps Envoyer disabled. The next input appends, so the field holds '
        // Bonjour', yet the stored text must be exactly 'Bonjour'.
        compose.onNode(hasSetTextAction()).performTextInput("  ")
        send.assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("Bonjour")
        send.assertIsEnabled(); tap("Envoyer")
        find("Bonjour")
        // The thread then holds the friend's 'Salut !' and this message, which sits at index 1.
        until { thread().length() == 2 }
        assertEquals("Bonjour", thread().getJSONObject(1).getString("text"))
    }

    @Test fun replyAndTypingAppear() {
        chat()
        // A second WebSocket as the friend, apart from the app's own, sends the typing frame that
        // the chat must show.
        val ws = OkHttpClient().newWebSocket(Request.Builder().url(System.getProperty("earthbet.api") + "ws")
            .header("Authorization", "Bearer ${friend.token}").build(), object : WebSocketListener() {})
        ws.send(JSONObject().put("type", "typing").put("to", me.id).toString())
        find("écrit…")
        post("Ça va ?")
        find("Ça va ?")
        ws.close(1000, null)
    }

    @Test fun markReadShowsLu() {
        befriend(); post("Tu es là ?", me, friend.id)
        openGames(); tap("Messages"); tap(friend.pseudo); online()
        find("Tu es là ?")
        api("messages/${me.id}/read", "POST", JSONObject(), friend.token)
        find("Lu")
    }

    @Test fun reactToMessage() {
        chat("Regarde")
        // A long press followed by 😂 adds one reaction, and a double tap adds ❤️. The server
        // should end with two reactions, with 😂 first.
        find("Regarde").performTouchInput { longClick() }
        tap("😂")
        find("Regarde").performTouchInput { doubleClick() }
        find("❤️")
        until { thread().getJSONObject(0).getJSONArray("reactions").length() == 2 }
        assertEquals("😂", thread().getJSONObject(0).getJSONArray("reactions").getJSONObject(0).getString("emoji"))
    }

    @Test fun chatErrors() {
        befriend(); post("Salut !")
        server.store.down += "messages/${friend.id}"
        openGames(); tap("Messages"); tap(friend.pseudo)
        find("Service indisponible (messages/${friend.id}).")
        compose.onNode(hasSetTextAction()).performTextInput("Bonjour")
        tap("Envoyer")
        // The refused text comes back into the field.
        until { compose.onAllNodes(hasSetTextAction() and hasText("Bonjour")).fetchSemanticsNodes().isNotEmpty() }
        server.store.down.clear()
    }

    @Test fun inviteFromChat() {
        chat()
        // Inviting from the chat both creates a QuizBet room and posts a message carrying its
        // code, which is checked against rooms/mine.
        tap("Inviter à jouer"); tap("QuizBet")
        until { thread().length() == 2 }
        val room = api("rooms/mine").getJSONObject("room")
        assertEquals("quizbet", room.getString("gameId"))
        assertEquals(room.getString("code"), thread().getJSONObject(1).getString("roomCode"))
    }

    @Test fun joinFromInvite() {
        befriend()
        val code = api("rooms", "POST", JSONObject().put("gameId", "quizbet").put("maxPlayers", 4), friend.token).getJSONObject("room").getString("code")
        api("rooms/$code/invite", "POST", JSONObject().put("userId", me.id), friend.token)
        openGames(); tap("Messages"); tap(friend.pseudo); online()
        find("QuizBet"); tap("Rejoindre")
        // optJSONObject and ?. keep the poll running while the join has not landed and there is no
        // room yet.
        until { api("rooms/mine").optJSONObject("room")?.optString("code") == code }
    }

    @Test fun ranking() {
        openGames(); tap("Classement")
        // The rank comes from the server, so the text holds whatever place a new account with 0 XP
        // gets.
        find("Ta place : n°${api("ranking").getJSONObject("me").getInt("rank")} · 0 XP")
        find("Lina")
    }

    @Test fun settingsAndHaptics() {
        openGames(); tap("Profil"); press("Paramètres")
        tap("Sons")
        until { !api("me/settings").getJSONObject("settings").getBoolean("sounds") }
        tap("Vibrations")
        // Vibrations only changes a local preference. Because haptics is read with true as the
        // default, false proves the app wrote it.
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("preferences", Context.MODE_PRIVATE)
        assertFalse(prefs.getBoolean("haptics", true))
    }
}
