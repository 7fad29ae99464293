/*
 * Holds the shared game-screen state and fills it from the server through the auth view model's
 * request. refresh fetches five endpoints in parallel and merges them into one GamesState copy.
 * action sends a change, then refreshes. event applies pushed typing and chat notices. The other
 * suspend methods return rows straight to callers without touching state. Every write replaces
 * mutable.value with a copy, so observers of state receive each new snapshot whole.
 */
package world.earthbet.android.data

import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import org.json.JSONArray

// ─── JSON helpers ────────
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/**
 * A missing key or a non-array value yields an empty list instead of throwing.
 */
fun JSONObject.rows(key: String): List<JSONObject> = optJSONArray(key)?.objects() ?: emptyList()

/** Same as the [rows] extension, in the two-argument form the callers use. */
@JvmName("rowsOf")
fun rows(json: JSONObject, key: String): List<JSONObject> = json.rows(key)

class GamesViewModel(internal val auth: AuthViewModel) : ViewModel() {
    private val mutable = MutableStateFlow(GamesState())
    val state: StateFlow<GamesState> = mutable.asStateFlow()
    val pseudo: String get() = auth.state.value.account?.pseudo ?: ""
    val games: List<Game> get() = auth.games

    // A typing notice stamps the sender id with the elapsed-realtime clock, replacing any earlier
    // stamp for that sender. Message, read and reaction notices only bump chatRevision so chat
    // screens reload. Any other type, including a missing one, is ignored.
    fun event(message: JSONObject) {
        when {
            message.optString("type") == "typing" -> mutable.value = mutable.value.copy(
                typing = mutable.value.typing + (message.optString("fromUserId") to SystemClock.elapsedRealtime())
            )
            listOf("message", "read", "reaction").contains(message.optString("type")) ->
                mutable.value = mutable.value.copy(chatRevision = mutable.value.chatRevision + 1)
        }
    }

    suspend fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject = auth.request(path, method, body)

    private var refreshing: Job? = null
    private var refreshAgain = false

    init { refresh() }

    fun refresh() {
        // Only one load at a time; a refresh asked for meanwhile runs once the current one ends.
        if (refreshing?.isActive == true) { refreshAgain = true; return }
        refreshing = viewModelScope.launch {
            mutable.value = mutable.value.copy(loading = true, error = null)
            try {
                // This order fixes the indices read below: results[0] is social, [1] me, [2]
                // ranking and so on, so adding or reordering a path means changing the copy too.
                val sources = listOf("social", "me", "ranking", "me/settings", "notifications")
                supervisorScope {
                    // Each request resolves to its own Result, so a failing endpoint
                    // keeps the previous value of its slice while the others update.
                    val results = sources.map { path ->
                        async {
                            try {
                                Result.success(auth.request(path))
                            } catch (cancelled: CancellationException) {
                                // Cancellation is rethrown rather than wrapped in a Result, so
                                // leaving the scope still stops all five requests.
                                throw cancelled
                            } catch (exception: Exception) {
                                Result.failure<JSONObject>(exception)
                            }
                        }
                    }.map { it.await() }
                    val previous = mutable.value
                    // Holds the message of the first failing path in list order, or null when
                    // every request succeeds.
                    val errorMessage = results.firstOrNull { it.isFailure }?.exceptionOrNull()?.message
                    mutable.value = previous.copy(
                        social = results[0].getOrNull() ?: previous.social,
                        progress = results[1].getOrNull()?.optJSONObject("progress") ?: previous.progress,
                        ranking = results[2].getOrNull() ?: previous.ranking,
                        settings = results[3].getOrNull()?.optJSONObject("settings") ?: previous.settings,
                        notifications = results[4].getOrNull() ?: previous.notifications,
                        loading = false,
                        error = errorMessage
                    )
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                mutable.value = mutable.value.copy(loading = false, error = exception.message ?: "Chargement impossible. Réessaie.")
            } finally {
                // The job is cleared first because this job is still active inside its own
                // finally, and the nested refresh would otherwise only set refreshAgain again.
                refreshing = null
                if (refreshAgain) { refreshAgain = false; refresh() }
            }
        }
    }

    suspend fun facebookLoad() { FacebookLink.load(auth) }
    // A returned error text goes into error; a null return triggers a refresh instead.
    suspend fun facebookConnect(context: Context) { FacebookLink.connect(context, auth)?.let { mutable.value = mutable.value.copy(error = it) } ?: refresh() }
    suspend fun facebookDisconnect() { FacebookLink.disconnect(auth) }

    // The query is URL-encoded as UTF-8 so spaces and symbols stay inside the q parameter.
    suspend fun search(query: String): List<JSONObject> = rows(auth.request("users/search?q=${URLEncoder.encode(query, "UTF-8")}"), "results")

    suspend fun messages(id: String): List<JSONObject> =
        rows(auth.request("messages/$id"), "messages")
    suspend fun send(id: String, text: String) = auth.request("messages/$id", "POST", JSONObject().put("kind", "text").put("text", text)).let {}
    suspend fun markRead(id: String) = auth.request("messages/$id/read", "POST", JSONObject()).let {}

    fun action(path: String, method: String = "POST", body: JSONObject = JSONObject()) {
        // Ignore new actions while one is still running.
        if (mutable.value.busy) return
        // busy is set before launching, so a second call made before the coroutine starts already
        // returns early.
        mutable.value = mutable.value.copy(error = null, busy = true)
        viewModelScope.launch {
            // Joining a running refresh first makes the following refresh start a new load after
            // the action, rather than only setting refreshAgain.
            try { auth.request(path, method, body); refreshing?.join(); refresh(); }
            catch (c: CancellationException) { throw c }
            catch (e: Exception) { mutable.value = mutable.value.copy(error = e.message ?: "Action impossible. Réessaie.") }
            finally { mutable.value = mutable.value.copy(busy = false) }
        }
    }
}
