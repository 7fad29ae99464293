/*
 * Keeps one WebSocket to the game server open while the screen is active and folds its messages
 * into a single OnlineState flow for the UI to observe. resume and pause open and close the
 * socket, and each connect bumps a generation counter so callbacks from older sockets are ignored;
 * lost schedules reconnects with a growing delay. Socket messages of type "match" go through
 * event, which only touches match fields when the event's matchId fits the current match. User
 * actions run through operation, which wraps one HTTP call on auth with busy and error flags and
 * feeds any returned room to acceptRoom.
 */
package world.earthbet.android.data

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class OnlineGames(
    private val auth: AuthViewModel,
    private val changed: () -> Unit,
    private val socialEvent: (JSONObject) -> Unit = {},
) : ViewModel() {
    // Single holder of all state; every update replaces the whole value with a copy.
    private val mutable = MutableStateFlow(OnlineState())
    val state: StateFlow<OnlineState> = mutable.asStateFlow()
    // Pings every 20 seconds, so a connection that stops answering fails and reaches lost.
    private val ws = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    private var socket: WebSocket? = null
    private var active = false
    private var retry = 0
    // Raised by each connect and each pause; a listener captures its own value and acts only while
    // it still equals this counter.
    private var generation = 0
    private var reconnect: Job? = null
    // Empty string when no account is signed in.
    val myId: String get() = auth.state.value.account?.id ?: ""

    // Connects only when no socket exists, so a reconnect that is already scheduled is left to
    // run.
    fun resume() {
        active = true
        if (socket == null) connect()
    }

    fun pause() {
        active = false
        // Raising the generation first turns the closing socket's onClosed into a no-op, so no
        // reconnect is scheduled.
        generation += 1
        reconnect?.cancel()
        socket?.close(1000, "background")
        socket = null
        mutable.value = mutable.value.copy(connected = false)
    }

    private fun connect() {
        // Without a request from auth nothing connects and no retry is scheduled.
        val request = auth.socketRequest() ?: return
        val target = generation + 1
        generation = target
        socket = ws.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // OkHttp calls the listener on its own thread; launching in viewModelScope moves
                // handling to the main thread, where generation and state are also changed.
                viewModelScope.launch {
                    // Messages from a superseded socket are dropped.
                    if (target != generation) return@launch
                    // Text that is not a JSON object is ignored.
                    val message = runCatching { JSONObject(text) }.getOrNull() ?: return@launch
                    when (message.optString("type")) {
                        "hello" -> {
                            // A successful hello resets the back-off used by lost.
                            retry = 0
                            mutable.value = mutable.value.copy(connected = true, error = null)
                            send("rooms_watch")
                            // During a match the socket is asked for the match state; otherwise
                            // the current room is fetched over HTTP.
                            if (mutable.value.match != null) {
                                send("match_sync")
                                if (mutable.value.gameId == "quizbet") {
                                    mutable.value = mutable.value.copy(
                                        notice = "Connexion rétablie. La prochaine question arrive."
                                    )
                                }
                            } else loadRoom()
                            changed()
                        }
                        "rooms" -> mutable.value = mutable.value.copy(rooms = rows(message, "rooms"))
                        "room" -> acceptRoom(message.optJSONObject("room"))
                        "match" -> message.optJSONObject("event")?.let(::event)
                        "avatar" -> auth.refreshAvatars()
                        "message", "notification", "renamed" -> { socialEvent(message); changed() }
                        "presence", "social" -> { socialEvent(message); changed() }
                        "reaction" -> { socialEvent(message); changed() }
                        "typing" -> socialEvent(message)
                        "read" -> { socialEvent(message); changed() }
                    }
                }
            }

            // A failure and a clean close are handled the same way.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                lost(target)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                lost(target)
            }
        })
    }

    // Ignores reports from superseded sockets, marks the connection lost and, if still active,
    // replaces any pending reconnect.
    private fun lost(target: Int) = viewModelScope.launch {
        if (target != generation) return@launch
        socket = null
        mutable.value = mutable.value.copy(connected = false, error = null)
        if (active) {
            reconnect?.cancel()
            reconnect = viewModelScope.launch {
                // The delay doubles per attempt and is capped: retry 0 waits 1000 ms, 1 waits
                // 2000, 3 waits 8000, and 4 or more wait 16000.
                delay(1000L shl retry.coerceAtMost(4))
                // Counted after the wait; only a hello sets it back to zero.
                retry += 1
                if (active) connect()
            }
        }
    }

    // Code of the room being left, so its closing is not reported as an error.
    private var leavingCode: String? = null

    // A closed room clears the room, and its reason becomes the error unless it is the room being
    // left. Example: leave sets leavingCode to "ABC", then a closed room "ABC" arrives and error
    // stays null. A null room keeps leavingCode.
    private fun acceptRoom(room: JSONObject?) {
        val closed = room?.optBoolean("closed") == true
        val next = room?.takeUnless { closed }
        val message = if (closed && room.optString("code") != leavingCode) room.optString("reason") else null
        mutable.value = mutable.value.copy(room = next, error = message)
        if (closed || next != null) leavingCode = null
    }

    private fun loadRoom() = viewModelScope.launch {
        try {
            acceptRoom(auth.request("rooms/mine").optJSONObject("room"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            mutable.value = mutable.value.copy(error = e.message)
        }
    }

    private fun event(event: JSONObject) {
        val current = mutable.value
        when (event.optString("kind")) {
            "queue" -> mutable.value = current.copy(queue = event)
            "start" -> {
                // A new match resets every per-match field; the empty table makes the next seq
                // check compare against -1.
                mutable.value = current.copy(
                    queue = null, match = event, table = JSONObject(), question = null, reveal = null,
                    finished = null, choice = null, syncedAt = SystemClock.elapsedRealtime(),
                    notice = null, reactions = emptyList(), scores = emptyMap(), answered = emptySet(), myResults = emptyMap(),
                )
                send("match_sync")
            }
            "state" -> {
                // Events for another match, or arriving with no match, are dropped.
                if (event.optString("matchId") != current.matchId || current.match == null) { return }
                // Older snapshots are dropped and equal ones accepted: with table seq 5, seq 4 is
                // ignored and seq 5 replaces it.
                if (event.optInt("seq") < current.table.optInt("seq", -1)) return
                mutable.value = current.copy(
                    table = event, syncedAt = SystemClock.elapsedRealtime(), notice = null
                )
                if (event.optString("phase") == "matchOver") changed()
            }
            "question" -> {
                if (event.optString("matchId") != current.matchId || current.match == null) { return }
                mutable.value = current.copy(question = event, reveal = null, choice = null, syncedAt = SystemClock.elapsedRealtime(), notice = null, answered = emptySet())
            }
            "reveal" -> {
                if (event.optString("matchId") != current.matchId || current.match == null) { return }
                // Only the signed-in user's row feeds myResults.
                val mine = rows(event, "results").firstOrNull { it.optString("userId") == myId }
                // scores is replaced entirely by the latest reveal; myResults grows by question
                // index, so index 3 with correct true adds 3 to true.
                mutable.value = current.copy(
                    reveal = event,
                    scores = rows(event, "results").associate { it.optString("userId") to it.optInt("score") },
                    myResults = mine?.let { current.myResults + (event.optInt("index") to it.optBoolean("correct")) } ?: current.myResults
                )
            }
            "finished" -> { if (event.optString("matchId") == current.matchId && current.match != null) { mutable.value = current.copy(finished = event); changed() } }
            "notice" -> { if (event.optString("matchId") == current.matchId && current.match != null) mutable.value = current.copy(notice = event.optString("text")) }
            "reaction" -> { if (event.optString("matchId") == current.matchId && current.match != null && current.reactions.none { it.optString("id") == event.optString("id") }) mutable.value = current.copy(reactions = (current.reactions + event).takeLast(12)) }
            "answered" -> { if (event.optString("matchId") == current.matchId && current.match != null) mutable.value = current.copy(answered = current.answered + event.optString("userId")) }
        }
    }

    // Returns false when not connected, with no socket, or when OkHttp refuses the message. The
    // caller's fields object is changed in place, and the current matchId is added when there is
    // one.
    fun send(type: String, fields: JSONObject = JSONObject()): Boolean {
        if (!mutable.value.connected) return false
        fields.put("type", type)
        if (mutable.value.matchId.isNotEmpty()) fields.put("matchId", mutable.value.matchId)
        return socket?.send(fields.toString()) == true
    }

    fun answer(choice: Int) {
        val current = mutable.value
        // One answer per question, and only before its reveal.
        if (current.choice != null || current.reveal != null || current.question == null) return
        val sent = send("quiz_answer", JSONObject().put("index", current.question.optInt("index")).put("choice", choice))
        // The choice is shown only if the message was actually sent.
        if (sent) mutable.value = current.copy(choice = choice)
    }

    // Runs one action at a time; a call made while busy is dropped, and busy is cleared in finally
    // even after an error.
    private fun operation(block: suspend () -> Unit) {
        if (mutable.value.busy) return
        mutable.value = mutable.value.copy(busy = true, error = null)
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The fallback text is used when the exception has no message.
                mutable.value = mutable.value.copy(error = e.message ?: "Action impossible. Réessaie.")
            } finally {
                mutable.value = mutable.value.copy(busy = false)
            }
        }
    }

    // At least 4 players by default, more if the game needs them.
    fun quick(game: Game, players: Int = maxOf(game.minPlayers, 4)) {
        if (!state.value.connected) return
        operation { auth.request("matchmaking", "POST", JSONObject().put("gameId", game.id).put("players", players)) }
    }

    fun requeue(game: Game, players: Int) {
        if (!state.value.connected) return
        operation {
            // If leaving the queue throws, the new POST is not attempted.
            auth.request("matchmaking", "DELETE")
            auth.request("matchmaking", "POST", JSONObject().put("gameId", game.id).put("players", players))
        }
    }

    fun daily() {
        if (!state.value.connected) return
        operation { auth.request("daily/start", "POST", JSONObject()) }
    }

    fun create(game: Game, isPublic: Boolean, rounds: Int, seconds: Int, players: Int, theme: String = "all", difficulty: String = "mixed", mode: String = "classic", rules: List<String> = emptyList()) {
        if (!state.value.connected) return
        operation {
            val response = auth.request("rooms", "POST", JSONObject()
                .put("gameId", game.id).put("isPublic", isPublic).put("maxPlayers", players)
                .put("settings", JSONObject().put("rounds", rounds).put("seconds", seconds).put("theme", theme).put("difficulty", difficulty).put("mode", mode).put("rules", JSONArray(rules))))
            acceptRoom(response.optJSONObject("room"))
        }
    }

    fun join(code: String) {
        if (!state.value.connected) return
        operation {
            val response = auth.request("rooms/$code/join", "POST", JSONObject())
            acceptRoom(response.optJSONObject("room"))
        }
    }

    // No connection check here; only a current room is required.
    fun roomAction(action: String, body: JSONObject = JSONObject(), onSuccess: () -> Unit = {}) {
        val room = state.value.room ?: return
        operation {
            val response = auth.request("rooms/${room.getString("code")}/$action", "POST", body)
            if (response.has("room")) acceptRoom(response.optJSONObject("room"))
            onSuccess()
        }
    }

    @Throws(JSONException::class)
    fun roomSettings(settings: JSONObject) {
        val room = state.value.room ?: return
        // The settings show at once on a copy of the room, so the previous room object is left
        // unchanged and comes back when the request fails. A server reply containing "room" then
        // replaces the copy. While another operation runs, the change is dropped and not shown.
        operation {
            mutable.value = mutable.value.copy(room = JSONObject(room.toString()).put("settings", settings))
            val response = try { auth.request("rooms/${room.getString("code")}/settings", "PATCH", settings) }
                catch (e: Exception) { mutable.value = mutable.value.copy(room = room); throw e }
            if (response.has("room")) acceptRoom(response.optJSONObject("room"))
        }
    }

    fun invite(game: Game, userId: String) {
        if (!state.value.connected) return
        operation {
            val body = JSONObject().put("gameId", game.id).put("isPublic", false).put("maxPlayers", maxOf(game.minPlayers, 4))
                .put("settings", JSONObject().put("rounds", if (game.id == "quizbet") 8 else if (game.id == "intrubet") 2 else 1).put("seconds", 20))
            // getJSONObject throws when the reply has no room, which operation reports as the
            // error.
            val room = auth.request("rooms", "POST", body).getJSONObject("room")
            acceptRoom(room)
            auth.request("rooms/${room.getString("code")}/invite", "POST", JSONObject().put("userId", userId))
            changed()
        }
    }

    fun typing(userId: String) {
        if (state.value.connected) send("typing", JSONObject().put("to", userId))
    }

    fun rematch() {
        operation {
            // Without a matching game nothing is requested, though busy is still cleared.
            val game = auth.games.firstOrNull { it.id == state.value.gameId } ?: return@operation
            val old = state.value.matchId; val players = maxOf(game.minPlayers, 4)
            auth.request("matchmaking", "POST", JSONObject().put("gameId", game.id).put("players", players))
            // If no start event changed the match during the request, the finished match is
            // cleared so the UI leaves it.
            if (state.value.matchId == old) mutable.value = mutable.value.copy(match = null, table = JSONObject(), question = null, reveal = null, finished = null, choice = null)
            changed()
        }
    }

    fun leave() {
        operation {
            val current = state.value
            if (current.match != null) {
                // Inside a match the game-specific leave message is sent and the server is asked
                // to go back to the room, which stays in state.
                if (current.gameId == "unobet") send("uno_leave")
                else if (current.gameId == "intrubet") send("intru_leave")
                current.room?.getString("code")?.let { auth.request("rooms/$it/back", "POST", JSONObject()) }
            } else if (current.queue != null) auth.request("matchmaking", "DELETE")
            else current.room?.getString("code")?.also { leavingCode = it }?.let {
                try { auth.request("rooms/$it/leave", "POST", JSONObject()) }
                catch (e: Exception) { leavingCode = null; throw e }
            }
            // After a match the room is kept; otherwise room, queue and match fields are all
            // cleared.
            mutable.value = mutable.value.copy(room = if (current.match != null) current.room else null, queue = null, match = null, table = JSONObject(), question = null, reveal = null, finished = null, choice = null)
            changed()
        }
    }

    fun refreshRooms() {
        send("rooms_watch")
    }

    fun dismissError() {
        mutable.value = mutable.value.copy(error = null)
    }

    // The client belongs to this model, so its threads and pooled connections are released after
    // the socket closes.
    override fun onCleared() {
        pause()
        ws.dispatcher.executorService.shutdown()
        ws.connectionPool.evictAll()
    }
}
