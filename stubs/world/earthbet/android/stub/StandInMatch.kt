// A stand-in of the game's server (not the real one), used by tests and the start command: the match bookkeeping.
package world.earthbet.android.stub

import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The play of one game. A game's file registers its engine in [StandInStore.engines] under its gameId.
 * Every call runs under the store's lock.
 */
interface MatchEngine {
    /** Called once, right after the `start` event went out. */
    fun start(match: StandInMatch) {}
    /** The game part of the `state` event sent to [seat]; the match adds kind, matchId and seq. */
    fun state(match: StandInMatch, seat: Int): JSONObject = JSONObject().put("phase", "waiting")
    /** The answer to a `match_sync` from [seat]: its `state` event. */
    fun sync(match: StandInMatch, seat: Int) = match.send(seat, match.state(seat))
    /** A client frame (quiz_answer, uno_play, intru_vote…) from the player at [seat]. */
    fun frame(match: StandInMatch, seat: Int, frame: JSONObject) {}
    /** The player at [seat] left (uno_leave, intru_leave, a room's back or leave). */
    fun left(match: StandInMatch, seat: Int) {}

    companion object {
        val waiting = object : MatchEngine {}
    }
}

/** One match: its seats (humans first, then stand-in players), its settings and its state counter. */
class StandInMatch(
    val store: StandInStore, val id: String, val gameId: String, val mode: String,
    val players: List<User>, val settings: JSONObject, val roomCode: String?,
) {
    /** The engine's own state for this match. */
    var data: Any? = null
    var seq = 0
    var over = false
    val left = mutableSetOf<String>()
    val engine: MatchEngine get() = store.engines[gameId] ?: MatchEngine.waiting

    /** How long a turn or question lasts, from the settings (20 s by default). */
    val seconds get() = settings.optInt("seconds", 20).coerceAtLeast(1)

    fun seat(userId: String) = players.indexOfFirst { it.id == userId }
    fun isStandIn(seat: Int) = players[seat].standIn

    /** Sends a match event to the human at [seat], unless they left. */
    fun send(seat: Int, event: JSONObject) {
        val u = players.getOrNull(seat) ?: return
        if (!u.standIn && u.id !in left) store.push(u.id, obj("type" to "match", "event" to event.put("matchId", id)))
    }

    fun sendAll(event: JSONObject) = players.indices.forEach { send(it, event) }

    fun state(seat: Int): JSONObject = engine.state(this, seat).put("kind", "state").put("seq", seq)

    /** A new snapshot for everyone. */
    fun sync() { seq += 1; players.indices.forEach { send(it, state(it)) } }

    /** Runs [block] under the lock after [millis], unless the match is over by then. */
    fun later(millis: Long, block: () -> Unit) {
        store.timer.schedule({ store.locked { if (!over) runCatching(block).onFailure { it.printStackTrace() } } }, millis, TimeUnit.MILLISECONDS)
    }

    fun leave(userId: String) {
        val seat = seat(userId)
        if (seat < 0 || over || !left.add(userId)) return
        engine.left(this, seat)
        if (players.all { it.standIn || it.id in left }) { over = true; store.matchEnded(this) } else store.presence(userId)
    }

    /** Ends the match: [ranking] is userIds best first. Returns the xp each one earned, by userId. */
    fun finish(ranking: List<String>): JSONObject {
        val xp = JSONObject()
        if (over) return xp
        over = true
        ranking.forEachIndexed { i, userId ->
            val u = store.users[userId] ?: return@forEachIndexed
            val gain = maxOf(20, 100 - 30 * i)
            u.xp += gain; u.games += 1; u.played.merge(gameId, 1, Int::plus)
            if (i == 0) u.wins += 1
            xp.put(userId, gain)
        }
        store.users[ranking.firstOrNull()]?.let { store.event(it, setOf(it.id), "a gagné une partie", gameId) }
        store.matchEnded(this)
        return xp
    }
}
