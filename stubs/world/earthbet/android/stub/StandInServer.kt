// A stand-in of the game's server (not the real one), used by tests and the start command: REST routes and the socket.
package world.earthbet.android.stub

import java.net.InetAddress
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONException
import org.json.JSONObject

/** The stand-in server, in-process on 127.0.0.1; [start] gives the base URL for `earthbet.api`. */
class StandInServer : java.io.Closeable {
    val store = StandInStore()
    private val server = MockWebServer()

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}/"
    }

    override fun close() {
        store.close()
        server.shutdown()
    }

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun answer(request: RecordedRequest): MockResponse = try {
        val bytes = request.body.readByteArray()
        val body = runCatching { JSONObject(String(bytes)) }.getOrElse { JSONObject() }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        when (val reply = store.locked { route(request, token, body, bytes) }) {
            is MockResponse -> reply
            else -> json(200, reply as JSONObject)
        }
    } catch (f: Fail) {
        json(f.code, obj("error" to f.message))
    } catch (e: JSONException) {
        json(400, obj("error" to "Requête invalide."))
    } catch (e: RuntimeException) {
        e.printStackTrace()
        json(500, obj("error" to "Erreur du serveur."))
    }

    private fun route(request: RecordedRequest, token: String?, b: JSONObject, bytes: ByteArray): Any {
        val url = request.requestUrl!!
        val s = url.pathSegments.filter { it.isNotEmpty() }
        val st = store
        s.joinToString("/").let { if (it in st.down) fail(503, "Service indisponible ($it).") }
        fun at(method: String, vararg p: String) = request.method == method && s.size == p.size && p.indices.all { p[it] == "*" || p[it] == s[it] }
        if (at("POST", "auth", "signup")) return st.signUp(b)
        if (at("POST", "auth", "signin")) return st.signIn(b)
        val me = st.me(token)
        return when {
            at("GET", "ws") -> MockResponse().withWebSocketUpgrade(Socket(me.id))
            at("POST", "auth", "signout") -> st.signOut(token)
            at("GET", "me") -> st.meReply(me)
            at("PATCH", "me", "profile") -> st.saveProfile(me, b)
            at("PATCH", "me", "pseudo") -> st.rename(me, b.optString("pseudo").trim())
            at("GET", "me", "settings") -> obj("settings" to me.settings)
            at("PATCH", "me", "settings") -> st.saveSettings(me, b)
            at("GET", "me", "facebook") -> obj("linked" to me.facebook)
            at("POST", "me", "facebook") -> st.facebook(me, b.optString("accessToken"))
            at("DELETE", "me", "facebook") -> JSONObject().also { me.facebook = false }
            at("PUT", "me", "avatar") -> st.setAvatar(me, bytes, request.getHeader("Content-Type"))
            at("DELETE", "me", "avatar") -> st.setAvatar(me, null, null)
            at("GET", "avatar", "*") -> st.byPseudo(s[1])?.let { u ->
                u.avatar?.let { MockResponse().setHeader("Content-Type", u.avatarType).setBody(Buffer().write(it)) }
            } ?: fail(404, "Aucune photo.")
            at("GET", "social") -> st.social(me)
            at("GET", "ranking") -> st.ranking(me)
            at("GET", "notifications") -> st.notifications(me)
            at("GET", "users", "search") -> st.search(me, url.queryParameter("q").orEmpty())
            at("GET", "users", "*") -> st.person(st.user(s[1]), me)
            at("GET", "messages", "*") -> st.thread(me, st.user(s[1]))
            at("POST", "messages", "*") -> st.post(me, st.user(s[1]), b.optString("kind"), b.optString("text"), null, b.optJSONObject("media"))
            at("POST", "messages", "*", "read") -> st.markRead(me, st.user(s[1]))
            at("POST", "messages", "*", "*", "react") -> st.react(me, st.user(s[1]), s[2], b.optString("emoji"))
            at("GET", "friends", "requests") -> st.requests(me)
            at("POST", "friends", "requests") -> st.request(me, st.user(b.optString("userId")))
            at("DELETE", "friends", "requests", "*") -> st.cancel(me, st.user(s[2]))
            at("POST", "friends", "requests", "*", "accept") -> st.answer(me, st.user(s[2]), true)
            at("POST", "friends", "requests", "*", "decline") -> st.answer(me, st.user(s[2]), false)
            at("DELETE", "friends", "*") -> st.unfriend(me, st.user(s[1]))
            at("POST", "feed", "*", "react") -> st.reactFeed(me, s[1])
            at("POST", "matchmaking") -> st.queue(me, b.optString("gameId"), b.optInt("players", 4), "quick")
            at("DELETE", "matchmaking") -> st.unqueue(me)
            at("POST", "daily", "start") -> st.queue(me, "quizbet", 4, "daily")
            at("POST", "rooms") -> st.createRoom(me, b)
            at("GET", "rooms", "mine") -> obj("room" to st.roomOf(me.id)?.let(st::roomRow))
            at("PATCH", "rooms", "*", "settings") -> st.roomSettings(me, s[1], b)
            at("POST", "rooms", "*", "*") -> st.roomAction(me, s[1], s[2], b)
            else -> fail(404, "Introuvable.")
        }
    }

    /** One open socket of [userId]; the store answers its frames. */
    private inner class Socket(val userId: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = store.locked { store.opened(userId, webSocket) }
        override fun onMessage(webSocket: WebSocket, text: String) {
            store.locked { runCatching { store.frame(userId, webSocket, JSONObject(text)) }.onFailure { it.printStackTrace() } }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = store.locked { store.closed(userId, webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = store.locked { store.closed(userId, webSocket) }
    }
}
